/**
 * Turns player input into game actions. When a dialog widget is open, every event goes to it.
 * Otherwise a click event (type 1101) is mapped to a 32×32 tile and checked, in order, against
 * unit-layer buttons, blocking actors, empty build slots and finally the clicked actor, which may
 * open a dialog and become the selection. draw renders that dialog and animates the selection's
 * sprite. takePendingCommand is polled each frame: it ticks the dialog, returns 7 on confirm,
 * closes it on back, and otherwise returns a queued command or 0. The fields target, selection and
 * needsRefresh are shared by all three paths.
 */
public final class ClickController {

	/*
	 * A primitive controller for Actors: receives button clicks and similar input events and returns int commands for the application
	 */
	
	private Widget target;			// a Widget to display text, animated images, etc.
	/**
	 * -1 means nothing queued; takePendingCommand returns a queued value once and then resets it
	 * to -1.
	 */
	private int pendingCommand = -1; 	// used to convey commands to application
	
	private Actor selection;		// The selected Actor	
	
	private Camera coords;			// for converting between eg. screen and game coordinates
	private TimedAction cursorSprite;
	/**
	 * Static, so the setting applies to every instance; when true, tapping an empty slot does not
	 * request mode 51.
	 */
	private static boolean autoAttackDisabled;
	/**
	 * Set when the open dialog receives a 1101 event; takePendingCommand then closes the dialog
	 * through reset unless the tick produced a confirm or back.
	 */
	private boolean needsRefresh;
	private int cellWidth, cellHeight;
	
	public final boolean hasTarget() { return target != null; }

	
	public ClickController(Game app) {

		coords = app.getCamera();
		cellWidth = 32; cellHeight = 32;

		// This single action instance is attached to every matching unit in takePendingCommand.
		cursorSprite = BuffManager.findBuff(125);
		target = null;
	}
	

	/**
	 * Clearing the selection through setSelection also stops action 131 on the actor that was
	 * selected.
	 */
	public final void clearTarget() { target = null; setSelection(null); }
	
	public static void setAutoAttackDisabled(boolean autoAttackDisabled) { ClickController.autoAttackDisabled = autoAttackDisabled; }
	
