/*
 * Routes the screen and menu framework's callbacks to the game. Each hook (update, paintScreen,
 * onKeyEvent, onPointerEvent, changeState, performAction and the menu and load hooks) gets a
 * screen or menu id and passes it on to the splash sprites, the link pages kept in AdMenu's
 * statics, the Hud menu, or the GameEngine. Static flags such as gameReady, loadRequested,
 * saveRequested, gameReset and inputLocked are set through small static methods or actions and are
 * only acted on at a later update, load step or paint. Settings go to the "settings" record: the
 * constructor reads it and saveSettings writes it in the same field order. The city goes to
 * "gamedata": saveGame writes it and loadStep(2) reads it. Loading runs as prepareStage, which
 * returns a step count, followed by repeated loadStep calls, and updateSoftkeys recomputes the
 * softkey whenever the screen or the engine state changes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Input {
   /**
    * Only used to enter the chosen language, so its texts are switched.
    */
   private DCmDollars game;
   private GameEngine engine;
   /**
    * Created by loadStep(4, 0), advanced on screen 8 and released by unloadStep(4).
    */
   private Sprite splashSprite;
   /**
    * Set by action 2; from then on paintBackground and paintLoading draw the map instead of a
    * plain white fill.
    */
   private static boolean gameReady;
   /**
    * Animation for screen 24, created by loadStep(4, 1); screen 24 ends once it has finished and
    * enough time has passed.
    */
   private Sprite bgSprite;
   /**
    * Loading-bar sprite: paintLoading uses frame 0 as the track and frame 1 as the fill.
    */
   private Sprite fgSprite;
   /**
    * Set by a select key or a pointer press on screens 8 and 24; the next update ends that screen
    * with -2 and clears it.
    */
   private boolean skipRequested;
   /**
    * Milliseconds spent on screen 24, summed from update deltas.
    */
   private static int splashElapsed;
   /**
    * The menu last handed to changeState; the language and sound actions read its selected row and
    * item values.
    */
   private Dialog2 overlay;
   /**
    * Written only in changeState; updateSoftkeys and paintBackground read it.
    */
   public static int currentScreen;
   /**
    * Set by prepareStage(2) so that the softkeys are recomputed once, on the first gameplay frame
    * where the engine reaches state 2.
    */
   private static boolean refreshOnPlayState;
   /**
    * Remembers whether the engine was in state 27 at the last gameplay frame, so softkeys are only
    * recomputed when the state enters or leaves 27.
    */
   private static boolean inState27;
   /**
    * Set by requestPause and consumed by the next update.
    */
   private boolean pausePending;
   /**
    * Softkey id last passed to Screen.setSoftkey; -1 means none, which forces the next
    * updateSoftkeys to set it again.
    */
   static int currentSoftkey = -1;
   private static boolean softkeyRefreshRequested = false;
   private boolean linkOpened;
   private boolean hasAudio;
   /**
    * Screen that changeState left; updateSoftkeys checks it together with linkOpened.
    */
   private int previousScreen;
   /**
    * Index into Screen.getLanguages(), or -1 while no language has been chosen.
    */
   private static int language = -1;
   /**
    * Ten game key codes; the newest ten presses on screen 0 must equal them, in order, to turn on
    * the unlock.
    */
   private static final int[] cheat = {50, 52, 51, 50, 56, 51, 55, 50, 54, 57};
   private static boolean unlockCheatActive;
   /**
    * Ring buffer of the last presses, created on the first press that is checked.
    */
   private int[] keyHistory;
   private int keyHistoryIndex;
   private Dialog2 cheatDialog;
   /**
    * Milliseconds the unlock notice stays up; update counts it down and disposes the dialog at
    * zero.
    */
   private int cheatDialogTimer;
   /**
    * True when resource 5 exists; it decides whether main-menu item 1 or item 7 is offered.
    */
   private boolean hasSaveData;
   /**
    * True when the hud is in mode 4; later hud results update it, and it is passed to the abort
    * dialog. saveGame skips saving in that mode.
    */
   private boolean inRotationMode = false;
   private Hud hud;
   private static boolean inputLocked;
   /**
    * Hud feature 2, read once at construction; it answers option 30 and lets loadStep(3, 0)
    * refresh the hud.
    */
   private boolean canFocus;
   /**
    * When set, the next update returns 0 at once and does nothing else.
    */
   private boolean freezeOverlay;
   /**
    * Font for menus 2 and 3; it stays null if its construction throws.
    */
   private Font2 payloadFont;
   /**
    * Font for animated main-menu item 1, built by loadStep(0, 0).
    */
   private Font2 dynamicFallbackFont;
   /**
    * Cleared by unloadStep(0) and by a language change, so that prepareStage(0) asks for the font
    * to be built again.
    */
   private boolean dynamicFallbackReady;
   /**
    * When not -1, changeState selects this row on entering screen 0 and then clears it.
    */
   private int pendingAction = -1;
   /**
    * Consumed by loadStep(2), which then reads the saved city instead of running an engine step.
    */
   private static boolean loadRequested;
   private static boolean saveRequested;
   /**
    * Set after a reset action has wiped the save; actions 14 and 15 then skip one startNewGame and
    * clear it.
    */
   private static boolean gameReset;
   /**
    * One-row touch buffer of x, y and type, refilled on each gameplay pointer event and handed to
    * TouchInput.
    */
   private int[][] offsetPool = new int[1][3];
   private int[] pointerDeltas = new int[4];
   public static boolean forceRestart = false;
   /**
    * While true, prepareStage(2) does not reset the engine run; the reset actions clear it.
    */
   private static boolean skipEngineReset;
   /**
    * Read from the settings record and set to true by every saveSettings call.
    */
   public static boolean init = false;
   /** Actor save records keep their ids and counts as ints when either flag is set. */
   public static boolean wideSaveFormat = true;
   public static boolean compactSaveFormat;
   /** Set by reset and clearInput: key releases and repeats are dropped until the next press. */
   static boolean keysCleared;
   private static boolean engineActive;
   private static boolean tutorialComplete;
   private static boolean touchEnabled;

   /** The map cheats need the unlock sequence and a finished tutorial. */
   public static boolean cheatsEnabled() {
      return unlockCheatActive && tutorialComplete;
   }

   /** Construction runs faster while the unlock is active and its time cheat is on. */
   public static boolean isFastForward() {
      return unlockCheatActive;
   }

   /**
    * Called while the map loads, once the controllers and panels are built: the pointer state is
    * created, any held input dropped, and a saved city is asked for; the next loadStep(2) reads it
    * back before the load's last steps use its objects and tutorial step.
    */
   public static void prepare() {
      TouchInput.getInstance();
      clearInput();
      // A saved city exists, so the next loadStep(2) reads it back instead of running the normal
      // step.
      if (Screen.readRecord("gamedata") != null) {
         requestLoadGame();
      }
   }

   public static void setActive(boolean active) {
      engineActive = active;
   }

   public static void setTutorial(boolean complete) {
      tutorialComplete = complete;
   }

   /** Drops the input that led to an engine state change. */
   public static void reset() {
      clearInput();
   }

   public static void clearInput() {
      keysCleared = true;
   }

   /** Frees the cached texts; they are read again when next needed. */
   public static void releaseCaches() {
      TextStore.clear(false);
   }

   /** The map is drawn behind the menus once action 2 has marked it ready. */
   public static boolean isMapVisible() {
      return gameReady;
   }

   /** Paints the backdrop of a screen under a dialog the engine draws. */
   public static void drawTitle(Graphics graphics, int screen) {
      paintBackground(graphics, screen);
   }

   /** A purchase once the tutorial is over: the game is saved on the next gameplay update. */
   public static void refresh() {
      saveRequested = true;
   }

   /** True once a pointer event has been seen. */
   public static boolean isTouchEnabled() {
      return touchEnabled;
   }

   public static boolean isGameReady() {
      return gameReady;
   }

   public static void requestSoftkeyRefresh() {
      softkeyRefreshRequested = true;
   }

   public static int getSelectedLanguage() {
      return language;
   }

   public static boolean isUnlocked() {
      return unlockCheatActive;
   }

   public static void setInputLocked(boolean locked) {
      inputLocked = locked;
   }

   public static void requestLoadGame() {
      loadRequested = true;
   }

   public static void requestSave() {
      saveRequested = true;
   }

   /**
    * Builds the engine, caches the hud capability flags, then picks the language from the
    * resources and overrides it with the settings record when one can be read.
    */
   public Input(DCmDollars game) {
      TrigMath.initTables();
      this.game = game;
      this.engine = new GameEngine(this);
      this.hasSaveData = Screen.getResource(5) != null;
      this.hud = Screen.getHud();
      this.inRotationMode = this.hud.getMode() == 4;
      this.canFocus = this.hud.hasFeature(2);

      try {
         // If the font cannot be built, payloadFont stays null and configureMenu hands null fonts
         // to menus 2 and 3.
         this.payloadFont = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
      } catch (IOException ex) {
      }

      // Resetting the remembered softkey makes the first updateSoftkeys call set a softkey even if
      // its id matches.
      currentSoftkey = -1;
      System.out.println("loadSettingsloadSettingsloadSettingsloadSettings");
      int languageCount = Screen.getLanguages().length;
      // With no resource 7 and more than one language, language stays -1, which makes queryOption(29)
      // return true.
      if (Screen.getResource(7) != null) {
         language = Screen.getLanguage();
      } else if (languageCount == 1) {
         language = 0;
      }

      DataBuffer settings;
      // Record layout: language byte, sound mode byte, hasAudio boolean, init boolean. This must stay
      // in the same order as saveSettings. A truncated record stops at the EOF, keeping whatever
      // fields were already applied, and the language is entered before the later fields are read.
      if ((settings = Screen.readRecord("settings")) != null) {
         try {
            language = settings.readUnsignedByte();
            int count = Screen.getLanguages().length;
            // The language is read unsigned, so it is never negative here. A language of -1 saved by
            // saveSettings comes back as 255 and is reset to 0 unless there are more than 255
            // languages.
            if (language < 0 || language >= count) {
               language = 0;
            }

            // The language is entered before the sound fields are read, so a record cut short
            // after the first byte still switches the language.
            this.game.enter(language);
            Screen.setSoundMode(settings.readUnsignedByte());
            this.hasAudio = settings.readBoolean();
            init = settings.readBoolean();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Forces a softkey refresh later and notifies the engine now; the screen-specific handling
    * waits for the next update.
    */
   public final void requestPause() {
      this.pausePending = true;
      currentSoftkey = -1;
      GameEngine.onPause();
   }

   public final void resumeScreen() {
      // Screens 9, 10, 16 and 19 only resume the engine. Screen 11 also closes the link pages, and
      // the hud screens refresh the hud first.
      if (currentScreen != 9 && currentScreen != 19 && currentScreen != 16 && currentScreen != 10) {
         if (currentScreen == 11) {
            AdMenu.close();
         } else if (currentScreen == 14 || currentScreen == 12 || currentScreen == 17 || currentScreen == 18 || currentScreen == 13) {
            this.hud.refresh();
         }
      }

      this.engine.onResume();
   }

   /**
    * Advances the current screen by delta milliseconds. It returns -1 to stay on the screen, 0 for
    * a frozen frame, and -2, -3, 3 or 5, or the engine's own result on screens 26 and 27, to ask
    * the framework for a screen change.
    */
   public final int update(int screen, int delta) {
      // inputLocked is set when screen 15 is entered and cleared on screens 0, 1 and 5, so outside
      // gameplay every update sets the tick flag.
      if (!inputLocked) {
         GameMidlet.skipTick = true;
      }

      if (this.freezeOverlay) {
         this.freezeOverlay = false;
         return 0;
      }

      // A pending pause only acts on screen 15. In states 51 to 54 the matching asset is reset,
      // the menu closed and the same state queued again, and the update returns -1. State 25 is
      // only queued again. Any other state closes the menu and returns 3, after releasing the
      // asset for state 27, 28, 29 or 30 unless a level transition is running.
      if (this.pausePending) {
         this.pausePending = false;
         int state = GameEngine.getState();
         if (screen == 15) {
            if (state == 51) {
               Assets.releaseItemGrid();
               GameEngine.closeMenu();
               GameEngine.setNextState(51);
               return -1;
            }

            if (state == 52) {
               Assets.resetClock();
               GameEngine.closeMenu();
               GameEngine.setNextState(52);
               return -1;
            }

            if (state == 53) {
               Assets.resetStage();
               GameEngine.closeMenu();
               GameEngine.setNextState(53);
               return -1;
            }

            if (state == 54) {
               Assets.resetLoadState();
               GameEngine.closeMenu();
               GameEngine.setNextState(54);
               return -1;
            }

            if (state == 25) {
               GameEngine.setNextState(25);
               return -1;
            }

            if (!LevelFlow.isTransitioning()) {
               if (state == 29) {
                  Assets.releaseItemGrid();
               } else if (state == 30) {
                  Assets.resetClock();
               } else if (state == 28) {
                  Assets.resetStage();
               } else if (state == 27) {
                  Assets.resetLoadState();
               }
            }

            GameEngine.closeMenu();
            return 3;
         }
      } else if (softkeyRefreshRequested) {
         softkeyRefreshRequested = false;
         this.updateSoftkeys();
      }

      switch (screen) {
      case 8:
         // The splash runs until its sprite finishes or the player skips, then returns -2.
         if (!this.skipRequested && !this.splashSprite.isFinished()) {
            this.splashSprite.advance(delta);
            break;
         }

         this.skipRequested = false;
         return -2;
      case 9:
      case 10:
      case 11:
      case 16:
      case 19: {
         GameMidlet.skipTick = true;
         int result = 0;
         AdMenu.animTime += delta;
         int outcome;
         // With no links at all, the link screens end at once with outcome 2.
         if (AdMenu.links.length == 0) {
            outcome = 2;
         } else {
            Dialog2 page = null;
            // currentPage 0 or more picks a link page, -1 the link-failed page and -2 the no-link
            // page.
            if (AdMenu.currentPage >= 0) {
               page = AdMenu.pages[AdMenu.currentPage];
            } else if (AdMenu.currentPage == -1) {
               page = AdMenu.linkFailedPage;
            } else if (AdMenu.currentPage == -2) {
               page = AdMenu.noLinkPage;
            }

            // A page only handles input once it is the active page; a changed currentPage first
            // activates the new page and records its index in activeIndex.
            if (AdMenu.activePage != null && AdMenu.activePage == page) {
               int[] link;
               if ((link = AdMenu.activePage.getLinks(delta)) != null) {
                  // On the link-failed page (-1) any link finishes with 2. The no-link page (-2)
                  // returns to the page it was opened from.
                  if (AdMenu.activeIndex < 0) {
                     if (AdMenu.activeIndex == -2) {
                        AdMenu.currentPage = AdMenu.savedPage;
                     } else {
                        result = 2;
                     }
                  } else if (link[1] == AdMenu.confirmLinkId) {
                     // For example, confirming link 0 when links[0] is "nolink" stores savedPage 0
                     // and sets currentPage to -2. The next frame activates the no-link page, and
                     // its link brings currentPage back to 0.
                     if ((AdMenu.selectedLink = AdMenu.links[AdMenu.activeIndex]).equals("nolink")) {
                        AdMenu.savedPage = AdMenu.activeIndex;
                        AdMenu.currentPage = -2;
                     } else {
                        // A link that opens returns 1. If it fails to open, the link-failed page
                        // is shown instead.
                        boolean opened = GameMidlet.openUrl(AdMenu.selectedLink);
                        if (opened) {
                           result = 1;
                        } else {
                           AdMenu.currentPage = -1;
                        }
                     }
                  } else {
                     result = 2;
                  }
               }
            } else {
               AdMenu.activeIndex = AdMenu.currentPage;
               AdMenu.activePage = page;
               page.activate();
            }

            // Any final result tears down every AdMenu page and arrow, so the pages must be
            // rebuilt before these screens are used again.
            if (result != 0) {
               AdMenu.activeIndex = 0;
               AdMenu.currentPage = 0;
               Screen.releaseMenuResources();
               AdMenu.activePage = null;
               AdMenu.pages = null;
               AdMenu.linkFailedPage = null;
               AdMenu.noLinkPage = null;
               AdMenu.leftArrow = null;
               AdMenu.rightArrow = null;
            }

            outcome = result;
         }

         if (outcome != 0) {
            // Remembers an opened link so that updateSoftkeys and changeState leave the softkeys
            // alone around screen 11.
            this.linkOpened = outcome == 1;
            return -3;
         }
         break;
      }
      case 12:
      case 13:
      case 14:
      case 17:
      case 18: {
         int result;
         // Any nonzero hud result leaves the screen, with -3 from screen 14 and -2 from the
         // others; result 4 switches to rotation mode.
         if ((result = this.hud.handleInput(delta)) != 0) {
            this.inRotationMode = result == 4;
            if (screen == 14) {
               return -3;
            }

            return -2;
         }
         break;
      }
      case 15: {
         // A pending save is written before this frame's engine update.
         if (saveRequested) {
            this.saveGame();
            saveRequested = false;
         }

         TouchInput.getInstance().tick(delta);
         int result = this.engine.updateFrame(delta);
         // At most one of these softkey refreshes runs per frame.
         if (refreshOnPlayState && GameEngine.getState() == 2) {
            refreshOnPlayState = false;
            this.updateSoftkeys();
         } else if (!inState27 && GameEngine.getState() == 27) {
            inState27 = true;
            this.updateSoftkeys();
         } else if (inState27 && GameEngine.getState() != 27) {
            inState27 = false;
            this.updateSoftkeys();
         }

         // Engine result 1 becomes 5, and result 2 saves the settings and becomes 3.
         if (result == 1) {
            return 5;
         }

         if (result == 2) {
            this.saveSettings();
            return 3;
         }

         if (result == 2) {
            return -2;
         }
         break;
      }
      case 24:
         // Screen 24 stays until its animation has finished and 5000 ms have been summed. For
         // example, if the sprite finishes at 3000 ms, the screen holds until splashElapsed
         // reaches 5000. A skip ends it at once.
         if (!this.skipRequested && (!this.bgSprite.isFinished() || splashElapsed < 5000)) {
            GameEngine.updateScroll(delta);
            this.bgSprite.advance(delta);
            splashElapsed += delta;
            break;
         }

         this.skipRequested = false;
         return -2;
      case 25:
      case 28: {
         GameEngine.updateScroll(delta);
         int result;
         // Engine result 2 becomes -2 and 5 becomes -3; other results keep screens 25 and 28
         // running.
         if ((result = this.engine.updateFrame(delta)) == 2) {
            return -2;
         }

         if (result == 5) {
            return -3;
         }
         break;
      }
      case 26:
      case 27: {
         GameEngine.updateScroll(delta);
         int result;
         // Any nonzero engine result is passed straight back as the update result.
         if ((result = this.engine.updateFrame(delta)) != 0) {
            return result;
         }
         break;
      }
      default:
         break;
      }

      // Hide the unlock notice once its display time has run out.
      if (this.cheatDialogTimer > 0) {
         this.cheatDialogTimer -= delta;
         if (this.cheatDialogTimer <= 0) {
            if (this.cheatDialog != null) {
               this.cheatDialog.dispose();
               this.cheatDialog = null;
            }
         }
      }

      return -1;
   }

   /**
    * Canvas.begin must run before any canvas drawing. Screen 8 is filled white and screen 24 gets
    * its backdrop over white; each also centres its sprite by halving the screen size.
    */
   public final void paintScreen(int screen, Graphics graphics) {
      Canvas canvas;
      (canvas = Screen.getCanvas()).begin(graphics);
      switch (screen) {
      case 8:
         canvas.setColor(16777215);
         canvas.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
         this.splashSprite.setPosition(Screen.getWidth() >> 1, Screen.getHeight() >> 1);
         return;
      case 9:
      case 10:
      case 11:
      case 16:
      case 19:
         paintBackground(graphics, screen);
         // On the link-failed (-1) or no-link (-2) page only that page is painted, at the origin
         // and without arrows.
         if (AdMenu.activeIndex < 0) {
            if (AdMenu.activeIndex == -1) {
               AdMenu.linkFailedPage.paint(graphics, 0, 0);
            }

            if (AdMenu.activeIndex == -2) {
               AdMenu.noLinkPage.paint(graphics, 0, 0);
            }

            return;
         }

         if (AdMenu.activePage != null) {
            int offsetX = 0;
            // With more than one page, the page shifts right by the arrow width plus 5 pixels to
            // make room for the left arrow.
            if (AdMenu.pageCount > 1) {
               offsetX = AdMenu.rightArrow.getWidth() + 5;
            }

            AdMenu.activePage.paint(graphics, offsetX, 0);
            if (AdMenu.activeIndex > -1 && AdMenu.pageCount > 1) {
               // The bounce moves one pixel every 120 ms and wraps after 5. For example, animTime
               // 840 gives 840 / 120 = 7, 7 % 5 = 2, so each arrow sits 2 pixels further out.
               // Anchors 6 and 10 are Graphics VCENTER|LEFT and VCENTER|RIGHT.
               int bounce = AdMenu.animTime / 120 % 5;
               graphics.drawImage(AdMenu.leftArrow, 5 - bounce, Screen.getHeight() / 2, 6);
               graphics.drawImage(AdMenu.rightArrow, Screen.getWidth() - 5 + bounce, Screen.getHeight() / 2, 10);
            }
         }
         return;
      case 12:
      case 13:
      case 14:
      case 17:
      case 18:
         paintBackground(graphics, screen);
         if (this.hud.visible && this.hud.menu != null) {
            this.hud.menu.paint(graphics, 0, 0);
         }
         return;
      case 15:
         this.engine.render(canvas);
         TouchInput.getInstance();
         return;
      case 20:
      case 21:
      case 22:
      case 23:
         // Screens 20 to 23 are cleared to black.
         canvas.setColor(0);
         canvas.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
         break;
      case 24:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
         paintBackground(graphics, screen);
         if (this.bgSprite != null) {
            this.bgSprite.setPosition(Screen.getWidth() >> 1, Screen.getHeight() >> 1);
         }
         return;
      case 25:
      case 26:
      case 27:
      case 28:
         this.engine.render(canvas);
         return;
      default:
         break;
      }
   }

   /**
    * Called when the framework switches screens. Entering a screen can unlock or lock input and
    * open engine dialogs; leaving screen 1 saves the settings. The new screen and menu are
    * recorded before the softkeys are recomputed.
    */
   public final void changeState(int from, int to, Dialog2 menu) {
      switch (to) {
      case 0:
         inputLocked = false;
         // Coming back from screen 11 selects row 7 and ignores pendingAction.
         if (from == 11) {
            menu.setSelection(7);
            break;
         }

         if (this.pendingAction != -1) {
            menu.setSelection(this.pendingAction);
            this.pendingAction = -1;
         }
         break;
      case 1:
      case 5:
         inputLocked = false;
         break;
      // Entering gameplay clears old touches, subscribes the engine to touch input, resumes a
      // paused engine and re-enters its state, then locks input so update stops setting the tick
      // flag.
      case 15:
         TouchInput.getInstance().reset();
         TouchInput.getInstance().addListener(this.engine);
         if (GameEngine.isPaused()) {
            this.engine.onResume();
         }

         this.engine.reenterState();
         inputLocked = true;
         break;
      case 23:
         GameMidlet.instance.closing = true;
         break;
      case 25:
         this.engine.showAbortDialog(this.inRotationMode);
         break;
      case 26:
         this.engine.showPrompt();
         break;
      case 27:
         this.engine.showAlternatePrompt();
         break;
      case 28:
         this.engine.showOptionsDialog();
         break;
      default:
         break;
      }

      if (from == 1) {
         this.saveSettings();
      }

      this.previousScreen = from;
      currentScreen = to;
      this.overlay = menu;
      // After a link was opened from screen 11, returning from it leaves the softkeys as they are.
      if (!this.linkOpened || from != 11) {
         this.updateSoftkeys();
      }
   }

   /**
    * Routes a key event to the handler of the current screen; type 0 is a press here.
    */
   public final void onKeyEvent(int screen, int keyCode, int type) {
      int gameKey = Screen.getGameKey(keyCode);
      // A select is a press of game key 53, or a type-3 event whose key action is 0; it skips the
      // splash screens.
      boolean select = type == 0 && gameKey == 53 || type == 3 && Screen.getKeyAction(keyCode) == 0;
      switch (screen) {
      case 0:
         // The unlock sequence is only checked on screen 0, on presses, and when resource 16
         // exists.
         if (type == 0 && Screen.getResource(16) != null) {
            if (this.keyHistory == null) {
               this.keyHistory = new int[cheat.length];
            }

            // Ring buffer of the last keys, compared against the unlock sequence.
            this.keyHistory[this.keyHistoryIndex % cheat.length] = gameKey;
            boolean mismatch = false;

            // The loop starts at the slot after the newest key, which holds the oldest, so the
            // last ten presses must match the sequence in order. Slots never written hold 0, which
            // matches no entry.
            for (int i = 0; i < cheat.length && !mismatch; ++i) {
               if (this.keyHistory[(this.keyHistoryIndex + i + 1) % cheat.length] != cheat[i]) {
                  mismatch = true;
               }
            }

            if (!mismatch) {
               unlockCheatActive = true;
               // The notice covers three quarters of the width and of the height above the bottom
               // reserve, centred. For example, width 240 gives 180 and x = (240 - 180) >> 1 = 30.
               int width = Screen.getWidth() - (Screen.getWidth() >> 2);
               int height = Screen.getHeight() - (Screen.getHeight() >> 2) - Screen.getBottomReserve();
               int x = Screen.getWidth() - width >> 1;
               int y = Screen.getHeight() - height >> 1;
               this.cheatDialogTimer = 2000;
               this.cheatDialog = new Dialog2();
               this.cheatDialog.init(1, 1, 3);
               this.cheatDialog.addItem(0, 1, Screen.getText(21), (Image[]) null, -1);
               this.cheatDialog.itemFlags[0] = 1;
               this.cheatDialog.setLayout(4);
               this.cheatDialog.setBounds(x, y, width, height);
            }

            ++this.keyHistoryIndex;
         }
         break;
      case 3:
         // On the language screen, game keys 50 and 56 apply the language of the overlay's current
         // row at once.
         if (type == 0 && (gameKey == 50 || gameKey == 56)) {
            int selected = this.overlay.selected;
            Screen.selectLanguage(Screen.getLanguages()[selected][1]);
            return;
         }
         break;
      case 8:
         if (select) {
            this.skipRequested = true;
            return;
         }
         break;
      case 9:
      case 10:
      case 11:
      case 16:
      case 19:
         if (AdMenu.activePage != null) {
            if (AdMenu.pages != null) {
               int pageKey = 0;
               if (type == 0) {
                  pageKey = Screen.getGameKey(keyCode);
               }

               // While a normal page is active, game keys 52 and 54 step through the pages with
               // wraparound; the next update activates the new page. The key still goes to the
               // page afterwards.
               if (AdMenu.activeIndex >= 0) {
                  if (pageKey == 52) {
                     if (--AdMenu.currentPage < 0) {
                        AdMenu.currentPage = AdMenu.pages.length - 1;
                     }
                  } else if (pageKey == 54 && ++AdMenu.currentPage > AdMenu.pages.length - 1) {
                     AdMenu.currentPage = 0;
                  }
               }
            }

            AdMenu.activePage.handleKey(keyCode, type);
         }
         return;
      case 12:
      case 13:
      case 14:
      case 17:
      case 18:
         // A locked or hidden hud swallows the key.
         if (this.hud.visible && !this.hud.locked) {
            if (this.hud.menu != null) {
               this.hud.menu.handleKey(keyCode, type);
            }
            return;
         }
         return;
      case 20:
      case 21:
      case 22:
      case 25:
      case 26:
      case 27:
      case 28:
         this.engine.onInput(keyCode, type, gameKey);
         return;
      case 15:
         // On the gameplay screen, game keys 52, 54, 50 and 56 are dropped here; every other key
         // goes to the engine.
         if ((gameKey != 52 && gameKey != 54 && gameKey != 50 && gameKey != 56 ? 0 : 1) == 0) {
            this.engine.onInput(keyCode, type, gameKey);
            return;
         }
         break;
      case 24:
         if (select) {
            this.skipRequested = true;
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Any pointer event marks touch as available, then the event is routed like a key event by
    * screen.
    */
   public final void onPointerEvent(int screen, int x, int y, int type) {
      touchEnabled = true;
      switch (screen) {
      case 3:
         if (type == 0) {
            int selected = this.overlay.selected;
            Screen.selectLanguage(Screen.getLanguages()[selected][1]);
            return;
         }
         break;
      case 8:
      case 24:
         if (type == 0) {
            this.skipRequested = true;
            return;
         }
         break;
      case 9:
      case 10:
      case 11:
      case 16:
      case 19:
         if (AdMenu.activePage != null) {
            // Because of operator precedence the band is (H - h) >> 1 to (H + h) >> 1, with H the
            // screen height and h the arrow height. For example, H 320 and h 20 give y from 150 to
            // 170. A press in that band within arrow width plus 5 of either edge turns the page.
            if (type == 0 && AdMenu.activeIndex != -1 && AdMenu.links.length > 1 && y >= Screen.getHeight() - AdMenu.leftArrow.getHeight() >> 1
                  && y <= Screen.getHeight() + AdMenu.leftArrow.getHeight() >> 1) {
               if (x <= AdMenu.leftArrow.getWidth() + 5) {
                  if (--AdMenu.currentPage < 0) {
                     AdMenu.currentPage = AdMenu.pages.length - 1;
                  }
                  return;
               }

               if (x >= Screen.getWidth() - AdMenu.rightArrow.getWidth() - 5) {
                  if (++AdMenu.currentPage > AdMenu.pages.length - 1) {
                     AdMenu.currentPage = 0;
                  }
                  return;
               }
            }

            AdMenu.activePage.handlePointer(x, y, type);
         }
         return;
      case 12:
      case 13:
      case 14:
      case 17:
      case 18:
         if (this.hud.visible && !this.hud.locked) {
            if (this.hud.menu != null) {
               this.hud.menu.handlePointer(x, y, type);
            }
            return;
         }
         return;
      case 15:
         // The engine gets the raw pointer first, then TouchInput gets the same point through the
         // shared one-row buffer.
         GameEngine.forwardKey(x, y, type);
         if (this.offsetPool == null) {
            for (int i = 0; i < 3; ++i) {
               this.offsetPool[0][i] = 0;
            }
         }

         this.pointerDeltas[0] = 0;
         this.pointerDeltas[1] = 0;
         this.pointerDeltas[2] = 0;
         this.pointerDeltas[3] = 0;
         this.offsetPool[0][0] = x;
         this.offsetPool[0][1] = y;
         // Points below the screen height are passed on with type 1 instead of their own type.
         if (y <= Screen.getHeight()) {
            this.offsetPool[0][2] = type;
         } else {
            this.offsetPool[0][2] = 1;
         }

         TouchInput.getInstance().onTouch(this.offsetPool);
         break;
      case 25:
      case 26:
      case 27:
      case 28:
         GameEngine.forwardKey(x, y, type);
         return;
      default:
         break;
      }
   }

   /**
    * Answers fixed capability questions from the framework: option 29 while no language is set, 30
    * from canFocus, 33 and 34 from hud features 3 and 5, and 31 always true.
    */
   public final boolean queryOption(int option) {
      switch (option) {
      case 29:
         if (language == -1) {
            return true;
         }
         return false;
      case 30:
         return this.canFocus;
      case 31:
         return true;
      case 32:
         return false;
      case 33:
         return this.hud.hasFeature(3);
      case 34:
         return this.hud.hasFeature(5);
      case 35:
         return false;
      case 36:
         return false;
      default:
         return false;
      }
   }

   public final void paintWithMenu(int screen, Graphics graphics, Dialog2 menu) {
      // Scrollable menus, of type 4 or 5, sit on plain white; other menus get the screen backdrop.
      // The unlock notice is drawn over the menu only on screen 0.
      if (isScrollable(menu)) {
         Canvas canvas;
         (canvas = Screen.getCanvas()).setColor(16777215);
         canvas.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
      } else {
         paintBackground(graphics, screen);
      }

      menu.paint(graphics);
      if (screen == 0 && this.cheatDialog != null) {
         this.cheatDialog.paint(graphics);
      }
   }

   public static void paintBackground(Graphics graphics, int screen) {
      int width = Screen.getWidth();
      int height = Screen.getHeight();
      // The map is drawn once ready on every screen but 13; on screen 11 it is drawn only while
      // assets are still loading. Otherwise the screen is filled white.
      if (screen != 13 && gameReady && (screen != 11 || screen == 11 && DCmDollars.isAssetsLoading())) {
         GameEngine.drawMap(graphics, currentScreen == 24);
         return;
      }

      graphics.setColor(16777215);
      graphics.fillRect(0, 0, width, height);
   }

   /**
    * Runs a menu item's action id.
    */
   public final void performAction(int action) {
      switch (action) {
      case 0:
         Screen.clearOverlay();
         return;
      case 2:
         gameReady = true;
         return;
      case 3:
         if (!GameEngine.isPanning()) {
            GameEngine.startScroll();
            return;
         }
         break;
      // Saves first only while a level transition is running, then drops every per-level asset
      // state and resets the run.
      case 5:
         if (LevelFlow.isTransitioning()) {
            this.saveGame();
         }

         Assets.releaseItemGrid();
         Assets.resetClock();
         Assets.resetStage();
         Assets.resetLoadState();
         Assets.deactivateArrows();
         GameEngine.resetRun();
         break;
      case 6:
         GameEngine.closeMenu();
         this.engine.startNewGame();
         return;
      case 7:
         GameEngine.closeMenu();
         this.engine.startNewGame();
         this.engine.handleCommand(19);
         return;
      case 8:
      case 9:
      case 19:
      case 20: {
         // Action 20 reads the sound value from item 1 and the other sound actions from item 3,
         // the same indexes configureMenu phase 2 fills for menus 1 and 5.
         int index = action == 20 ? 1 : 3;
         Screen.setSoundMode(this.overlay.itemValues[index]);
         Screen.setSoftkey(65557, 1);
         this.saveSettings();
         return;
      }
      case 10:
      case 11:
      case 21:
      case 22:
      case 24:
         // Resets the run and writes a null buffer to "gamedata". Setting gameReset then stops the
         // next action 14 or 15 from starting a second new game.
         restoreOrResetGame(false);
         skipEngineReset = false;
         gameReset = true;
         return;
      case 12:
      case 16:
         Screen.clearOverlay();
         return;
      case 13:
         Screen.clearOverlay();
         this.hasAudio = true;
         return;
      case 14:
         // Actions 14 and 15 return the engine to state 2 with no abort pending. They start a new
         // game only if no reset action ran since the last one.
         GameEngine.closeMenu();
         GameEngine.setStateTwo();
         GameEngine.clearAbort();
         if (!gameReset) {
            this.engine.startNewGame();
         }

         gameReset = false;
         return;
      case 15:
         GameEngine.closeMenu();
         GameEngine.setStateTwo();
         GameEngine.clearAbort();
         if (!gameReset) {
            this.engine.startNewGame();
         }

         gameReset = false;
         // The city loads after this action, so the star store is set as the engine's next state,
         // which the load keeps; command 19 needs the loaded controllers.
         GameEngine.setNextState(25);
         return;
      case 23:
         // Reloading only happens when a different language is picked. Clearing dynamicFallbackReady
         // makes prepareStage(0) return 1, so the stage 0 font is built again.
         if ((language = this.overlay.selected) != Screen.getLanguage()) {
            this.game.enter(language);
            this.saveSettings();
            TextStore.clear(true);
            Assets.resetAll();
            LevelFlow.reloadStatusTextNow();
            if (this.engine != null) {
               GameEngine.loadAllResources();
            }

            this.dynamicFallbackReady = false;
            return;
         }
         break;
      case 26:
         // Turning sound on keeps the current mode and only picks 3 when it is off.
         setSoundEnabled(true);
         return;
      case 27:
         setSoundEnabled(false);
         return;
      case 28:
         // Unlike action 23, this only stores and enters the new language and marks forceRestart;
         // no texts or resources are reloaded here.
         forceRestart = true;
         language = this.overlay.selected;
         this.game.enter(language);
         this.saveSettings();
         return;
      default:
         break;
      }
   }

   /**
    * Row 0 of menu 0 shows the hud title; a text id that resolves to an empty string gives null.
    */
   public final String getItemText(int menuId, int textId, int itemIndex) {
      if (menuId == 0 && itemIndex == 0) {
         return this.hud.getTitle();
      }

      String text;
      if ((text = Screen.getText(textId)) != null && text.length() == 0) {
         return null;
      }

      return text;
   }

   public final void configureMenu(int menuId, Dialog2 menu, int phase) {
      // Phase 0 changes nothing, phase 1 sets fonts for menus 2 and 3, and phase 2 loads the
      // current sound mode into the sound items of menus 1 and 5.
      if (phase != 0) {
         if (phase == 1) {
            switch (menuId) {
            case 2:
               menu.setFonts(null, this.payloadFont, this.payloadFont);
               break;
            case 3:
               menu.setFonts(null, this.payloadFont, this.payloadFont);
               return;
            default:
               break;
            }
            return;
         }

         if (phase == 2) {
            int soundMode = Screen.getSoundMode();
            switch (menuId) {
            case 1:
               menu.itemValues[1] = soundMode;
               break;
            case 5:
               menu.itemValues[3] = soundMode;
               return;
            default:
               break;
            }
         }
      }
   }

   /**
    * The language menu is disabled when only one language exists; every other menu is enabled.
    */
   public final boolean isMenuEnabled(int menuId) {
      switch (menuId) {
      case 4:
         if (Screen.getLanguages().length == 1) {
            return false;
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * True when either argument equals 1.
    */
   public static boolean isEitherOne(int first, int second) {
      if (second != 1 && first != 1) {
         return false;
      }

      return true;
   }

   /**
    * Returns how many load steps the framework should run for a stage.
    */
   public final int prepareStage(int stage) {
      switch (stage) {
      // Stage 0 needs one step while the fallback font is missing, and none once it is built.
      case 0:
         if (this.dynamicFallbackReady) {
            return 0;
         }
         return 1;
      case 2: {
         // Stage 2 also clears the overlay and softkey, so the first gameplay frame sets them
         // again.
         refreshOnPlayState = true;
         Screen.clearOverlay();
         currentSoftkey = -1;
         int progress = 0;
         if (!skipEngineReset) {
            GameEngine.resetRun();
         }

         // A battle already in progress needs no engine steps, so the stage reports 0.
         if (!GameEngine.isBattleStarted()) {
            this.engine.ensureLoadStepCount();
            progress = 0 + GameEngine.getLoadStepTotal();
         }

         return progress;
      }
      case 3:
         return 3;
      case 4: {
         // prepareMapSpriteSteps must run before the step total is read. For example, 2 buff steps
         // and 10 map sprite steps return 3 + 2 + 10 = 15.
         int total = 3 + GameEngine.startBuffPreparation();
         GameEngine.prepareMapSpriteSteps();
         return total + GameEngine.getMapSpriteTotalSteps();
      }
      default:
         return 0;
      }
   }

   public static void setSkipEngineReset(boolean skip) {
      skipEngineReset = true;
   }

   /**
    * Runs one load step of a stage; the phase counts the steps.
    */
   public final void loadStep(int stage, int phase) {
      switch (stage) {
      case 0:
         if (phase == 0 && !this.dynamicFallbackReady) {
            // The body style is assigned first, so it remains the fallback font if the image font
            // throws.
            this.dynamicFallbackFont = DCmDollars.getBodyStyle();

            try {
               this.dynamicFallbackFont = new Font2(MathUtil.loadImage(196613), Screen.getText(65553), null, 16711680, 0);
            } catch (IOException ex) {
            }

            this.dynamicFallbackReady = true;
         }
         return;
      case 2:
         // A requested load is consumed even when it fails. A missing or unreadable record resets
         // the run instead, and that call does no engine step.
         if (loadRequested) {
            loadRequested = false;
            DataBuffer saved;
            if ((saved = Screen.readRecord("gamedata")) != null) {
               try {
                  this.engine.readState(saved);
                  return;
               } catch (Exception ex) {
               }
            }

            restoreOrResetGame(true);
            return;
         }

         // Otherwise each call advances the engine by one step until a battle has started.
         if (!GameEngine.isBattleStarted()) {
            this.engine.runStep(false);
         }
         break;
      case 3:
         if (phase == 0 && this.canFocus) {
            this.hud.refresh();
         }

         if (phase != 1 && phase == 2) {
            return;
         }
         break;
      case 4:
         if (phase == 0) {
            // Phases 0 and 1 build the splash, screen 24 and loading-bar sprites; phase 2 loads
            // nothing.
            this.splashSprite = new Sprite(196615);
            this.splashSprite.setMode(1);
            return;
         }

         if (phase == 1) {
            this.bgSprite = new Sprite(196616);
            this.bgSprite.setSequence(0, 1, true);
            this.fgSprite = ResourceCache.load(196840, false);
            return;
         }

         // Phases after 2 do at most one loading step per call, in order: buffs, map sprites, map
         // layout.
         if (phase != 2) {
            if (!BuffManager.isFinished()) {
               this.engine.ensureLoaded();
               return;
            }

            if (!GameEngine.isReady()) {
               GameEngine.loadNextMapSprite();
               return;
            }

            if (!GameEngine.isCameraReady()) {
               GameEngine.setupMap();
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Stage 0 drops the font so that prepareStage(0) asks for it again. Stage 4 expects
    * splashSprite to exist, since it is released without a null check.
    */
   public final void unloadStep(int stage) {
      switch (stage) {
      case 0:
         this.dynamicFallbackFont = null;
         this.dynamicFallbackReady = false;
         break;
      case 4:
         this.splashSprite.release();
         this.splashSprite = null;
         if (this.bgSprite != null) {
            this.bgSprite.release();
            this.bgSprite = null;
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Screens 9, 10, 11, 14 and 22 hold for 100 before fading; the others do not hold.
    */
   public static int getFadeHold(int screen) {
      switch (screen) {
      case 9:
      case 10:
      case 11:
      case 14:
      case 22:
         if (!DCmDollars.isAssetsLoading()) {
            // Besides returning the hold, this ends engine loading once assets are no longer
            // loading.
            GameEngine.stopScroll();
         }

         return 100;
      default:
         return 0;
      }
   }

   /**
    * Screen 8 uses 50, gameplay 35 and every other screen 75.
    */
   public static int getBlendPercent(int screen) {
      if (screen == 8) {
         return 50;
      }

      if (screen == 15) {
         return 35;
      }

      return 75;
   }

   /**
    * Entering screen 11 clears the overlay; leaving any screen resets the midlet.
    */
   public static void applyTransition(int screen, boolean entering) {
      if (entering) {
         switch (screen) {
         case 11:
            Screen.clearOverlay();
            break;
         default:
            break;
         }
         return;
      }

      GameMidlet.instance.reset();
   }

   /**
    * On screens 9 and 14, command 1 refreshes the hud. On 10 and 11, command 1 closes the link
    * pages and command 2 saves the settings.
    */
   public final void onMenuCommand(int screen, int command) {
      switch (screen) {
      case 9:
      case 14:
         if (command == 1) {
            this.hud.hasFeature(4);
            this.hud.refresh();
         }
         break;
      case 10:
      case 11:
         if (command == 1) {
            AdMenu.close();
            return;
         }

         if (command == 2) {
            this.saveSettings();
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * For example, enabling from mode 2 keeps 2 and enabling from 0 gives 3; disabling always gives
    * 0.
    */
   private static void setSoundEnabled(boolean enabled) {
      int soundMode = Screen.getSoundMode();
      if (enabled) {
         if (soundMode == 0) {
            soundMode = 3;
         }
      } else {
         soundMode = 0;
      }

      Screen.setSoundMode(soundMode);
   }

   /**
    * Chooses the softkey label for the current screen and sets it only when it differs from the
    * last one or is not visible.
    */
   private void updateSoftkeys() {
      // Softkeys stay untouched around screen 11 once a link has been opened there.
      if (this.linkOpened && (currentScreen == 11 || this.previousScreen == 11)) {
         return;
      }

      int softkey = -1;
      switch (currentScreen) {
      case 0:
      case 25:
      case 28:
         softkey = 65555;
         break;
      case 15: {
         boolean show = true;
         // On gameplay no softkey is shown while the engine is in state -1, 25 or 51 to 54, or has
         // 51 to 54 queued next.
         switch (GameEngine.getState()) {
         case -1:
         case 25:
         case 51:
         case 52:
         case 53:
         case 54:
            softkey = -1;
            show = false;
            break;
         default:
            break;
         }

         switch (GameEngine.getNextState()) {
         case 51:
         case 52:
         case 53:
         case 54:
            softkey = -1;
            show = false;
            break;
         default:
            break;
         }

         if (show) {
            // During a level transition in state 27 the alternate label 65556 is used.
            if (LevelFlow.isTransitioning() && GameEngine.getState() == 27) {
               softkey = 65556;
               break;
            }

            softkey = 65555;
         }
         break;
      }
      case 24:
         softkey = 65554;
         break;
      default:
         break;
      }

      // With no label the overlay is cleared. Screen 24 and the alternate label are set with
      // argument 1, the others with -1.
      if (softkey == -1) {
         Screen.clearOverlay();
         currentSoftkey = -1;
      } else if (softkey != currentSoftkey || !Screen.isSoftkeyVisible() && softkey != -1) {
         if (currentScreen != 24 && softkey != 65556) {
            Screen.setSoftkey(softkey, -1);
         } else {
            Screen.setSoftkey(softkey, 1);
         }
      }

      currentSoftkey = softkey;
   }

   /**
    * Writes the engine state to "gamedata". Nothing is saved in hud mode 4 or while the unlock is
    * active; write errors and running out of memory are swallowed, and the finally block runs
    * System.gc after every attempt.
    */
   private void saveGame() {
      if (Screen.getHud().getMode() == 4) {
         return;
      }
      if (unlockCheatActive) {
         return;
      }
      try {
         DataBuffer buffer = DataBuffer.create();
         Screen.writeRecord("gamedata", this.engine.writeState(buffer), 0);
      } catch (Exception ex) {
         return;
      } catch (OutOfMemoryError ex) {
         return;
      } finally {
         System.gc();
      }
   }

   /**
    * Field order must match the constructor's reader: language, sound mode, hasAudio, init.
    */
   private void saveSettings() {
      DataBuffer buffer;
      (buffer = DataBuffer.create()).writeByte(language);
      buffer.writeByte(Screen.getSoundMode());
      buffer.writeBoolean(this.hasAudio);
      init = true;
      buffer.writeBoolean(init);
      Screen.writeRecord("settings", buffer, 1);
   }

   /**
    * Both paths reset the run; only a reset also writes a null buffer to "gamedata".
    */
   private static void restoreOrResetGame(boolean restore) {
      if (restore) {
         GameEngine.resetRun();
         return;
      }

      GameEngine.resetRun();
      Screen.writeRecord("gamedata", (DataBuffer) null, 1);
   }

   public final void freezeNextUpdate() {
      this.freezeOverlay = true;
   }

   /**
    * Menu types 4 and 5 are sized to their content by layoutMenu and painted on white.
    */
   private static boolean isScrollable(Dialog2 menu) {
      if (menu.type != 4 && menu.type != 5) {
         return false;
      }

      return true;
   }

   /**
    * Items with no rule below are visible. When save data exists, main-menu item 1 shows without
    * the audio flag and item 7 with it, so exactly one of the two is offered.
    */
   private boolean isItemVisible(int menuId, int itemId) {
      int languageCount = Screen.getLanguages().length;
      switch (menuId) {
      case 0:
         if (itemId == 8) {
            return false;
         }

         if (itemId == 1) {
            if (this.hasSaveData && !this.hasAudio) {
               return true;
            }
            return false;
         }

         if (itemId == 7) {
            if (this.hasSaveData && this.hasAudio) {
               return true;
            }
            return false;
         }

         if (itemId == 4) {
            return false;
         }

         if (itemId == 0) {
            if (this.hud.getTitle() != null) {
               return true;
            }
            return false;
         }

         if (itemId == 12) {
            return false;
         }

         if (itemId == 5) {
            return false;
         }

         if (itemId == 10) {
            return false;
         }
         break;
      case 1:
         if (itemId == 0) {
            return false;
         }

         if (itemId == 1) {
            return true;
         }

         if (itemId == 2) {
            return false;
         }

         if (itemId == 4) {
            // The language item in menu 1 shows only when more than one language exists.
            if (languageCount > 1) {
               return true;
            }
            return false;
         }

         if (itemId == 3) {
            return false;
         }
         break;
      case 5:
         if (itemId == 2) {
            return false;
         }

         if (itemId == 3) {
            return true;
         }

         if (itemId == 4) {
            return false;
         }

         if (itemId == 5) {
            return false;
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Menus 3 and 4 are built from the language table instead of the given count. Rows in menu 3
    * run action 28, which restarts, and rows in menu 4 run action 23, which reloads in place.
    */
   public final void initMenu(int menuId, Dialog2 menu, int type, int itemCount, int layout) {
      if (menuId != 3 && menuId != 4) {
         menu.init(type, itemCount, layout);
      } else {
         String[][] languages = Screen.getLanguages();
         menu.init(type, languages.length, layout);
         int action = menuId == 3 ? 28 : 23;

         // One item per language row: column 0 is the label, and column 1 is what selectLanguage
         // receives.
         for (int i = 0; i < languages.length; ++i) {
            menu.addItem(i, 0, languages[i][0], (Image[]) null, action);
         }
      }
   }

   /**
    * The text title is used only without a sprite. Once set, hasTitleSprite stays true even if a
    * later call passes no sprite.
    */
   public final void setMenuTitle(Dialog2 menu, String title, Sprite titleSprite, int align) {
      menu.setTitle(titleSprite == null ? title : null, (Image) null, align);
      menu.hasTitleSprite = menu.hasTitleSprite || titleSprite != null;
      menu.titleSprite = titleSprite;
   }

   public static void setMenuTitleImage(Dialog2 menu, String title, Image image, int align) {
      menu.setTitle(image == null ? title : null, image, align);
   }

   public final void setItemDelay(Dialog2 menu, int value, int index) {
      menu.itemFlags[index] = value;
   }

   /**
    * Hidden items are not added at all. Main-menu item 1 also gets six frame timings and the
    * fallback font.
    */
   public final void addTextItem(int menuId, Dialog2 menu, int itemId, int type, String text, Sprite sprite, Image[] images, int action) {
      if (this.isItemVisible(menuId, itemId)) {
         if (sprite != null) {
            menu.addSpriteItem(itemId, type, text, sprite, action);
         } else {
            menu.addItem(itemId, type, text, images, action);
         }

         if (menuId == 0) {
            boolean animated = false;
            if (itemId == 1) {
               animated = true;
            }

            if (animated) {
               int[] timings = new int[]{300, 300, 300, 300, 1000, 300};
               if (menu.itemTimings == null) {
                  // These arrays are created on first use with menu.count entries and indexed by
                  // item id, so the id must be below the count.
                  menu.itemTimings = new int[menu.count][];
               }

               menu.itemTimings[itemId] = timings;
               if (menu.fallbackFonts == null) {
                  menu.fallbackFonts = new Font2[menu.count];
               }

               menu.fallbackFonts[itemId] = this.dynamicFallbackFont;
            }
         }
      }
   }

   public final void addChoiceItem(int menuId, Dialog2 menu, int itemId, String text, Sprite sprite, Image[] images, String[] choices, Sprite valueSprite, Image[] valueImages, int action) {
      if (this.isItemVisible(menuId, itemId)) {
         // With a label or value sprite the images are dropped, and the item is made at least as
         // wide as the value sprite.
         if (sprite != null || valueSprite != null) {
            menu.addChoice(itemId, text, (Image[]) null, choices, (Image[]) null, action);
            menu.itemWidths[itemId] = Math.max(menu.itemWidths[itemId], valueSprite != null ? valueSprite.getWidth() : 0);
            menu.itemSprites[itemId] = sprite;
            menu.valueSprites[itemId] = valueSprite;
            return;
         }

         menu.addChoice(itemId, text, images, choices, valueImages, action);
      }
   }

   /**
    * A sprite replaces the label images; hidden items are skipped.
    */
   public final void addSpinnerItem(int menuId, Dialog2 menu, int itemId, String text, Sprite sprite, Image[] images, int minValue, int maxValue, int currentValue) {
      if (this.isItemVisible(menuId, itemId)) {
         if (sprite != null) {
            menu.addSpinner(itemId, text, (Image[]) null, minValue, maxValue, currentValue);
            menu.itemSprites[itemId] = sprite;
            return;
         }

         menu.addSpinner(itemId, text, images, minValue, maxValue, currentValue);
      }
   }

   /**
    * A sprite replaces the images of the first line.
    */
   public final void addTwoLineItem(Dialog2 menu, int itemId, int type, String text, String subText, Sprite sprite, Image[] images, int action, int style) {
      if (sprite != null) {
         menu.addTwoLine(itemId, type, text, subText, (Image[]) null, action, style);
         menu.itemSprites[itemId] = sprite;
         return;
      }

      menu.addTwoLine(itemId, type, text, subText, images, action, style);
   }

   public static void setMenuLayout(Dialog2 menu, int layout) {
      menu.setLayout(layout);
   }

   /**
    * Non-scrollable menus fill the whole screen from the origin. Scrollable ones are measured with
    * unbounded height, then centred in the area above the bottom reserve.
    */
   public final void layoutMenu(int menuId, Dialog2 menu) {
      int width = Screen.getWidth();
      int height = Screen.getHeight();
      int x = 0;
      int y = 0;
      if (isScrollable(menu)) {
         int screenWidth = Screen.getWidth();
         int availableHeight = Screen.getHeight() - Screen.getBottomReserve();
         menu.setSize(screenWidth, Integer.MAX_VALUE, true);
         int padding = 0;
         if (!menu.centered) {
            padding = Math.max(0, menu.paddingStart + menu.paddingEnd);
         }

         int widestItem = 0;

         for (int i = 0; i < menu.count; ++i) {
            widestItem = Math.max(widestItem, menu.itemBounds[(i << 2) + 2]);
         }

         int contentWidth = Math.max(padding, menu.preferredHeight - (menu.height - widestItem));
         if (menu.hasLabel) {
            contentWidth += 8;
         }

         width = contentWidth;
         height = menu.measureHeight(width, availableHeight);
         x = screenWidth - width >> 1;
         // For example, an available height of 300 and a measured height of 200 give y = (300 -
         // 200) >> 1 = 50.
         y = availableHeight - height >> 1;
      }

      menu.setBounds(x, y, width, height);
      // Menu 3 moves down 36 pixels when the engine shows a top bar.
      if (menuId == 3) {
         GameEngine.updateLayout();
         if (GameEngine.hasTopBar()) {
            menu.offsetY += 36;
         }
      }
   }

   /**
    * Menus 2, 3 and 8 cannot be left with back; all others can.
    */
   public static boolean allowsBack(int menuId) {
      switch (menuId) {
      case 2:
      case 3:
      case 8:
         return false;
      default:
         return true;
      }
   }

   public final void paintLoading(Graphics graphics, int percent) {
      // Once the map is ready and the bar sprite loaded, the bar is drawn over the map; otherwise
      // the generic progress bar is used.
      if (this.fgSprite != null && gameReady) {
         int width = Screen.getWidth();
         int height = Screen.getHeight();
         Screen.getCanvas();
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, width, height);
         GameEngine.drawMap(graphics, false);
         // For example, width 240 gives a 168-pixel bar at x = 36, and 50 percent fills 84 pixels
         // of it.
         int barWidth = width * 7 / 10;
         int barHeight = this.fgSprite.getHeight();
         int barX = width - barWidth >> 1;
         int barY = height - barHeight >> 1;
         int filledWidth = barWidth * percent / 100;
         this.fgSprite.setFrame(0);
         Assets.paintNineSlice(this.fgSprite, barX, barY, barWidth);
         this.fgSprite.setFrame(1);
         Assets.paintNineSlice(this.fgSprite, barX, barY, filledWidth);
         return;
      }

      DCmDollars.drawProgressBar(graphics, percent);
   }

   /**
    * Covers the screen with a translucent colour whose alpha is progress * 255 / 400, so 400 is
    * opaque and 200 gives 127, then sets the canvas colour back to opaque.
    */
   private static void paintFade(int color, int progress, int total) {
      int width = Screen.getWidth();
      int height = Screen.getHeight();
      Canvas canvas;
      (canvas = Screen.getCanvas()).setClip(0, 0, width, height);
      canvas.setArgbColor(progress * 255 / 400 << 24 | color & 0xffffff);
      int cellWidth;
      // Each cell is a quarter of the size plus the remainder. For example, width 250 gives 62 +
      // 250 % 62 = 64, so cells start at 0, 64, 128 and 192 and reach past the edge.
      int stepX = (cellWidth = width >> 2) + width % cellWidth;
      int cellHeight;
      int stepY = (cellHeight = height >> 2) + height % cellHeight;

      for (int y = 0; y < height; y += stepY) {
         for (int x = 0; x < width; x += stepX) {
            canvas.fillRect(x, y, stepX, stepY);
         }
      }

      canvas.setArgbColor(0xff000000 | color & 0xffffff);
   }

   /**
    * Flag bit 1 runs the fade backwards as 400 minus progress. The fade is black when the target
    * screen is 23 and white otherwise.
    */
   public final void paintFadeLayer(int flags, int source, int target, int progress, Graphics graphics) {
      boolean reverse = (flags & 1) != 0;
      boolean alternate = (flags & 2) != 0;
      int color = 16777215;
      if (alternate) {
         color = 16777215;
      }

      if (target == 23) {
         color = 0;
      }

      if (reverse) {
         paintFade(color, 400 - progress, 400);
         return;
      }

      paintFade(color, progress, 400);
   }

   /**
    * Flag bit 1 reverses the white fade; otherwise it runs forward whatever the direction.
    */
   public final void paintFadeIn(int flags, int direction, int progress) {
      if (((flags & 1) != 0 ? 1 : 0) != 0) {
         paintFade(16777215, 400 - progress, 400);
         return;
      }

      if (direction == -1) {
         paintFade(16777215, progress, 400);
         return;
      }

      paintFade(16777215, progress, 400);
   }
}
