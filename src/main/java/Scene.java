import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Data-driven screen and menu flow. The screens, their links and their menus are read from one
 * resource; everything a screen does is asked of the Input listener through its callbacks.
 *
 * Resource layout (big-endian, read with DataInputStream):
 * u8 preloadMask, u8 firstScreen, u8 screenCount, then per screen:
 * u8 id, u8 kind (0 drawn by the listener, 1 menu, 2 more-games pages), s8 next, s8 back,
 * s8 option (queryOption that must hold or the screen is skipped to next; -1 none),
 * u8 loadMask, u8 unloadMask (bit n = loading stage n), s8 enterAction, u8 fade, u16 duration,
 * u8 codeCount and codeCount x (s8 code, s8 target) for the other update results;
 * a menu screen goes on with u8 menuId, u8 type, u8 layout, u8 slots, s32 titleText,
 * u8 itemCount and per item: u8 kind (0 text, 1 choice, 2 spinner, 3 two lines), u8 itemId,
 * u8 itemType, s32 text, s8 action, s8 target (-1 stay, -2 back, -3 next), u8 delay, then
 * for a choice u8 n and n x s32 text, for a spinner 3 x s16 (min, max, value), for two lines
 * s32 subText and u8 style.
 */
public final class Scene {
   /**
    * fadeProgress runs between 0 and FADE; each update moves it by delta * blend percent / 100, at
    * least 1, so delta 50 at 100% takes 8 updates.
    */
   private static final int FADE = 400;
   /** Text of the menu soft key "Back", which Input also shows on the left after a sound change. */
   private static final int BACK = 65557;

   private Input listener;
   private int preloadMask;
   private int[] ids;
   private int[] kinds;
   private int[] nexts;
   private int[] backs;
   private int[] options;
   private int[] loadMasks;
   private int[] unloadMasks;
   private int[] enterActions;
   private boolean[] fades;
   private int[] durations;
   private int[][] codes;
   private int[][] menus;
   private int[][][] items;

   private int current = -1;
   private int target = -1;
   private Dialog2 menu;
   private int elapsed;
   private int loadedMask;
   private boolean rebuild;
   // Set by an interruption until the resume's -12: the resume's left soft key does nothing.
   private boolean interrupted;

   // Loading: the stages still to load, the stage being loaded, its phase and step total.
   private int loadQueue;
   private int loadStage = -1;
   private int loadPhase;
   private int loadTotal;
   private int loadCount;
   private int loadDone;
   private boolean preloading = true;

   // Fading: 1 while the old screen fades out, 2 while the new one fades in.
   private int fadeMode;
   private int fadeProgress;
   private int fadeHold;

