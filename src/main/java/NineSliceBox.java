/**
 * A Nine Slice Scaling widget that can serve as panel box.
 * It is built on a <code>Sprite</code> whose frame 0 should have the following collision boxes:
 * <ul>
 * <li>Box 1: the slicing box of the frame; when missing, the whole sprite is used.</li>
 * <li>Box 0: the collision box of the center scaling box; when missing, a third of the slicing box is used.</li>
 * </ul>
 */
public final class NineSliceBox extends ScreenBase {
	/** the widget anchor flags */
	private int anchorFlags;

	/** top left collision box x position */
	private int collisionX;
	/** top left collision box y position */
	private int collisionY;
	/** collision box width */
	private int collisionWidth;
	/** collision box  height */
	private int collisionHeight;

	/** top left box x position */
	private int boxX;
	/** top left box y position */
	private int boxY;
	/** box width */
	private int boxWidth;
	/** box height */
	private int boxHeight;

	/** Left side slice margin width */
	private int leftMargin;
	/** Right side slice margin width */
	private int rightMargin;
	/** Top side slice margin height */
	private int topMargin;
	/** Bottom side slice margin height */
	private int bottomMargin;

	/** left side offset from original sprite */
	private int leftOffset;
	/** right side offset from original sprite */
	private int rightOffset;
	/** top side offset from original sprite */
	private int topOffset;
	/** bottom side offset from original sprite */
	private int bottomOffset;

	
	/**
	 * Creates a new nine-slicing box instance with the center slicing collision box the scaling part where tde
	 * frame sprite image is drawn on the corners.
	 * 
	 * @param animation The sprite containing the slicing box.
	 */
	public NineSliceBox(final Sprite animation) {
		// The sprite passed in is read back through this.sprite below, so the superclass
		// constructor must run first and store it.
		super(animation);
		
		final Sprite sprite = this.sprite;
		final Dimensions collisionBox;
		final Dimensions slicingBox;

		// first, set frame 0
		sprite.setFrame(0);

		// get the collision box
		collisionBox = sprite.getCollisionBox(0);

		// get the frame slicing box
		slicingBox = sprite.getCollisionBox(1);
		// Without a slicing box the whole frame is used, so the box starts at minus the pivot and
		// every offset from the sprite edge is zero.
		if ( slicingBox == null ) {
			this.boxX = -sprite.getPivotX(); 
			this.boxY = -sprite.getPivotY(); 
			this.boxWidth = sprite.getWidth(); 
			this.boxHeight = sprite.getHeight();
			
			// offsets
			this.leftOffset = 0;
			this.topOffset = 0;
			this.rightOffset = 0;
			this.bottomOffset = 0;
		} else {
			// set the slicing box
			this.boxX = slicingBox.x;
			this.boxY = slicingBox.y;
			this.boxWidth = slicingBox.width;
			this.boxHeight = slicingBox.height;

			// compute the offsets
			this.leftOffset = sprite.getPivotX() + this.boxX;
			this.topOffset = sprite.getPivotY() + this.boxY;
			this.rightOffset = sprite.getWidth() - leftOffset - boxWidth;
			this.bottomOffset = sprite.getHeight() - topOffset - boxHeight;
		}

		if (collisionBox != null) {
			// set the center scaling box
			this.collisionX = collisionBox.x;
			this.collisionY = collisionBox.y;
			this.collisionWidth = collisionBox.width;
			this.collisionHeight = collisionBox.height;
		} else {
			// we should have a center scaling sprite, use default if none is available.
			System.err.println( "[WARNING] NineSliceBox() No slicing collision box found in animation." );

			// default scaling offsets.
			final int xOffset = this.boxWidth / 3;
			final int yOffset = this.boxHeight / 3;

			// construct the slicing box based on default scaling offsets for bad sprite config.
			this.collisionX = this.boxX + xOffset;
			this.collisionY = this.boxY + yOffset;
			this.collisionWidth = xOffset + (this.boxWidth % 3);
			this.collisionHeight = yOffset + (this.boxHeight % 3);
		}

		// compute the slicing margins
		this.leftMargin = this.collisionX - this.boxX;
		this.rightMargin = this.boxX + this.boxWidth - (this.collisionX + this.collisionWidth);
		this.topMargin = this.collisionY - this.boxY;
		this.bottomMargin = this.boxY + this.boxHeight - (this.collisionY + this.collisionHeight);

		// set the anchor flags
		this.anchorFlags = Assets2.getDefaultAlignment();
	}


