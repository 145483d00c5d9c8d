/**
 * This class represents a simple dialog.
 */
public final class Dialog extends ContainerNode {
	
	private ContainerNode background = new ContainerNode();
	
	Button footer;
	
	private Button body = new Button();
	private boolean pendingClose;
	TextLabel2 title;
	Icon button;
	/** The result a tap on the dialog reports, as the command and its argument. */
	int margin;
	int itemId;
	
	public Dialog( int pageIndex, int identifier ) {
		
		// first, load nine slicing box
		body.add(new NineSliceBox(Assets.loadImage(196834)));

		body.alignment = 22;
		body.tag = pageIndex;

		int panelWidth = 200;

		// load the image and get the panel height
		int bodyHeight = Assets.loadImage(196834).getHeight();
		
		// resize the menu panel
		body.setSize(panelWidth, bodyHeight);
		
		// get the center of the dialog
		int w = body.width() >> 1;
		
		// build identifier label
		TextLabel identifierLabel;
		(identifierLabel = new TextLabel("" + identifier)).setAlignment(17);
		identifierLabel.setPosition(w, 5);
		
		title = new TextLabel2(Assets.getString(277));
		title.setAlignment(17);
		title.setSize(body.width(), title.font.getHeight());
		
		title.setPosition(w - (title.width() / 2), identifierLabel.posY + identifierLabel.font.getHeight());
		
		Sprite bulletSprite = new Sprite();
		Assets.loadImage(196724).copyTo(bulletSprite);
		
		
		Component bullet = new Component(bulletSprite);
		
		bullet.alignment = 20;

		// compute and set the y pos of the bullet
		int bh = body.height - (title.posY + title.font.getHeight()); 
		int by = title.posY + title.font.getHeight() + (bh / 2) - bullet.height / 2;
		
		bullet.setPosition(w - bullet.width() / 2, by);
		
		// now add a label
		Component tfr = new Component(Assets.loadImage(196819));
		Dimensions cfgLabelBox = tfr.sprite.getCollisionBox(0);
		tfr.alignment = 17;
		
		// arrange the tfr widget
		tfr.setPosition(w - tfr.sprite.getPivotX(), bullet.posY + (bullet.height - tfr.height) / 2);
		
		// now the label
		button = new Icon(0, 3);
		button.setEncoder(Assets.getSharedDigits());
		button.setVAlign(17);
		// The button sits below the tfr box by half of the label box height plus the button image
		// height.
		button.setPosition(w, tfr.posY + (cfgLabelBox.height + button.painter.getHeightLimit() >> 1));
		
		
		// create the footer
		footer = Assets.newTextLabel(Assets.getString(299), 196840);
		
		// compute the xpos of the footer
		w = panelWidth;
		
		// get the slicing
		Dimensions slicing = Assets.loadImage(196834).getCollisionBox(2);

		// The footer is centered in the panel and its bottom is aligned with the bottom of slicing
		// box 2.
		footer.setPosition((w - footer.width()) >> 1, slicing.y + slicing.height - footer.height);
		
		footer.alignment = 22;
		footer.tag = pageIndex;
		
		background.add(body);
		background.add(identifierLabel);
		background.add(title);
		background.add(bullet);
		background.add(tfr);
		
		background.add(button);
		// The button and footer are added but hidden; the footer still gets input while hidden.
		button.visible = false;
		
		// add footer
		background.add( footer );
		footer.visible = false;
		
		
		// get dialog dimension
		super.setSize(w, bodyHeight);
		
		// add background panel
		super.add( background );
		
	}
	
	protected final void paintSelf(final Canvas g) {
		// paint the background
		this.background.render(g);
	}
	
	public final void handleEvent(final InputEvent input) {

		// Event 1101 marks the dialog for closing; the next tick call clears the flag.
		if (input.getEventType() == 1101) {
			this.pendingClose = true;
			this.background.handleEvent(input);
		} else {
			if (input.getEventType() == 1000) {
			}

			// still allow footer to get input
			this.footer.handleEvent(input);
		}
	}

	public final TilePool tick(int adjustMode) {

		// On close the background bounds are still recomputed, but the dialog's own result
		// (margin, itemId) is returned in place of theirs.
		if (this.pendingClose) {
			// clear the request anyway
			this.pendingClose = false;

			// recompute the box
			this.background.tick(adjustMode);

			// remove self
			return TilePool.obtain(margin, itemId);
		} else {
			return this.background.tick(adjustMode);
		}
	}
}