   public Scene(int resId, Input listener) {
      this.listener = listener;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Screen.readBytes(resId)));
      int first = 0;
      try {
         this.preloadMask = in.readUnsignedByte();
         first = in.readUnsignedByte();
         int n = in.readUnsignedByte();
         this.ids = new int[n];
         this.kinds = new int[n];
         this.nexts = new int[n];
         this.backs = new int[n];
         this.options = new int[n];
         this.loadMasks = new int[n];
         this.unloadMasks = new int[n];
         this.enterActions = new int[n];
         this.fades = new boolean[n];
         this.durations = new int[n];
         this.codes = new int[n][];
         this.menus = new int[n][];
         this.items = new int[n][][];
         for (int i = 0; i < n; ++i) {
            this.ids[i] = in.readUnsignedByte();
            this.kinds[i] = in.readUnsignedByte();
            this.nexts[i] = in.readByte();
            this.backs[i] = in.readByte();
            this.options[i] = in.readByte();
            this.loadMasks[i] = in.readUnsignedByte();
            this.unloadMasks[i] = in.readUnsignedByte();
            this.enterActions[i] = in.readByte();
            this.fades[i] = in.readBoolean();
            this.durations[i] = in.readUnsignedShort();
            // Kept flat as code, target pairs; update steps through them by two.
            this.codes[i] = new int[in.readUnsignedByte() * 2];
            for (int j = 0; j < this.codes[i].length; ++j) {
               this.codes[i][j] = in.readByte();
            }

            if (this.kinds[i] == 1) {
               // {menuId, type, layout, slots, titleText}; buildMenu hands type, slots and layout
               // to initMenu in that order.
               this.menus[i] = new int[]{in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readInt()};
               this.items[i] = new int[in.readUnsignedByte()][];
               for (int j = 0; j < this.items[i].length; ++j) {
                  int kind = in.readUnsignedByte();
                  // Fixed positions: 0 kind, 1 itemId, 2 itemType, 3 text, 4 action, 5 target, 6
                  // delay; kind data starts at 7, which buildMenu and findItem rely on.
                  int[] head = new int[]{kind, in.readUnsignedByte(), in.readUnsignedByte(), in.readInt(), in.readByte(), in.readByte(), in.readUnsignedByte()};
                  int[] item = head;
                  if (kind == 1) {
                     int count = in.readUnsignedByte();
                     item = new int[head.length + count];
                     System.arraycopy(head, 0, item, 0, head.length);
                     for (int k = 0; k < count; ++k) {
                        item[head.length + k] = in.readInt();
                     }
                  } else if (kind == 2) {
                     item = new int[]{head[0], head[1], head[2], head[3], head[4], head[5], head[6], in.readShort(), in.readShort(), in.readShort()};
                  } else if (kind == 3) {
                     item = new int[]{head[0], head[1], head[2], head[3], head[4], head[5], head[6], in.readInt(), in.readUnsignedByte()};
                  }
                  this.items[i][j] = item;
               }
            }
         }
         in.close();
      } catch (IOException ex) {
      }

      // The first screen waits until the preload stages are in; getProgress reports them.
      this.target = this.resolve(first);
      // The resolved first screen must be in the table, or indexOf gives -1 here.
      this.startLoading(this.preloadMask | this.loadMasks[this.indexOf(this.target)]);
   }

   private int indexOf(int screen) {
      for (int i = 0; i < this.ids.length; ++i) {
         if (this.ids[i] == screen) {
            return i;
         }
      }
      return -1;
   }

   /** Skips screens whose option does not hold, following their next links. */
   private int resolve(int screen) {
      int i;
      // Stops at a negative id, an id not in the table, or a screen with no option or whose option
      // holds.
      while (screen >= 0 && (i = this.indexOf(screen)) >= 0 && this.options[i] >= 0 && !this.listener.queryOption(this.options[i])) {
         screen = this.nexts[i];
      }
      return screen;
   }

   private void startLoading(int mask) {
      // Stages already loaded are left out; only bits 0-7 are counted and loaded.
      this.loadQueue = mask & ~this.loadedMask;
      this.loadCount = 0;
      for (int s = 0; s < 8; ++s) {
         if ((this.loadQueue & 1 << s) != 0) {
            ++this.loadCount;
         }
      }
      this.loadDone = 0;
      this.loadStage = -1;
   }

   /** Runs one loading step; returns true while loading goes on. */
   private boolean loadNext() {
      if (this.loadStage >= 0 && this.loadPhase < this.loadTotal) {
         // One listener step per update; prepareStage gave the step count, and a count of 0
         // finishes the stage on the next call.
         this.listener.loadStep(this.loadStage, this.loadPhase++);
         return true;
      }

      if (this.loadStage >= 0) {
         // A stage counts as loaded only after its last step.
         this.loadedMask |= 1 << this.loadStage;
         this.loadQueue &= ~(1 << this.loadStage);
         ++this.loadDone;
         this.loadStage = -1;
      }

      // The lowest queued stage goes first.
      for (int s = 0; s < 8; ++s) {
         if ((this.loadQueue & 1 << s) != 0) {
            this.loadStage = s;
            this.loadPhase = 0;
            this.loadTotal = this.listener.prepareStage(s);
            return true;
         }
      }
      return false;
   }

   private int loadPercent() {
      if (this.loadCount == 0) {
         return 100;
      }
      int part = 0;
      if (this.loadStage >= 0 && this.loadTotal > 0) {
         part = this.loadPhase * 100 / this.loadTotal;
      }
      // Whole stages plus the current one's share: 1 of 3 done and 2 of 4 steps in gives (100 +
      // 50) / 3 = 50.
      return (this.loadDone * 100 + part) / this.loadCount;
   }

   private boolean isLoading() {
      return this.loadQueue != 0 || this.loadStage >= 0;
   }

   /** Starts the way to a screen: the fade out of the current one, then loading and entering. */
   private void go(int screen) {
      screen = this.resolve(screen);
      int i = this.indexOf(screen);
      // An unknown screen or a disabled menu leaves the current screen as it is.
      if (i < 0 || this.kinds[i] == 1 && !this.listener.isMenuEnabled(this.menus[i][0])) {
         return;
      }

      this.target = screen;
      // The very first entry has no screen to fade out.
      if (this.fades[i] && this.current >= 0) {
         this.fadeMode = 1;
         this.fadeProgress = 0;
         this.fadeHold = Input.getFadeHold(screen);
      } else {
         this.leave();
      }
   }

   private void leave() {
      if (this.current >= 0) {
         // The leaving screen hears command 1 here; the entered one hears 2 at the end of enter.
         this.listener.onMenuCommand(this.current, 1);
         Input.applyTransition(this.current, false);
      }
      this.startLoading(this.loadMasks[this.indexOf(this.target)]);
   }

   private void enter() {
      int i = this.indexOf(this.target);
      int from = this.current;
      for (int s = 0; s < 8; ++s) {
         // Only stages both marked for unloading and loaded, and before the current screen
         // changes.
         if ((this.unloadMasks[i] & this.loadedMask & 1 << s) != 0) {
            this.listener.unloadStep(s);
            this.loadedMask &= ~(1 << s);
         }
      }

      this.current = this.target;
      this.target = -1;
      this.elapsed = 0;
      this.menu = null;
      if (this.kinds[i] == 1) {
         // The game's soft keys belong to the screens the engine draws, not to a menu.
         Screen.clearSoftkeys();
         this.menu = this.buildMenu(i);
      } else if (this.kinds[i] == 2) {
         AdMenu.loadMenuData();
      }

      // The enter action runs before changeState and the transition.
      if (this.enterActions[i] >= 0) {
         this.listener.performAction(this.enterActions[i]);
      }

      this.listener.changeState(from, this.current, this.menu);
      Input.applyTransition(this.current, true);
      this.labelBack(i);
      this.listener.onMenuCommand(this.current, 2);
      if (this.fades[i] && from >= 0) {
         this.fadeMode = 2;
         // The fade in counts down from FADE to 0 while the new screen runs.
         this.fadeProgress = FADE;
      }
   }

   private Dialog2 buildMenu(int i) {
      int[] def = this.menus[i];
      int menuId = def[0];
      Dialog2 m = new Dialog2();
      this.listener.initMenu(menuId, m, def[1], def[3], def[2]);
      this.listener.configureMenu(menuId, m, 0);
      // A negative title text means no title.
      if (def[4] >= 0) {
         this.listener.setMenuTitle(m, this.listener.getItemText(menuId, def[4], -1), null, 1);
      }

      for (int j = 0; j < this.items[i].length; ++j) {
         int[] it = this.items[i][j];
         String text = this.listener.getItemText(menuId, it[3], it[1]);
         if (it[0] == 1) {
            String[] choices = new String[it.length - 7];
            for (int k = 0; k < choices.length; ++k) {
               choices[k] = Screen.getText(it[7 + k]);
            }
            this.listener.addChoiceItem(menuId, m, it[1], text, null, null, choices, null, null, it[4]);
         } else if (it[0] == 2) {
            this.listener.addSpinnerItem(menuId, m, it[1], text, null, null, it[7], it[8], it[9]);
         } else if (it[0] == 3) {
            this.listener.addTwoLineItem(m, it[1], it[2], text, Screen.getText(it[7]), null, null, it[4], it[8]);
         } else {
            this.listener.addTextItem(menuId, m, it[1], it[2], text, null, null, it[4]);
         }

         // A delay of 0 sets nothing.
         if (it[6] != 0) {
            this.listener.setItemDelay(m, it[6], it[1]);
         }
      }

      // configureMenu runs with 0 before the items, 1 after them and 2 after layout.
      this.listener.configureMenu(menuId, m, 1);
      this.listener.layoutMenu(menuId, m);
      this.listener.configureMenu(menuId, m, 2);
      return m;
   }

   private int[] findItem(int i, int itemId) {
      if (this.items[i] != null) {
         for (int j = 0; j < this.items[i].length; ++j) {
            if (this.items[i][j][1] == itemId) {
               return this.items[i][j];
            }
         }
      }
      return null;
   }

   private boolean hasBack(int i) {
      return this.backs[i] >= 0 && (this.kinds[i] != 1 || Input.allowsBack(this.menus[i][0]));
   }

   private void back(int i) {
      if (this.hasBack(i)) {
         this.go(this.backs[i]);
      }
   }

   /** A menu or the more-games pages show their back as "Back" on the right. */
   private void labelBack(int i) {
      if (this.kinds[i] != 0 && this.hasBack(i)) {
         Screen.setSoftkey(BACK, -1);
      }
   }

   public final void update(int delta) {
      // Once the midlet is closing nothing else runs but the exit request.
      if (GameMidlet.instance.closing) {
         GameMidlet.instance.requestExit();
         return;
      }

      if (this.fadeMode == 1) {
         if (this.fadeProgress < FADE) {
            // The max keeps a fade moving when delta * percent is below 100, as with delta 16 at
            // 5%.
            this.fadeProgress = Math.min(FADE, this.fadeProgress + Math.max(1, delta * Input.getBlendPercent(this.target) / 100));
            // While fading out, the screen's own update does not run.
            return;
         }
         // Held at full fade for fadeHold, counted down by delta, before leaving.
         if (this.fadeHold > 0) {
            this.fadeHold -= delta;
            return;
         }
         this.fadeMode = 0;
         this.leave();
         return;
      }

      if (this.target >= 0) {
         if (this.loadNext()) {
            return;
         }
         // From here on getProgress reports -1.
         this.preloading = false;
         this.enter();
         this.listener.freezeNextUpdate();
         return;
      }

      // The fade in does not return, so the screen updates under it.
      if (this.fadeMode == 2) {
         this.fadeProgress = Math.max(0, this.fadeProgress - Math.max(1, delta * Input.getBlendPercent(this.current) / 100));
         if (this.fadeProgress == 0) {
            this.fadeMode = 0;
         }
      }

      int i = this.indexOf(this.current);
      if (this.rebuild) {
         this.rebuild = false;
         if (this.menu != null) {
            // The selected row index is kept across the rebuild.
            int selected = this.menu.selected;
            this.menu = this.buildMenu(i);
            this.menu.setSelection(selected);
            this.listener.changeState(this.current, this.current, this.menu);
            this.labelBack(i);
         }
      }

      // -2 goes next and -3 back; any other code is looked up in the screen's pairs, and one not
      // listed falls through to the menu and timer.
      int code = this.listener.update(this.current, delta);
      if (code == -2) {
         this.go(this.nexts[i]);
         return;
      }
      if (code == -3) {
         this.back(i);
         return;
      }
      for (int j = 0; j < this.codes[i].length; j += 2) {
         if (this.codes[i][j] == code) {
            this.go(this.codes[i][j + 1]);
            return;
         }
      }

      if (this.menu != null) {
         int[] link = this.menu.getLinks(delta);
         if (link != null) {
            this.activate(i, link);
            return;
         }
      }

      this.elapsed += delta;
      // A duration of 0 never times out; elapsed restarts at 0 on each enter.
      if (this.durations[i] > 0 && this.elapsed >= this.durations[i]) {
         this.go(this.nexts[i]);
      }
   }

   /** A menu item was chosen: link[0] is its id and link[1] its action; a negative id is back. */
   private void activate(int i, int[] link) {
      if (link[0] < 0) {
         this.back(i);
         return;
      }

      if (link[1] >= 0) {
         this.listener.performAction(link[1]);
      }

      int[] item = this.findItem(i, link[0]);
      // An item not in the table goes next; target -1 and any negative below -3 stay.
      int to = item == null ? -3 : item[5];
      if (to == -2) {
         this.back(i);
      } else if (to == -3) {
         this.go(this.nexts[i]);
      } else if (to >= 0) {
         this.go(to);
      }
   }

   public final int getProgress() {
      if (this.preloading) {
         return this.loadPercent();
      }
      return -1;
   }

   public final void render(Graphics g) {
      // Loading is drawn until the first screen, and while a target loads outside a fade; during
      // the fade out the old screen is still drawn.
      if (this.current < 0 || this.target >= 0 && this.fadeMode == 0 && this.isLoading()) {
         this.listener.paintLoading(g, this.loadPercent());
         return;
      }

      if (this.menu != null) {
         this.listener.paintWithMenu(this.current, g, this.menu);
      } else {
         this.listener.paintScreen(this.current, g);
      }

      if (this.fadeMode == 1) {
         this.listener.paintFadeLayer(0, this.current, this.target, this.fadeProgress, g);
      } else if (this.fadeMode == 2) {
         this.listener.paintFadeIn(0, 1, this.fadeProgress);
      }
   }

   public final void paint(Graphics g) {
      this.render(g);
   }

   /** A key event (keyCode, type); type 0 is a press and 3 a soft key. -12 is a resume. */
   public final void onKey(int keyCode, int type) {
      // A resume gets through even while loading or fading, and clears interrupted.
      if (keyCode == -12) {
         this.interrupted = false;
         this.listener.resumeScreen();
         return;
      }
      // Keys are dropped while there is no screen, a target is pending or a fade runs.
      if (this.current < 0 || this.target >= 0 || this.fadeMode != 0) {
         return;
      }
      // After Input clears keys, the next press or soft key goes through and ends that; other
      // types are dropped until then.
      if (Input.keysCleared) {
         if (type != 0 && type != 3) {
            return;
         }
         Input.keysCleared = false;
      }
      if (this.menu != null) {
         this.menu.handleKey(keyCode, type);
      }
      // The listener gets the key too, after the menu.
      this.listener.onKeyEvent(this.current, keyCode, type);
   }

   /** A pointer event (x, y, type); type 0 is a press, 1 a release and 2 a drag. */
   public final void onPointer(int x, int y, int type) {
      if (this.current < 0 || this.target >= 0 || this.fadeMode != 0) {
         return;
      }
      if (this.menu != null) {
         this.menu.handlePointer(x, y, type);
      }
      this.listener.onPointerEvent(this.current, x, y, type);
   }

   /** The left soft key (command 1, also sent on a resume) with no game key on it. */
   public final void onLeftSoft() {
      this.softkey(0);
   }

   /** The right soft key (command 5) with no game key on it. */
   public final void onRightSoft() {
      this.softkey(1);
   }

   /**
    * A soft key does what the menu label on its side (0 left, 1 right) says: "Back" on a menu or
    * the more-games pages leads back; on a drawn screen the left label reaches the screen as a
    * soft-key event and the right one, "Menu", leads back or, where there is no back, pauses.
    */
   private void softkey(int side) {
      if (this.current < 0 || this.target >= 0 || this.fadeMode != 0 || this.interrupted) {
         return;
      }
      int i = this.indexOf(this.current);
      if (this.kinds[i] != 0) {
         if (Screen.getKeyAction(BACK) == side) {
            this.back(i);
         }
      } else if (Input.currentSoftkey != -1 && Screen.getKeyAction(Input.currentSoftkey) == side) {
         if (side == 0) {
            // Sent through onKey as a soft-key event, so it meets the same checks as any key.
            this.onKey(Input.currentSoftkey, 3);
         } else if (this.backs[i] >= 0) {
            this.back(i);
         } else {
            this.listener.requestPause();
         }
      }
   }

   /** The game was interrupted (command 4, from Screen): the listener pauses it. */
   public final void onInterrupt() {
      // Soft keys stay ignored until the resume's -12 clears this.
      this.interrupted = true;
      this.listener.requestPause();
   }

   /** Texts changed language: the shown menu is built again on the next update. */
   public final void reset() {
      this.rebuild = true;
   }

}