	// handles any screen input
	public final void onInput(InputEvent event, boolean hasAction) { 
		
		if (target != null) {
			
			target.handleEvent(event);

			// A 1101 event on an open dialog marks it for closing; a 1000 event is fully handled
			// by the dialog.
			if (event.getEventType() == 1101) needsRefresh = true;
			if (event.getEventType() == 1000) return;
		}
		else {
			// With no dialog open, events at or below the content Y are ignored, so HUD presses
			// never reach the map.
			if (event.currentY() >= Assets.getContentY()) return;

			switch (event.getEventType()) {
			case 1000:
			case 1101:
				// Type 1000 shares the case with 1101 only to leave here; only 1101 continues to
				// tile hit-testing.
				if (event.getEventType() != 1101) return;

				int gx = coords.toTileX(event.currentX(), cellWidth);
				int gy = coords.toTileY(event.currentY(), cellHeight);
				Actor clicked = null;
				Actor maybeClicked = null;

				// check if there is a button on the unit layer
				if (LevelFlow.isTransitioning() && (maybeClicked = LevelGrid.unitGrid[gx][gy]) != null && maybeClicked.isActive() && maybeClicked.getType() == 6) {

					int assetCat;

					// Unit-layer buttons whose parent lies in 64..87 select their asset's menu
					// item when that asset is neither set nor unlockable. The return after this
					// block ends the click either way.
					if (maybeClicked.getParent() >= 64 && maybeClicked.getParent() <= 87 && (assetCat = LevelGrid.findTileIndex(gx, gy)) != -1
							&& !Permissions.isSet(assetCat) && !Permissions.isUnlockable(assetCat)) {
						StateController.selectMenuItem(assetCat);
					}

					return;
				}

				// check if there is something blocking this tile
				if ((clicked = LevelGrid.unitAt(gx, gy)) != null && clicked.isActive() && !LevelFlow.isTransitioning()) {

					// Outside a transition, actors of level 5 or 3, targeted level-1 actors, and
					// actors running action 111 (unless the flow state is 27) block the click.
					if (clicked.getLevel() == 5 || clicked.getLevel() == 3) {

						return;
					}

					if (clicked.getLevel() == 1 && clicked.hasTarget() ) {
						return;
					}
					
					if (clicked.findAction(111) != null && LevelFlow.getState() != 27 ) return;
				}

				// an active actor that is not locked ignores the click
				if (clicked != null && clicked.isActive() && !clicked.isLocked()) return;

				// At this point any active clicked actor is locked. Tapping the current selection
				// again while it is in state 3 reopens its detail message.
				if ( target != null && clicked != null && clicked.isActive() ) {
					
					// tapped the same actor again
					if ( clicked == selection && clicked.getState() == 3 ) {
						showMessage( TextStore.get(clicked.getHandle()), clicked );
						return;
					}
				}

				// check for an empty slot
				if (StateController.getCurrentState() == 0) {

					// An empty slot is a tile with opcode 2 and no active unit. The tile is stored
					// for BaseController before mode 51 is requested.
					if (selection == null && LevelGrid.tileGrid[gx][gy] != null && LevelGrid.tileGrid[gx][gy].getOpcode() == 2
							&& (LevelGrid.unitGrid[gx][gy] == null || !LevelGrid.unitGrid[gx][gy].isActive())
							&& LevelFlow.isTransitioning() && !autoAttackDisabled) {

						BaseController.pendingTileX = gx;
						BaseController.pendingTileY = gy;
						
						GameEngine.requestMode51(true);
						return;
					}
				}
				
				if (clicked != null && clicked.isActive()) {

					// if an actor has been found, send it the click event
					clicked.handleEvent(event);
					
					// If the actor consumed the event, it handled the click itself and no dialog
					// is built.
					if (event.consumed) return;

					// if we are not transitioning, only actors in state 3 can still be targeted:
					if (!LevelFlow.isTransitioning() && clicked.getState() != 3) return;

					if (StateController.getCurrentState() != 0) return;

					Widget dialog = null;

					if (clicked != null) {

						GameEngine.clearAbort();
						
						String msg = null;

						// Handles of -1 or below leave msg null.
						if (clicked.getHandle() > -1) {
							msg = TextStore.get( clicked.getHandle() );
						}

						if (clicked.isLocked()) {

							// State 3 shows the detail message, resets the screen and sets screen
							// modes 2 and 7.
							if (clicked.getState() == 3) {
								
								if (LevelFlow.isTransitioning()) {
									
									Assets.setCardVisible(false);
									Assets.setRootVisible(false);
								}

								showMessage( msg, clicked );
								
								Screen.reset();

								Screen.setMode( 2, 1 );
								Screen.setMode( 7, 3 );
								
							} else if ( clicked.hasTarget() ) {
								
								// a selectable actor has a dialog attached
								final Actor actor = clicked;
								
								// Level-2 actors use string 218; every other level uses 217.
								int stringID = clicked.getLevel() == 2 ? 218 : 217;

								if (LevelFlow.isTransitioning()) {

									Assets.setCardVisible(false);
									Assets.setRootVisible(false);
								}
								
								DialogScreen screen = Assets.buildSlotScreen( stringID, actor.getTargetId() );
								screen.centerOnScreen();

								StateController.openDialog( screen, actor, actor.getTargetId(), -105 );

								GameEngine.requestScreenRefresh();
							}
							else {

								// Locked actors without a target get a screen chosen by level;
								// level 5 requests mode 52 and builds no dialog.
								switch (clicked.getLevel()) {

								case 5:
									GameEngine.requestMode52(true);
									break;

								case 1:
									TimedAction stage;
										
									if ((stage = clicked.findAction(111)) != null) {
									
										// The detailed screen is built only while action 111 is
										// running, from its elapsed time and the StageScreen
										// figures.
										dialog = Assets.buildDetailedScreen( msg, stage.getElapsed(), StageScreen.getDurationFor(clicked),
												StageScreen.getYield(clicked), StageScreen.getSlotCount(clicked), StageScreen.getLevelCost(clicked),  
												clicked.getBonus(), clicked.getAnimId());
									}
									break;

								case 2:

									TimedAction collect = clicked.findAction(108);
									
									LevelGrid.beginSearch(clicked, false);
									
									// The sum multiplies the actor's effective value; for example,
									// value 5 and a sum of 3 show 15.
									int activeVisits = LevelGrid.sumUnitCosts(1, false);

									if ( collect != null ) {
										dialog = Assets.buildCollectScreen(msg, collect.getElapsed(), clicked.getLane(), clicked.getEffectiveValue() * activeVisits, activeVisits );
									}
									
									break;

								case 3:
									// Integer division: frame 250 passes 2.
									dialog = Assets.buildSimpleScreen(msg, clicked.getFrame() / 100);
									break;

								case 4:												
									dialog = Assets.buildHintScreen( msg, clicked.getFrame() / 100 );
									break;											
								}
							}
						}
					}
					
					// Replaces any previous target; branches that built no dialog leave it null.
					target = dialog;
					
					if (StateController.getCurrentState() == 0 || StateController.getCurrentState() == 5) {
						setSelection(clicked);
					}

					// Cleared so the click that opened this dialog does not immediately trigger
					// reset.
					needsRefresh = false;
					
					// Recentring stays off for level-1 selections until a confirm in
					// takePendingCommand turns it back on.
					if (clicked.getLevel() == 1) {
						Camera2.recentreEnabled = false;
						GameEngine.requestScreenRefresh();
					}

					if (target != null) {
						target.tick(0);
						((DialogScreen) target).centerOnScreen();
					}

					// record that this event was consumed
					event.consumed = true;
				}

				break;

			default:
				break;
			}// end input event switch
		}
	}