	/**
	 * Draws the nine slicing box panel.
	 * 
	 * @param g The <code>Canvas</code> to draw the panel.
	 */
	protected final void paint(final Canvas g) {

		// push graphic environment
		Clip.beginClip(g);

		// get our position and size
		int x = this.posX;
		int y = this.posY;
		int w = width();
		int h = this.height;

		// check whether the box is visible at all
		final boolean visible = Clip.clipRect(g, x, y, w, h);
		Clip.endClip(g);
		if (!visible) {
			// totally clipped
			return;
		}

		// compute the center scaling box size
		int scalingWidth = w - leftMargin - rightMargin;
		int scalingHeight = h - topMargin - bottomMargin;

		// check for total collisions (super tiny box)
		if (scalingWidth < 0) {
			// adjust the drawn width
			w -= scalingWidth;
			scalingWidth = 0;
		}

		if (scalingHeight < 0) {
			// adjust the drawn height
			h -= scalingHeight;
			scalingHeight = 0;
		}

		// get the sprite
		final Sprite sprite = this.sprite;

		// adjust by anchor points
		if ((anchorFlags & 1) != 0) {
			// adjust by -half width
			x -= w >> 1;
		} else if ((anchorFlags & 8) != 0) {
			// adjust by -full width
			x -= w;
		}
		if ((anchorFlags & 2) != 0) {
			// adjust by -half height
			y -= h >> 1;
		} else if ((anchorFlags & 0x20) != 0) {
			// adjust by -full height
			y -= h;
		}

		// first unroll the box
		int unitWidth = scalingWidth;
		int unitHeight = scalingHeight;

		// compute number of units to draw
		int widthUnits = 1;
		int heightUnits = 1;

		// When the center is larger than the sprite's center slice, it is tiled with as many units
		// as needed, rounding up; e.g. 50 over 18 gives 3 units.
		if (scalingWidth > collisionWidth) {
			unitWidth = collisionWidth;
			widthUnits = (scalingWidth / collisionWidth) + (scalingWidth % collisionWidth > 0 ? 1 : 0);
		}
		if (scalingHeight > collisionHeight) {
			unitHeight = collisionHeight;
			heightUnits = (scalingHeight / collisionHeight) + (scalingHeight % collisionHeight > 0 ? 1 : 0);
		}

		// paint the center scaling box
		for (int units = 0, uy = y + topMargin; units < heightUnits; ++units, uy += unitHeight) {
			// when at bottom side edge box, adjust the clip height (once a row, popped after it)
			if (units == heightUnits - 1) {
				Clip.clipY(g, y + topMargin, scalingHeight);
			}
			for (int unitx = 0, ux = x + leftMargin; unitx < widthUnits; ++unitx, ux += unitWidth) {
				// when at right edge box, adjust the clip width
				if (unitx == widthUnits - 1) {
					Clip.clipX(g, x + leftMargin, scalingWidth);
				}
				// clip to the current unit
				Clip.clipRect(g, ux, uy, unitWidth, unitHeight);
				// draw the center scaling sprite
				sprite.draw(ux - collisionX, uy - collisionY);
				Clip.endClip(g);
			}
			Clip.endClip(g);
			if (units == heightUnits - 1) {
				Clip.endClip(g);
			}
		}

		// draw the corners
		if (Clip.clipRect(g, x - leftOffset, y - topOffset, leftMargin + leftOffset, topMargin + topOffset)) {
			sprite.draw(x - boxX, y - boxY);
		}
		Clip.endClip(g);

		if (Clip.clipRect(g, x + leftMargin + scalingWidth, y - topOffset, rightMargin + rightOffset, topMargin + topOffset)) {
			sprite.draw(x - boxX - boxWidth + rightMargin + leftMargin + scalingWidth, y - boxY);
		}
		Clip.endClip(g);

		if (Clip.clipRect(g, x - leftOffset, y + topMargin + scalingHeight, leftMargin + leftOffset, bottomMargin + bottomOffset)) {
			sprite.draw(x - boxX, y - boxY - boxHeight + bottomMargin + topMargin + scalingHeight);
		}
		Clip.endClip(g);

		if (Clip.clipRect(g, x + leftMargin + scalingWidth, y + topMargin + scalingHeight, rightMargin + rightOffset, bottomMargin + bottomOffset)) {
			sprite.draw(x - boxX - boxWidth + rightMargin + leftMargin + scalingWidth, y - boxY - boxHeight + bottomMargin + topMargin + scalingHeight);
		}
		Clip.endClip(g);

		// draw the top side
		for (int sx = x + leftMargin, sy = y - topOffset, units = 0; units < widthUnits; ++units, sx += unitWidth) {
			// when at right edge box, adjust the clip width
			if (units == widthUnits - 1) {
				Clip.clipX(g, x + leftMargin, scalingWidth);
			}
			// clip to the current unit
			Clip.clipRect(g, sx, sy, unitWidth, topMargin + topOffset);
			// draw the top side slice
			sprite.draw(sx - collisionX, y - boxY);
			Clip.endClip(g);
		}
		Clip.endClip(g);

		// draw the bottom side
		for (int sx = x + leftMargin, sy = y + topMargin + scalingHeight, units = 0; units < widthUnits; ++units, sx += unitWidth) {
			// when at right edge box, adjust the clip width
			if (units == widthUnits - 1) {
				Clip.clipX(g, x + leftMargin, scalingWidth);
			}
			// clip to the current unit
			Clip.clipRect(g, sx, sy, unitWidth, bottomMargin + bottomOffset);
			// draw the bottom side slice
			sprite.draw(sx - collisionX, sy - boxY - boxHeight + bottomMargin);
			Clip.endClip(g);
		}
		Clip.endClip(g);

		// draw the left side
		for (int sx = x - leftOffset, sy = y + topMargin, units = 0; units < heightUnits; ++units, sy += unitHeight) {
			// when at bottom edge box, adjust the clip height
			if (units == heightUnits - 1) {
				Clip.clipY(g, y + topMargin, scalingHeight);
			}
			// clip to the current unit
			Clip.clipRect(g, sx, sy, leftMargin + leftOffset, unitHeight);
			// draw the left side slice
			sprite.draw(x - boxX, sy - collisionY);
			Clip.endClip(g);
		}
		Clip.endClip(g);

		// draw the right side
		for (int sx = x + leftMargin + scalingWidth, sy = y + topMargin, units = 0; units < heightUnits; ++units, sy += unitHeight) {
			// when at bottom edge box, adjust the clip height
			if (units == heightUnits - 1) {
				Clip.clipY(g, y + topMargin, scalingHeight);
			}
			// clip to the current unit
			Clip.clipRect(g, sx, sy, rightMargin + rightOffset, unitHeight);
			// draw the right side slice
			sprite.draw(sx - boxX - boxWidth + rightMargin, sy - collisionY);
			Clip.endClip(g);
		}
		Clip.endClip(g);
	}

	/**
	 * Width and height here are just the margin totals, the smallest size that still shows all
	 * four corners.
	 */
	public final int getWidth() {
		return leftMargin + rightMargin;
	}
	
	public final int getHeight() {
		return topMargin + bottomMargin;
	}

	/**
	 * The maximum size is twice the screen size in each axis.
	 */
	public final int getMaxWidth() {
		return Screen.getScreenWidth() << 1;
	}
	
	public final int getMaxHeight() {
		return Screen.getScreenHeight() << 1;
	}
}
