/**
 * This class represents a simple dialog.
 */
public final class Dialog extends ContainerNode {
	
	private ContainerNode background = new ContainerNode();
	
	int width;
	int height;
	
	MenuPanel footer;
	
	private MenuPanel body = new MenuPanel();
	private boolean pendingClose;
	TextLabel2 title;
	Icon button;
	
	public Dialog( int pageIndex, int identifier ) {
		
		// first, load nine slicing box
		body.addChild(new NineSliceBox(ResourceManager.loadImage(196834)));

		body.selectedIndex = 22;
		body.pageIndex = pageIndex;

		int panelWidth = 200;

		// load the image and get the panel height
		int bodyHeight = ResourceManager.loadImage(196834).getHeight();
		
		// resize the menu panel
		body.setSize(panelWidth, bodyHeight);
		
		// get the center of the dialog
		int w = body.width() >> 1;
		
		// build identifier label
		TextLabel identifierLabel;
		(identifierLabel = new TextLabel("" + identifier)).setAlignment(17);
		identifierLabel.setPosition(w, 5);
		
		title = new TextLabel2(ResourceManager.getString(277));
		title.setAlignment(17);
		title.setSize(body.width(), title.font.getHeight());
		
		title.setPosition(w - (title.width() / 2), identifierLabel.y + identifierLabel.font.getHeight());
		
		Sprite bulletSprite = new Sprite();
		ResourceManager.loadImage(196724).copyTo(bulletSprite);
		
		
		Component bullet = new Component(bulletSprite);
		
		bullet.anchor = 20;

		// compute and set the y pos of the bullet
		int bh = ((Node) body).height - (title.y + title.font.getHeight()); 
		int by = title.y + title.font.getHeight() + (bh / 2) - bullet.height / 2;
		
		bullet.setPosition(w - bullet.width() / 2, by);
		
		// now add a label
		Component tfr = new Component(ResourceManager.loadImage(196819));
		Dimensions cfgLabelBox = tfr.sprite.getCollisionBox(0);
		tfr.anchor = 17;
		
		// arrange the tfr widget
		tfr.setPosition(w - tfr.sprite.getPivotX(), bullet.y + (bullet.height - tfr.height) / 2);
		
		// now the label
		button = new Icon(0, 3);
		button.setImage(ResourceManager.getBulletImage());
		button.setAnchor(17);
		// The button sits below the tfr box by half of the label box height plus the button image
		// height.
		button.setPosition(w, tfr.y + (cfgLabelBox.height + button.image.getHeight() >> 1));
		
		
		// create the footer
		footer = ResourceManager.newTextLabel(ResourceManager.getString(299), 196840);
		
		// compute the xpos of the footer
		w = panelWidth;
		
		// get the slicing
		Dimensions slicing = ResourceManager.loadImage(196834).getCollisionBox(2);

		// The footer is centered in the panel and its bottom is aligned with the bottom of slicing
		// box 2.
		footer.setPosition((w - footer.width()) >> 1, slicing.y + slicing.height - ((Node) footer).height);
		
		footer.selectedIndex = 22;
		footer.pageIndex = pageIndex;
		
		background.addChild(body);
		background.addChild(identifierLabel);
		background.addChild(title);
		background.addChild(bullet);
		background.addChild(tfr);
		
		background.addChild(button);
		// The button and footer are added but hidden; the footer still gets input while hidden.
		button.visible = false;
		
		// add footer
		background.addChild( footer );
		footer.visible = false;
		
		
		// get dialog dimension
		super.setSize(w, bodyHeight);
		
		// add background panel
		super.addChild( background );
		
	}
	
	protected final void paint(final GraphicsContext g) {
		// paint the background
		this.background.render(g);
	}
	
	public final void handleInput(final InputEvent input) {

		// Event 1101 marks the dialog for closing; the next computeBounds call clears the flag.
		if (input.getEventType() == 1101) {
			this.pendingClose = true;
			this.background.handleInput(input);
		} else {
			if (input.getEventType() == 1000) {
			}

			// still allow footer to get input
			this.footer.handleInput(input);
		}
	}

	public final TilePool computeBounds(int adjustMode) {

		// On close the background bounds are still recomputed, but a pool tile the size of the
		// dialog is returned in place of its result.
		if (this.pendingClose) {
			// clear the request anyway
			this.pendingClose = false;

			// recompute the box
			this.background.computeBounds(adjustMode);

			// remove self
			return TilePool.obtain(width, height);
		} else {
			return this.background.computeBounds(adjustMode);
		}
	}
}