	public final void draw( Canvas ly, boolean regionRecentred ) {

		// Nothing is drawn without a selection or for level-5 selections, even if a dialog exists.
		if (selection != null && selection.getLevel() != 5) {

			final Actor actor = selection;

			if (selection != null && actor.getType() == 5 && actor.isLocked() && !actor.hasTarget()) {

				TimedAction settling;
				
				// advance the actor's sprite, or attach one if it has none
				if ( (settling = actor.findAction(125) ) != null ) {
					// Once past 50, the elapsed time is wound back by the duration. For example,
					// 60 and 40 give 20, and 60 and 61 give -1, which is stored as 0.
					if ( settling.getElapsed() > 50) {
						
						final int elapsed;
						if ( (elapsed = settling.getElapsed() - settling.getDuration()) == -1) {
							settling.setElapsed((0));
						}else{
							settling.setElapsed(elapsed);
						}
						
					}
				} else {
					actor.addAction(BuffManager.findBuff(125));
				}
			}

			if ( target != null ) {
				target.render(ly);
			}
		}
	}

	public final int takePendingCommand(int frameMillis) {
		
		// beginSearch starts a scan that findUnitOfType advances, and the loop ends when it
		// returns null; locked units without a target receive the shared cursor action.
		if ( selection != null && selection.getCost() > 0) {

			LevelGrid.beginSearch( selection, false );
			Actor actor;

			// activate cursor sprites on the matching units
			while ( (actor = LevelGrid.findUnitOfType( 1 )) != null ) {
				if ( actor.isLocked() && !actor.hasTarget()) {
					actor.addAction( cursorSprite );
				}
			}

		}

		if (target != null && selection.isLocked()) {
			
			final TilePool tile;
			if ( (tile = target.tick( frameMillis )) != null) {

				int posClicked = tile.getTileX();

				// Position 7 or the action key confirms: the flag is consumed, recentring is
				// restored and 7 is returned before any queued command.
				if (posClicked == 7 || Assets.actionPressed ) { // if leftsoftkey or action key 

					Assets.actionPressed = false;
					
					Camera2.recentreEnabled = true;
					return 7;
				}

				// Any other position closes the dialog only if needsRefresh is set. Position 25 or
				// back closes it only for level-1 selections, by clearing the target and applying
				// the move.
				if (posClicked != 25 && !Assets.backPressed) {

					if (needsRefresh) {
						needsRefresh = false;
						reset();
					}

				} else if ( selection.getLevel() == 1 ) {

					Assets.backPressed = false;

					target = null;
					StateController.applyMove(selection, true);
				}

			} else if (needsRefresh) {
				needsRefresh = false;
				reset();
			}
		}

		if (pendingCommand != -1) {
			
			final int command = pendingCommand;

			pendingCommand = -1;

			return command;
		}

		return 0;
	}

	/**
	 * Clears target and selection, closes the controller's dialog and requests a redraw.
	 */
	private void reset() {
		
		this.clearTarget();
		StateController.clearDialog();
		GameEngine.requestScreenRefresh();
	}
	
	public static int getDelayForLevel( int points ) {
		
		// Steps up with points: 25 returns 313, 90 or more returns 633, and negative values return
		// 250.
		if ( points < 8 ) return 250;
		else if ( points < 20 ) return 278;
		else if ( points < 30 ) return 313;
		else if ( points < 44 ) return 357;
		else if ( points < 59 ) return 417;
		else if ( points < 75 ) return 500;
		else if ( points < 90 ) return 625;
		return 633;
		
	}

	private void showMessage(String msg, Actor clicked) {

		GameEngine.ignoreNextEvent = true;

		int money = clicked.getScore();

		// Progress is total minus remaining time; for example, total 100 with 30 remaining shows
		// 70 of 100.
		DialogScreen screen = Assets.buildDetailScreen(msg, (clicked.getTotalTime() - clicked.getRemaining()), clicked.getTotalTime(), money);

		screen.centerOnScreen();

		StateController.openDialog(screen, clicked, money, -100);
	}

	/**
	 * Action 131 marks the selection; reselecting the same actor stops the action and then adds it
	 * again.
	 */
	private void setSelection(Actor newSelection) {

		if (selection != null) {
			selection.stopAction(131);
		}

		if (newSelection != null) {
			newSelection.addAction(BuffManager.findBuff(131));
		}

		selection = newSelection;
	}

	protected final Actor getSelection() { return selection; }
}
