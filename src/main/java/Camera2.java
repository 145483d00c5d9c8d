/**
 * Keeps a scroll position that snaps the focus actor to a 32-pixel grid, and shows or hides HUD
 * panels as that position enters or leaves screen areas. attachView must run first: it stores the
 * view and the actor's screen origin, and until then updateView does nothing. updateView turns the
 * view's centre into snapped coordinates in viewX and viewY, which updateState then reads.
 * updateState acts only in state 0 while the level is transitioning, and changes panels only when
 * an area flag flips.
 */
public final class Camera2 {

	public static boolean recentreEnabled = true;
	/**
	 * originX/Y carry the grid-snapped origin from one updateView call to the next, and viewX/Y
	 * expose its latest value to callers and to updateState.
	 */
	private static int originX, originY, viewX, viewY; 					// reference coordinates
	private static Camera view; 										// static reference to the acting view

	/**
	 * The previous values of these flags are compared with the new ones in updateState, so panels
	 * change only on entry to or exit from an area.
	 */
	private static boolean centreActive, northActive, southActive;

	/** Preprocessing for a new view */
	public static void attachView( Camera view ) {

		ResourceCache.load(-1, true);

		Actor actor = GameConfig.getFocusActor();

		// The actor's screen position plus 16 points at the middle of its 32-pixel cell, so
		// snapping later lands on cell centres.
		originX = view.toScreenX( actor.getX() ) + 16; 					// + half a cell
		originY = view.toScreenY( actor.getY() ) + 16; 					// + half a cell

		Camera2.view = view;
	}

	public static int getViewX() { return viewX; }
	public static int getViewY() { return viewY; }

	public static void updateView() {

		if ( view == null ) return;

		int newViewX, newViewY, xSteps, ySteps, scrWidth = Screen.getWidth(), scrHeight = Screen.getHeight();

		// The screen half-size is subtracted so the view position refers to the screen centre
		// rather than the top-left corner.
		newViewX = (( int ) view.getX() - scrWidth / 2 );
		newViewY = ( int ) view.getY() - scrHeight / 2;									// don't forget to center it
		// Java's % keeps the sign of the dividend, so a negative view position gives a negative
		// step in the range -31..0.
		xSteps = newViewX % 32; ySteps = newViewY % 32;

				// new camera position, snapped to the existing grid
				// then register the new origin

		int tileX, tileY;

		// Removes the sub-cell step, rounds down to a multiple of 32 and moves to the cell centre.
		// For example, originX 100 and xSteps 10 give 90 / 32 = 2, then 2 << 5 = 64, then 64 + 16
		// = 80, so originX becomes 10 + 80 = 90.
		tileX =( ( originX - xSteps ) / 32 << 5 ) + ( 32 / 2 );
		tileY =( ( originY - ySteps ) / 32 << 5 ) + ( 32 / 2 );

		originX = xSteps + tileX;
		originY = ySteps + tileY;

		// new draw offset
		viewX = originX;
		viewY = originY;
	}

	private static void setLeftPanels(boolean active) {
		
		if (active) {
			
			// Both visibility and enabled state are set together, so a hidden panel also stops
			// being interactive.
			Assets.getStarsBadge().visible = true;
			Assets.getStarsBadge().setEnabled(true);

			Assets.getStarsBox().visible = true;
			Assets.getStarsBox().setEnabled(true);
		
		} else {
		
			Assets.getStarsBadge().visible = false;
			Assets.getStarsBadge().setEnabled(false);

			Assets.getStarsBox().visible = false;
			Assets.getStarsBox().setEnabled(false);
		}
	}
	
	private static void setRightPanels(boolean active) {
		
		if (active) {

			Assets.getCoinsBadge().visible = true;
			Assets.getCoinsBadge().setEnabled(true);

			Assets.getCoinsBox().visible = true;
			Assets.getCoinsBox().setEnabled(true);

		} else {

			Assets.getCoinsBadge().visible = false;
			Assets.getCoinsBadge().setEnabled(false);

			Assets.getCoinsBox().visible = false;
			Assets.getCoinsBox().setEnabled(false);
		}
	}
	
	private static void setBottomPanel(boolean active) {
	
		if (active) {
			
			Assets.getLevelBadge().visible = true;
			Assets.getLevelBadge().setEnabled(true);
		
		} else {
		
			Assets.getLevelBadge().visible = false;
			Assets.getLevelBadge().setEnabled(false);
		}
	}	
	
	public static void updateState() {

		if ( StateController.getCurrentState() == 0 && LevelFlow.isTransitioning() ) {

			// Snapshot of the flags before recomputing, used below to detect the edges.
			boolean lastSouth = southActive, lastCentre = centreActive, lastNorth = northActive;

			// determine which area the view is in
			if ( viewX >= 0 && viewX <= 0 &&
				 viewY >= -16 && viewY <= 16 )
			{
				if ( viewX >= 0 && viewX <= 0 ) {
					centreActive = true; northActive = false; southActive = false;
				} else if ( viewX >= 0 && viewX <= 0) {
					centreActive = false; northActive = true; southActive = false;
				} else if ( viewX >= 0 && viewX <= 0 ) {
					centreActive = false; northActive = false; southActive = true;
				} }

			else {
				centreActive = false; northActive = false; southActive = false;
			}

			// transitions into the centre
			if ( !lastCentre && centreActive ) {

				// Entering an area sets all panels explicitly and returns, so the exit checks that
				// follow are skipped in that call.
				setLeftPanels(true);
				setRightPanels(false);
				setBottomPanel(false);
				return;

			}
			else if ( lastCentre && !centreActive ) {

				setLeftPanels(false);
			}

			// transitions into and out of north
			if ( !lastNorth && northActive ) {
				
				setLeftPanels(false);
				setRightPanels(true);
				setBottomPanel(false);
				return;
			}

			else if ( lastNorth && !northActive ) {

				setRightPanels(false);
			}

			// transitions into and out of south
			if (!lastSouth && southActive ) {

				setLeftPanels(false);
				setRightPanels(false);
				
				setBottomPanel(true);
				return;
				
			}

			else if (lastSouth && !southActive ) {

				setBottomPanel(false);
			}
		}
	}
}
