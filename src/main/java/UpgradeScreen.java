/*
 * Runs a two-mode goal screen: a table of items, each with an optional prerequisite, a progress
 * threshold and a target count, is advanced by game events, shown one panel at a time, and
 * collected for a reward. readState may fill levels, flags and slots before init, which keeps any
 * arrays it finds, then activates maxed items and marks restored ones done; reset drops that data
 * so the next init starts fresh. Events reach tryUnlock through onEvent, unlockLateItems and the
 * two slot recorders, which raise levels and call activate when a target is met. refreshLists
 * sorts items into collectable, in-progress and waiting lists and joins them into activeQueue,
 * whose entry at cursor is what render draws and input acts on. Selecting a collectable item
 * switches to state 1, a confirm screen, and confirming pays the reward, marks the item done,
 * rebuilds the lists and returns to state 0.
 */
import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen {
   /**
    * Up to five distinct event types recorded by addQuickSlot, with -1 marking a free slot; saved
    * and restored by writeState and readState.
    */
   private static int[] quickSlots;
   /**
    * Three distinct event types recorded by addEquippedSlot, with -1 marking a free slot; saved
    * and restored after the quick slots.
    */
   private static int[] equippedSlots;
   private static boolean initialized = false;
   // Each row: id, prerequisite id (-1 if none), required progress, target count, then per-item parameters.
   private static int[][] itemTable = new int[][]{{2, -1, 1, 1, 0, 35000, 68, 69}, {28, 2, 1, 1, 0, 25000, 116, 117}, {18, 2, 1, 1, 3, 30000, 96, 97}, {19, 18, 1, 1, 10, 35000, 98, 99}, {20, 19, 1, 1, 16, 60000, 100, 101}, {23, -1, 1, 1, 12, 25000, 106, 107}, {24, 23, 1, 1, 16, 60000, 108, 109}, {7, -1, 1, 1, 0, 35000, 74, 75}, {25, 7, 1, 1, 30, 40000, 110, 111}, {8, -1, 1, 1, 0, 35000, 76, 77}, {21, 8, 1, 1, 12, 35000, 102, 103}, {29, 8, 1, 50, 0, 55000, 118, 119}, {10, -1, 1, 2, 0, 35000, 80, 81}, {11, -1, 13, 3, 0, 40000, 82, 83}, {12, -1, 24, 1, 0, 40000, 84, 85}, {13, -1, 6, 1, 0, 40000, 86, 87}, {16, -1, 23, 3, 0, 250000, 92, 93}, {17, -1, 3, 1, 0, 35000, 94, 95}, {26, -1, 18, 1, 90, 50000, 112, 113}, {5, -1, 1, 2, 0, 40000, 70, 71}, {6, 5, 1, 20, 0, 50000, 72, 73}, {30, -1, 4, 10, 0, 30000, 120, 121}, {31, 30, 4, 50, 0, 35000, 122, 123}, {32, 31, 4, 100, 0, 40000, 124, 125}, {33, 32, 4, 200, 0, 45000, 126, 127}, {34, -1, 20, 1, 0, 55000, 128, 129}, {37, -1, 10, 1, 1000000, 35000, 134, 135}, {35, -1, 10, 1, 10000000, 125000, 130, 131}, {38, -1, 1, 1, 1000000, 35000, 136, 137}, {39, 38, 1, 1, 5000000, 55000, 138, 139}, {40, 39, 1, 1, 10000000, 125000, 140, 141}, {36, -1, 17, 1, 6, 200000, 132, 133}, {100, -1, 1, 10, 0, 50000, 142, 143}};
   /**
    * 0 shows the item list and 1 shows the reward confirmation; update, render, applyKeyState and
    * handleKey each branch on it.
    */
   private static int state;
   /**
    * Maps an item id to its row in itemTable and to the same index in every per-item array;
    * rebuilt by each init.
    */
   private static int[] indexById;
   /**
    * Ids in display order, filled from the front by appendToQueue with -1 after the last one. Each
    * item lands in at most one list, so at most a third of this array is used and a -1 always
    * follows the last entry.
    */
   private static int[] activeQueue;
   /**
    * Rebuilt by refreshLists: ids of items that are maxed but not yet collected, held from the
    * front with -1 after the last.
    */
   private static int[] unlockedIds;
   /**
    * Ids of items in display state 1, filled by refreshLists in table order.
    */
   private static int[] pendingIds;
   /**
    * Ids of items in display state 2, filled by refreshLists in table order.
    */
   private static int[] waitingIds;
   /**
    * Index into activeQueue of the panel on screen; refreshLists pulls it back when the queue
    * shrinks.
    */
   private static int cursor;
   private static int listCount;
   /**
    * An item id, not a row index, chosen in state 0 and collected when state 1 is confirmed.
    */
   private static int selectedId;
   private static TextBlock[] items;
   /**
    * Number of counted events per row; an item is maxed once this reaches column 3 of its row.
    */
   private static int[] levels;
   /**
    * Set by markDone and saved and loaded with the levels.
    */
   private static boolean[] purchased;
   /**
    * True when all three lists are empty; the list screen then shows and feeds only the dialog.
    */
   private static boolean finished;
   /**
    * Opened by refreshLists when everything is finished; the null check there keeps a second
    * dialog from opening.
    */
   private static Dialog2 dialog;
   /**
    * Read by isCompleted; set by markDone once the reward is collected, and persisted.
    */
   private static boolean[] unlockedFlags;
   private static Sprite titleImage;
   private static Sprite listBar;
   private static Sprite backdrop;
   private static Sprite footer;
   /**
    * TextBlock.state is the item's display state: 1 means in progress, 2 means waiting for its
    * required progress, 3 means maxed and not yet marked done, and 4 means done. The frame index
    * in render is state - 1, so only 1 to 3 are ever painted as panels.
    */
   private static String message;
   private static String hint;
   private static String[] messageLines;
   private static Sampler pointer;
   private static int messageX;
   private static int messageY;
   private static int listX;
   private static int listY;
   private static int barX;
   private static int barY;
   /**
    * Incremented on each markDone call, including the calls init makes for restored items.
    */
   private static int completedCount = 0;
   private static String title;
   /**
    * Set by handleKey and consumed by update on its next tick, so select and confirm take effect
    * inside the update cycle.
    */
   private static boolean selectPressed = false;
   private static boolean confirmPressed = false;
   /**
    * Makes the next update call applyKeyState so the key hints match the current panel or state.
    */
   private static boolean needsRedraw = false;

   public static int getState() {
      return state;
   }

   public static void setState(int newState) {
      // Entering state 1 resets the bar and footer animations before update starts ticking them.
      if (newState == 1) {
         if (listBar != null) {
            listBar.setAnim(0, -1, false);
         }

         if (footer != null) {
            footer.setAnim(0, -1, false);
         }
      }

      state = newState;
      needsRedraw = true;
   }

   public static Dialog2 getDialog() {
      return dialog;
   }

   /**
    * Drops all progress, lookup and list arrays so the next init or readState builds them anew;
    * the loaded sprites are kept.
    */
   public static void reset() {
      state = 0;
      cursor = 0;
      quickSlots = null;
      equippedSlots = null;
      indexById = null;
      items = null;
      unlockedIds = null;
      pendingIds = null;
      waitingIds = null;
      activeQueue = null;
      levels = null;
      purchased = null;
      unlockedFlags = null;
      dialog = null;
      initialized = false;
   }

   public static void init() {
      // Panel metrics shared by every TextBlock come from one panel image and must be set before
      // the TextBlocks are built below.
      Dimensions dims = Assets.loadImage(196753).getDimensions(4);
      TextBlock.pad = dims.padding;
      TextBlock.top = Assets.loadImage(196753).getDimensions(3).top;
      TextBlock.bottom = Assets.loadImage(196753).getDimensions(2).bottom;
      TextBlock.panelWidth = 200;
      TextBlock.panelHeight = Assets.loadImage(196753).getHeight();
      TextBlock.levelText = Assets.getString(226);
      TextBlock.buyText = Assets.getString(287);
      TextBlock.headerText = Assets.getString(225);
      // Button widths are the label width plus 20 pixels of margin.
      TextBlock.priceWidth = DCmDollars.getBodyStyle().stringWidth(TextBlock.buyText) + 20;
      TextBlock.frames = new Sprite[3];

      // frames[k] is the panel image drawn for display state k + 1.
      for (int i = 0; i < 3; i++) {
         switch (i + 1) {
            case 1:
               TextBlock.frames[0] = Assets.loadImage(196753);
               break;
            case 2:
               TextBlock.frames[1] = Assets.loadImage(196682);
               break;
            default:
               TextBlock.frames[2] = Assets.loadImage(196829);
         }
      }

      TextBlock.iconSprite = Assets.loadImage(196832);
      TextBlock.buyBox = new Sprite();
      Assets.loadImage(196671).loadInto(TextBlock.buyBox);
      TextBlock.costText = Assets.getString(227);
      TextBlock.costWidth = DCmDollars.getBodyStyle().stringWidth(TextBlock.costText) + 20;
      TextBlock.costBox = new Sprite();
      Assets.loadImage(196679).loadInto(TextBlock.costBox);
      // Slots are filled with -1 only when absent, so values restored by readState survive init.
      if (quickSlots == null) {
         quickSlots = new int[5];

         for (int i = 0; i < 5; i++) {
            quickSlots[i] = -1;
         }
      }

      if (equippedSlots == null) {
         equippedSlots = new int[3];

         for (int i = 0; i < 3; i++) {
            equippedSlots[i] = -1;
         }
      }

      // Lookup and list arrays are rebuilt on every init; activeQueue is three times the table,
      // more than the one entry per item it can receive.
      indexById = new int[itemTable.length + 1];
      items = new TextBlock[itemTable.length];
      unlockedIds = new int[itemTable.length];
      pendingIds = new int[itemTable.length];
      waitingIds = new int[itemTable.length];
      activeQueue = new int[3 * itemTable.length];
      // Progress arrays are kept when present, which lets readState run before init.
      if (levels == null) {
         levels = new int[itemTable.length];
      }

      if (purchased == null) {
         purchased = new boolean[itemTable.length];
      }

      if (unlockedFlags == null) {
         unlockedFlags = new boolean[itemTable.length];
      }

      title = Assets.getString(224);

      for (int i = 0; i < itemTable.length; i++) {
         int id = itemTable[i][0];
         // Ids are not dense. Item 100 is larger than the table length, so indexById grows to id +
         // 1 before the write. Ids that have no row keep index 0; tryUnlock ignores them by
         // checking the row's id.
         int oldLength = indexById.length;
         if (id >= oldLength) {
            int[] grown = new int[id + 1];
            System.arraycopy(indexById, 0, grown, 0, oldLength);
            indexById = grown;
         }

         indexById[id] = i;
         items[i] = new TextBlock(
            itemTable[i][0], itemTable[i][6], itemTable[i][7], itemTable[i][5], itemTable[i][3], itemTable[i][2], itemTable[i][1]
         );
         // Rows with no prerequisite whose threshold is met start in progress; the rest keep the
         // state the TextBlock constructor gave them.
         if (itemTable[i][1] == -1 && itemTable[i][2] <= GameConfig.getProgress()) {
            TextBlock item = items[i];
            item.state = 1;
         }
      }

      for (int i = 0; i < itemTable.length; i++) {
         TextBlock item = items[i];
         // Every lookup by id goes through indexById from here on.
         int id = item.id;
         // Runs only after every TextBlock exists because activate writes other rows' states.
         // Activating before markDone in the same pass leaves restored, collected items in state
         // 4, since later activate calls only touch the activated id and rows not yet maxed.
         if (isMaxed(id)) {
            activate(id);
         }

         if (isCompleted(id)) {
            markDone(item);
         }
      }

      if (titleImage == null) {
         titleImage = Assets.loadImage(196837);
      }

      if (listBar == null) {
         listBar = Assets.loadImage(196677);
      }

      if (backdrop == null) {
         backdrop = Assets.loadImage(196778);
      }

      if (footer == null) {
         footer = Assets.loadImage(196759);
      }

      hint = Assets.getString(228);
      initialized = true;
   }

   public static void unlockLateItems(int amount) {
      // Checked from 38 to 40 because each is the prerequisite of the next. With amount 6000000,
      // 38 (column 4 is 1000000) maxes first, which makes 39 (5000000) available in the same call,
      // while 40 (10000000) is not reached; maxed items are ignored by tryUnlock.
      if (amount >= getPrice(38)) {
         tryUnlock(38);
      }

      if (amount >= getPrice(39)) {
         tryUnlock(39);
      }

      if (amount >= getPrice(40)) {
         tryUnlock(40);
      }
   }

   public static boolean isInitialized() {
      return initialized;
   }

   // Records a distinct event id; each new one counts toward item 9.
   private static void addQuickSlot(int id) {
      if (!isMaxed(9) && isAvailable(9)) {
         // found stays true only when the id already sits in a slot; running past five checks
         // clears it, and only then is the id stored and counted.
         boolean found = true;
         int slot = 0;

         while (true) {
            if (slot >= 5) {
               found = false;
               break;
            }

            if (quickSlots[slot] == id) {
               break;
            }

            slot++;
         }

         if (!found) {
            // A new id goes into the first -1 slot; when all five hold other ids it is not stored,
            // but tryUnlock(9) is still called.
            for (int i = 0; i < 5; i++) {
               if (quickSlots[i] == -1) {
                  quickSlots[i] = id;
                  break;
               }
            }

            tryUnlock(9);
         }
      }
   }

   // Records a distinct event id; item 36 counts once all three slots are filled.
   private static void addEquippedSlot(int id) {
      if (!isMaxed(36) && isAvailable(36)) {
         // found stays true only when the id is already recorded, so repeated event types never
         // count twice.
         boolean found = true;
         int slot = 0;

         while (true) {
            if (slot >= 3) {
               found = false;
               break;
            }

            if (equippedSlots[slot] == id) {
               break;
            }

            slot++;
         }

         if (!found) {
            for (int i = 0; i < 3; i++) {
               if (equippedSlots[i] == -1) {
                  equippedSlots[i] = id;
                  break;
               }
            }

            // tryUnlock(36) runs only once the third distinct id fills the last slot; the check
            // loop stops at the first -1. Example: types 34, 35, 34, 36 fill the slots on the
            // fourth event.
            boolean allFilled = true;
            int check = 0;

            while (true) {
               if (check >= 3) {
                  if (allFilled) {
                     tryUnlock(36);
                  }
                  break;
               }

               if (equippedSlots[check] == -1) {
                  allFilled = false;
                  break;
               }

               check++;
            }
         }
      }
   }

   /**
    * Returns true only on the call that reaches the target count. It does nothing when the id has
    * no table row, or the item is already maxed or its progress or prerequisite is not met, so an
    * extra event after completion is ignored.
    */
   public static final boolean tryUnlock(int id) {
      // The id check rejects ids without a row, which indexById leaves pointing at row 0.
      if (itemTable[indexById[id]][0] == id && !isMaxed(id) && isAvailable(id)) {
         int index = indexById[id];
         // Example: item 30 has target 10, so calls one to nine push progress 1 to 9 to its panel
         // and return false, and the tenth activates it and returns true without pushing progress.
         levels[index]++;
         if (isMaxed(id)) {
            activate(id);
            return true;
         } else {
            items[index].setProgress(levels[index]);
            return false;
         }
      } else {
         return false;
      }
   }

   private static boolean isMaxed(int id) {
      // Compares the level with column 3; items with target 1 max on their first counted event.
      int index = indexById[id];
      return levels[index] >= itemTable[index][3];
   }

   private static boolean isAvailable(int id) {
      int index = indexById[id];
      // Example: item 19 needs progress of at least 1 and item 18 maxed, and item 18 in turn needs
      // item 2 maxed, so a chain opens one step per maxed item.
      if (itemTable[index][1] == -1) {
         return itemTable[index][2] <= GameConfig.getProgress();
      } else {
         return itemTable[index][2] <= GameConfig.getProgress() && isMaxed(itemTable[index][1]);
      }
   }

   private static boolean isCompleted(int id) {
      int index = indexById[id];
      return unlockedFlags[index];
   }

   private static final void activate(int id) {
      int index = indexById[id];
      // This overwrites state 4 as well. refreshLists relies on isCompleted rather than state
      // to keep done items out of the unlocked list.
      items[index].state = 3;

      // Every row not yet maxed whose threshold is met is set in progress when it has no
      // prerequisite or depends on this id; this also lifts waiting no-prerequisite items to state
      // 1. Rows depending on other items and maxed rows keep their state.
      for (int i = 0; i < itemTable.length; i++) {
         if (!isMaxed(itemTable[i][0])) {
            if (itemTable[i][1] == -1) {
               if (itemTable[i][2] <= GameConfig.getProgress()) {
                  items[i].state = 1;
               }
            } else if (itemTable[i][2] <= GameConfig.getProgress() && itemTable[i][1] == id) {
               items[i].state = 1;
            }
         }
      }
   }

   public static final void promoteWaiting() {
      // The same promotion as activate's no-prerequisite branch, limited to items in state 2, so
      // prerequisite chains are left alone.
      for (int i = 0; i < itemTable.length; i++) {
         if (!isMaxed(itemTable[i][0])
            && itemTable[i][1] == -1
            && itemTable[i][2] <= GameConfig.getProgress()
            && items[i].state == 2) {
            items[i].state = 1;
         }
      }
   }

   private static void markDone(TextBlock item) {
      int id = item.id;
      // Both flags are set together, so isCompleted and the saved state agree once the reward is
      // paid.
      completedCount++;
      purchased[indexById[id]] = true;
      unlockedFlags[indexById[id]] = true;
      item.state = 4;
   }

   public static void refreshLists() {
      int count = itemTable.length;

      // The three bucket arrays share the table's length, so one loop clears them all.
      for (int i = 0; i < unlockedIds.length; i++) {
         unlockedIds[i] = -1;
         pendingIds[i] = -1;
         waitingIds[i] = -1;
      }

      for (int i = 0; i < activeQueue.length; i++) {
         activeQueue[i] = -1;
      }

      // Reactivation first puts every maxed item back in state 3 and re-promotes items whose
      // prerequisite is maxed, so the buckets below see current states.
      for (int i = 0; i < count; i++) {
         TextBlock item = items[i];
         int id = item.id;
         if (isMaxed(id)) {
            activate(id);
         }
      }

      int unlockedCount = 0;
      int pendingCount = 0;
      int waitingCount = 0;

      // Buckets keep table order; collected items, whether in state 3 or 4, go into no list.
      for (int i = 0; i < itemTable.length; i++) {
         TextBlock item = items[i];
         if (item.state == 3) {
            int id = items[i].id;
            if (!isCompleted(id)) {
               unlockedIds[unlockedCount] = items[i].id;
               unlockedCount++;
            }
         } else if (items[i].state == 1) {
            pendingIds[pendingCount] = items[i].id;
            // In-progress panels get their level pushed as progress so the bar is current when
            // shown.
            if (levels != null) {
               items[i].setProgress(levels[i]);
            }

            pendingCount++;
         } else if (items[i].state == 2) {
            waitingIds[waitingCount] = items[i].id;
            waitingCount++;
         }
      }

      // listCount only decides which lists are appended. When unlocked is empty but pending is
      // not, the 2 branch still skips nothing, because unlocked is empty anyway. When only waiting is
      // non-empty, it appends just that list.
      listCount = 3;
      if (unlockedCount == 0) {
         listCount--;
         if (pendingCount == 0) {
            listCount--;
            if (waitingCount == 0) {
               listCount--;
            }
         }
      }

      // With nothing left the screen switches to the finished dialog; GameEngine mode 3 is set
      // before the menu opens, as update does for item menus.
      if (unlockedCount == 0 && pendingCount == 0 && waitingCount == 0) {
         finished = true;
         if (dialog == null) {
            GameEngine.setMode(3);
            dialog = GameEngine.openMenu(null, TextStore.get(230), null, false, true);
         }
      } else {
         finished = false;
      }

      // The queue shows collectable items first, then those in progress, then waiting ones.
      if (listCount > 0) {
         if (listCount == 3) {
            appendToQueue(unlockedIds);
            appendToQueue(pendingIds);
            appendToQueue(waitingIds);
         } else if (listCount == 2) {
            appendToQueue(pendingIds);
            appendToQueue(waitingIds);
         } else if (listCount == 1) {
            appendToQueue(waitingIds);
         }
      }

      int queueLength = 0;

      // Counting stops at the first -1, the end marker.
      for (int i = 0; i < activeQueue.length && activeQueue[i] != -1; i++) {
         queueLength++;
      }

      // The last arrow index is queueLength - 1. If the queue shrank past the cursor, the cursor
      // moves to its last entry.
      if (cursor >= queueLength && queueLength > 0) {
         cursor = queueLength - 1;
      }

      // The arrows are centered on screen with the panel width, the cursor and the last index; an
      // empty queue passes -1 as that index.
      Assets.initArrows(Screen.getWidth() / 2, Screen.getHeight() / 2, TextBlock.panelWidth, cursor, queueLength - 1, false);
   }

   private static void appendToQueue(int[] ids) {
      // Stops at the first -1, since each list is filled from the front.
      for (int i = 0; i < ids.length; i++) {
         if (ids[i] == -1) {
            break;
         }

         TextBlock item = items[indexById[ids[i]]];

         // Each id goes into the first free queue slot, so successive calls append after earlier
         // lists.
         for (int j = 0; j < activeQueue.length; j++) {
            if (activeQueue[j] == -1) {
               activeQueue[j] = item.id;
               break;
            }
         }
      }
   }

   public static void resetDialog() {
      // Only the finished dialog is rewound; nothing happens while items remain.
      if (finished && dialog != null) {
         dialog.selected = 0;
         dialog.scroll = 0;
      }
   }

   public static void clearSelect() {
      selectPressed = false;
   }

   public static void requestRedraw() {
      needsRedraw = true;
   }

   public static void update(int delta) {
      // Key hints refresh before the state is handled, using the cursor and state left by the
      // previous input.
      if (needsRedraw) {
         applyKeyState();
         needsRedraw = false;
      }

      if (state == 0) {
         // In finished mode only the dialog advances; arrows and selection are skipped.
         if (finished) {
            dialog.getLinks(delta);
            return;
         }

         Assets.tickArrowTimers(delta);
         if (selectPressed) {
            selectPressed = false;
            int id = activeQueue[cursor];
            TextBlock item = items[indexById[id]];
            // In-progress items open a menu with their description text and waiting items one with
            // their page label; neither changes the screen state.
            if (item.state == 1 || item.state == 2) {
               GameEngine.setMode(3);
               if (item.state == 1) {
                  GameEngine.openMenu(item.text, Assets.getString(item.descTextId), null, false, false);
               } else {
                  GameEngine.openMenu(item.text, item.pageLabel, null, false, false);
               }

               GameEngine.requestScreenRefresh();
            } else if (item.state == 3) {
               // A collectable item builds the confirmation layout once here, so render only
               // paints it.
               selectedId = id;
               int reward = item.reward;
               int screenWidth = Screen.getWidth();
               int screenHeight = Screen.getHeight();
               // Content starts 20 pixels below one title line; the image sits at x 10 and the
               // hint starts 10 pixels right of it, wrapped to the smaller screen side minus 30
               // and the image width.
               int top = DCmDollars.getTitleStyle().getLineHeight() + 20;
               message = TextStore.get(311);
               messageX = 10;
               messageY = top;
               int barHeight = listBar.getHeight();
               int barWidth = listBar.getWidth();
               Font2 footerStyle = DCmDollars.getFooterStyle();
               int wrapWidth = Assets.getMinScreenSide() - 30 - titleImage.getWidth();
               messageLines = Dialog2.wrapText(hint, footerStyle, wrapWidth);
               listX = messageX + titleImage.getWidth() + 10;
               listY = top;
               int textHeight = messageLines.length * footerStyle.getLineHeight();
               int contentBottom;
               // Content height is the taller of image and text, plus 10, and the bar height is
               // added to give the total.
               if (titleImage.getHeight() > textHeight) {
                  contentBottom = top + titleImage.getHeight();
               } else {
                  contentBottom = top + textHeight;
               }

               contentBottom += 10;
               int totalHeight = contentBottom + barHeight;
               // The reward value goes into a Sampler fed from the shared digit source and
               // anchored on the bar's center.
               pointer = new Sampler(reward, 1);
               pointer.setSource(Assets.getSharedDigits());
               barY = listY + textHeight + 10;
               barX = screenWidth / 2 - barWidth / 2;
               pointer.setAnchor(3);
               pointer.originX = barX + barWidth / 2;
               pointer.originY = barY + barHeight / 2;
               // Center the whole layout vertically when it fits on screen.
               if (totalHeight < screenHeight) {
                  // Example: a screen 320 high and a total of 200 give an offset of 60, added to
                  // message, text and bar, and the Sampler's origin is recomputed from the moved
                  // bar.
                  int offset = (screenHeight - totalHeight) / 2;
                  messageY += offset;
                  listY += offset;
                  barY += offset;
                  pointer.originY = barY + barHeight / 2;
               }

               Assets.deactivateArrows();
               needsRedraw = true;
               setState(1);
            }
         }
      } else if (state == 1) {
         if (listBar != null) {
            listBar.tick(delta);
         }

         if (footer != null) {
            footer.tick(delta);
         }

         // Confirm pays the reward of selectedId's item, marks it done and rebuilds the lists,
         // which may open the finished dialog.
         if (confirmPressed) {
            confirmPressed = false;
            // selectedId holds an item id, so it is mapped through indexById.
            TextBlock item = items[indexById[selectedId]];
            Assets.payReward(item.reward);
            markDone(item);
            refreshLists();
            // The tooltip is hidden when no other maxed item is left to collect.
            if (!hasGoalToCollect()) {
               Assets.setTooltipShown(false);
            }

            message = null;
            messageLines = null;
            pointer = null;
            needsRedraw = true;
            // The arrows come back, the screen returns to state 0 and Input.reset clears pending
            // input.
            Assets.activateTopArrows();
            setState(0);
            Input.reset();
         }
      }
   }

   public static void render(Canvas canvas) {
      if (initialized) {
         boolean paused = GameEngine.isPaused();
         if (state == 0) {
            Graphics g = canvas.getGraphics();
            // The backdrop is centered horizontally and its bottom edge meets the screen bottom.
            backdrop.paint(g, Screen.getWidth() / 2, Screen.getHeight() - backdrop.getHeight() / 2);
            if (!paused) {
               // Anchor 17 has the value of Graphics.HCENTER | Graphics.TOP.
               DCmDollars.getTitleStyle().drawString(g, title, Screen.getWidth() / 2, 10, 17);
            }

            if (finished) {
               // The finished dialog is centered, framed and painted instead of any panel.
               int dialogX = (Screen.getWidth() - dialog.width) / 2;
               int dialogY = (Screen.getHeight() - dialog.height) / 2;
               GameEngine.drawFrame(g, dialogX, dialogY, dialog.width, dialog.height, dialog.width, dialog.height);
               dialog.paint(g, dialogX, dialogY);
               return;
            }

            int id = activeQueue[cursor];
            TextBlock item = items[indexById[id]];
            Graphics panelGraphics = canvas.getGraphics();
            int screenWidth = Screen.getWidth();
            int screenHeight = Screen.getHeight();
            int panelX = (screenWidth - TextBlock.panelWidth) / 2;
            int panelY = (screenHeight - TextBlock.panelHeight) / 2;
            Sprite frame = TextBlock.frames[item.state - 1];
            Assets.paintNineSlice(frame, panelX, panelY, TextBlock.panelWidth);
            int centerX = panelX + TextBlock.panelWidth / 2;
            int lineY = panelY + TextBlock.top;
            Font2 font = DCmDollars.getBodyStyle();

            // Wrapped name lines run down from the panel's top inset, one line height apart.
            for (int i = 0; i < item.lines.length; i++) {
               font.drawString(panelGraphics, item.lines[i], centerX, lineY, 17);
               lineY += font.getLineHeight();
            }

            // Header label and icon are centered as one block on the panel's middle; the icon's
            // center is one line plus half its height below the header top, and the item's
            // scroller is placed at that point.
            int headerBlockHeight = font.getLineHeight() + TextBlock.iconSprite.getHeight();
            int headerY = panelY + TextBlock.panelHeight / 2 - headerBlockHeight / 2;
            font.drawString(panelGraphics, TextBlock.headerText, centerX, headerY, 17);
            int iconY = headerY + (font.getLineHeight() + TextBlock.iconSprite.getHeight() / 2);
            TextBlock.iconSprite.paint(panelGraphics, centerX, iconY);
            item.scroller.setPosition(centerX, iconY);
            if (item.state == 1) {
               Sprite headerImage = Assets.getHeaderImage();
               Sprite headerBar = Assets.getHeaderBar();
               // The level label sits one line above the bar, which ends header-height above the
               // panel's bottom inset. Example: with pad 8 on the 200-wide panel the bar is 168
               // pixels wide and starts 16 pixels in, with its fill inset one pixel on each side.
               int levelY = panelY + TextBlock.bottom - Assets.getHeaderHeight() - font.getLineHeight();
               font.drawString(panelGraphics, TextBlock.levelText, centerX, levelY, 17);
               int barTop = levelY + font.getLineHeight();
               int barLeft = panelX + 2 * TextBlock.pad;
               int barLength = TextBlock.panelWidth - 4 * TextBlock.pad;
               Assets.paintNineSlice(headerImage, barLeft, barTop, barLength);
               // The bar is filled by the item's progress out of targetCount, both kept by
               // TextBlock.setProgress.
               Assets.paintNineSliceScaled(headerBar, barLeft + 1, barTop, barLength - 2, item.progress, item.targetCount);
               int progressY;
               // The progress label is centered against the bar's height and then lifted 8 pixels.
               if (font.getLineHeight() > headerImage.getHeight()) {
                  progressY = barTop + (font.getLineHeight() - headerImage.getHeight()) / 2;
               } else {
                  progressY = barTop + (headerImage.getHeight() - font.getLineHeight()) / 2;
               }

               progressY -= 8;
               font.drawString(panelGraphics, item.progressLabel, centerX, progressY, 17);
            }

            if (item.state == 2) {
               // Waiting items show the buy label in a box as wide as the label plus 20 and
               // bottom-aligned to the panel's bottom inset; onPointer repeats the same geometry
               // for the cost box.
               int boxWidth = TextBlock.priceWidth;
               int boxHeight = font.getLineHeight() > TextBlock.buyBox.getHeight()
                  ? font.getLineHeight()
                  : TextBlock.buyBox.getHeight();
               int boxX = panelX + TextBlock.panelWidth / 2 - boxWidth / 2;
               int boxY = panelY + TextBlock.bottom - boxHeight;
               Assets.paintNineSlice(TextBlock.buyBox, boxX, boxY, boxWidth);
               int textX = boxX + boxWidth / 2;
               int textY = boxY + (TextBlock.buyBox.getHeight() / 2 - font.getLineHeight() / 2);
               font.drawString(panelGraphics, TextBlock.buyText, textX, textY, 17);
            } else if (item.state == 3) {
               // Collectable items show the cost label in a box sized and placed the same way as
               // the buy box.
               int boxWidth = TextBlock.costWidth;
               int boxHeight = font.getLineHeight() > TextBlock.costBox.getHeight()
                  ? font.getLineHeight()
                  : TextBlock.costBox.getHeight();
               int boxX = panelX + TextBlock.panelWidth / 2 - boxWidth / 2;
               int boxY = panelY + TextBlock.bottom - boxHeight;
               Assets.paintNineSlice(TextBlock.costBox, boxX, boxY, boxWidth);
               int textX = boxX + boxWidth / 2;
               int textY;
               if (font.getLineHeight() > TextBlock.costBox.getHeight()) {
                  textY = boxY - (font.getLineHeight() - TextBlock.costBox.getHeight()) / 2;
               } else {
                  textY = boxY + (TextBlock.costBox.getHeight() - font.getLineHeight()) / 2;
               }

               font.drawString(panelGraphics, TextBlock.costText, textX, textY, 17);
            }

            // Arrows are painted last, over the panel.
            Assets.paintArrows(canvas);
         } else if (state == 1) {
            // State 1 paints the layout computed in update: title message, image, hint lines with
            // anchor 20 (Graphics.LEFT | Graphics.TOP), bar, then the Sampler.
            Graphics g = canvas.getGraphics();
            backdrop.paint(g, Screen.getWidth() / 2, Screen.getHeight() - backdrop.getHeight() / 2);
            if (footer != null) {
               footer.paint(g, Screen.getWidth() / 2, Screen.getHeight());
            }

            DCmDollars.getTitleStyle().drawString(canvas.getGraphics(), message, Screen.getWidth() / 2, 10, 17);
            titleImage.paint(g, messageX, messageY);
            Font2 font = DCmDollars.getFooterStyle();
            int x = listX;
            int y = listY;

            for (int i = 0; i < messageLines.length; i++) {
               font.drawString(g, messageLines[i], x, y, 20);
               y += font.getLineHeight();
            }

            listBar.paint(g, barX, barY);
            pointer.evaluate(-1, -1);
         }
      }
   }

   public static void applyKeyState() {
      // Hints are left alone while a menu is open; otherwise they are rebuilt from scratch.
      if (!GameEngine.hasMenu()) {
         Screen.clearKeyState();
         if (state == 0) {
            if (finished) {
               Screen.setKeyState(5, 3);
               return;
            }

            int id = activeQueue[cursor];
            TextBlock item = items[indexById[id]];
            // In-progress and waiting items advertise commands 5 and 48, collectable ones only 5,
            // and done items none; 48 is one of the commands handleKey treats as select.
            switch (item.state) {
               case 1:
               case 2:
                  Screen.setKeyState(5, 3);
                  Screen.setKeyState(48, 1);
                  return;
               case 3:
                  Screen.setKeyState(5, 3);
                  return;
               default:
                  return;
            }
         } else {
            if (state == 1) {
               Screen.setKeyState(5, 3);
               return;
            }
         }
      }
   }

   public static void handleKey(int command, int type, int keyCode) {
      if (state == 0) {
         if (finished) {
            dialog.handleKey(command, type);
            return;
         }

         // Type 3 commands 48 and 46 both request a select.
         if (type == 3) {
            if (command == 48 || command == 46) {
               selectPressed = true;
            }

            return;
         }

         if (type == 0) {
            // Key 53 (Canvas.KEY_NUM5) selects only when the last key was 48 or 46.
            if (keyCode == 53 && (Screen.getLastKey() == 48 || Screen.getLastKey() == 46)) {
               selectPressed = true;
               return;
            }

            // Keys 52 and 54 (KEY_NUM4 and KEY_NUM6) move back and forward, keeping the top arrows
            // in step; pressing at either end does nothing.
            if (keyCode == 52) {
               if (cursor > 0) {
                  Assets.decrementTopArrow();
                  cursor--;
                  needsRedraw = true;
                  return;
               }

               return;
            }

            if (keyCode == 54) {
               // The -1 after the last queue entry stops forward movement.
               if (activeQueue[cursor + 1] != -1) {
                  Assets.incrementTopArrow();
                  cursor++;
                  needsRedraw = true;
                  return;
               }

               return;
            }

            return;
         }
      } else if (state == 1 && type == 3 && command == 5) {
         confirmPressed = true;
         return;
      }
   }

   public static void onPointer(InputEvent event) {
      int x = event.currentX();
      int y = event.currentY();
      int eventType = event.getEventType();
      if (state == 0) {
         switch (eventType) {
            case 1000:
            case 1101:
            case 1302:
               // Event 1000 only hit-tests the arrows: arrow 1 acts as key 54, forward, and arrow
               // 2 as key 52, back; a miss ends handling without testing the panel.
               if (eventType == 1000) {
                  int arrow = Assets.hitTestArrow(x, y);
                  if (arrow != 0) {
                     if (arrow == 1) {
                        handleKey(0, 0, 54);
                     } else if (arrow == 2) {
                        handleKey(0, 0, 52);
                     }

                     event.consumed = true;
                     return;
                  }

                  break;
               }

               // For events 1101 and 1302 a tap inside the panel selects; on a collectable panel a
               // tap in the cost box sends command 46 and elsewhere 48, and handleKey treats both
               // as select.
               int id = activeQueue[cursor];
               TextBlock item = items[indexById[id]];
               int screenWidth = Screen.getWidth();
               int screenHeight = Screen.getHeight();
               int panelX = (screenWidth - TextBlock.panelWidth) / 2;
               int panelY = (screenHeight - TextBlock.panelHeight) / 2;
               int hit;
               if (panelX <= x
                  && x < panelX + TextBlock.panelWidth
                  && panelY <= y
                  && y < panelY + TextBlock.panelHeight) {
                  if (item.state == 3) {
                     Font2 font = DCmDollars.getBodyStyle();
                     int boxWidth = TextBlock.costWidth;
                     int boxHeight;
                     if (font.getLineHeight() > TextBlock.costBox.getHeight()) {
                        boxHeight = font.getLineHeight();
                     } else {
                        boxHeight = TextBlock.costBox.getHeight();
                     }

                     // Same box geometry as render's state-3 cost box.
                     if (Assets.containsPoint(
                        panelX + TextBlock.panelWidth / 2 - boxWidth / 2, panelY + TextBlock.bottom - boxHeight, boxWidth, boxHeight, x, y
                     )) {
                        hit = 2;
                     } else {
                        hit = 1;
                     }
                  } else {
                     hit = 1;
                  }
               } else {
                  hit = 0;
               }

               if (hit != 0) {
                  if (hit == 1) {
                     handleKey(48, 3, 0);
                  } else if (hit == 2) {
                     handleKey(46, 3, 0);
                  }

                  event.consumed = true;
                  return;
               }
               break;
            default:
               break;
         }
      }
   }

   public static void onEvent(Actor actor) {
      // The actor's getParent value is taken as the event type; each type counts toward one item,
      // some also feed the slot recorders. Types 34, 35 and 36 each count toward item 17 and fill
      // an equipped slot, so seeing all three also counts item 36.
      int type = actor.getParent();
      switch (type) {
         case 2:
            tryUnlock(7);
            return;
         case 3:
            tryUnlock(13);
            return;
         case 5:
            tryUnlock(14);
            return;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 14:
         case 16:
         default:
            return;
         case 13:
            tryUnlock(16);
            return;
         case 15:
            tryUnlock(15);
            return;
         case 17:
            tryUnlock(2);
            addQuickSlot(type);
            return;
         case 18:
            tryUnlock(8);
            addQuickSlot(type);
            return;
         case 19:
            // Types 19 to 26 only feed the quick slots.
            addQuickSlot(type);
            return;
         case 20:
            addQuickSlot(type);
            return;
         case 21:
            addQuickSlot(type);
            return;
         case 22:
            addQuickSlot(type);
            return;
         case 23:
            addQuickSlot(type);
            return;
         case 24:
            addQuickSlot(type);
            return;
         case 25:
            addQuickSlot(type);
            return;
         case 26:
            addQuickSlot(type);
            return;
         case 27:
         case 28:
         case 29:
         case 31:
         case 32:
            // Five different types share item 10, whose target is 2.
            tryUnlock(10);
            return;
         case 30:
            tryUnlock(11);
            return;
         case 33:
            tryUnlock(12);
            return;
         case 34:
            tryUnlock(17);
            addEquippedSlot(type);
            return;
         case 35:
            tryUnlock(17);
            addEquippedSlot(type);
            return;
         case 36:
            tryUnlock(17);
            addEquippedSlot(type);
      }
   }

   public static void refreshTexts() {
      title = Assets.getString(224);
      if (items != null) {
         for (int i = 0; i < items.length; i++) {
            TextBlock item = items[i];
            // The shared labels and widths are recomputed on each pass with the same result; the
            // panel widens to the cost label plus two pads when that label exceeds 200 pixels,
            // before names are rewrapped to the panel width minus two pads.
            TextBlock.costText = Assets.getString(227);
            TextBlock.costWidth = DCmDollars.getBodyStyle().stringWidth(TextBlock.costText) + 20;
            if (TextBlock.costWidth > 200) {
               TextBlock.panelWidth = TextBlock.costWidth + (TextBlock.pad << 1);
            }

            item.lines = null;
            item.lines = Dialog2.wrapText(Assets.getString(item.nameTextId), DCmDollars.getBodyStyle(), TextBlock.panelWidth - 2 * TextBlock.pad);
            item.text = Assets.getString(item.nameTextId);
            TextBlock.levelText = Assets.getString(226);
            TextBlock.buyText = Assets.getString(287);
            TextBlock.headerText = Assets.getString(225);
            TextBlock.priceWidth = DCmDollars.getBodyStyle().stringWidth(TextBlock.buyText) + 20;
            item.updatePageLabel();
         }
      }

      hint = Assets.getString(228);
   }

   public static DataBuffer writeState(DataBuffer out) {
      // Layout: item count, then level, purchased and unlocked flags per item, then five quick
      // slots and three equipped slots; readState reads the same order. The arrays must exist, so
      // init or readState has to run first.
      out.writeInt(levels.length);

      for (int i = 0; i < levels.length; i++) {
         out.writeInt(levels[i]);
         out.writeBoolean(purchased[i]);
         out.writeBoolean(unlockedFlags[i]);
      }

      for (int i = 0; i < 5; i++) {
         out.writeInt(quickSlots[i]);
      }

      for (int i = 0; i < 3; i++) {
         out.writeInt(equippedSlots[i]);
      }

      return out;
   }

   public static DataBuffer readState(DataBuffer in) {
      // The stored count drives how many rows are read back.
      int count = in.readInt();
      // Missing arrays are created so a load can come before init, which then keeps them.
      if (levels == null) {
         levels = new int[itemTable.length];
      }

      if (purchased == null) {
         purchased = new boolean[itemTable.length];
      }

      if (unlockedFlags == null) {
         unlockedFlags = new boolean[itemTable.length];
      }

      if (quickSlots == null) {
         quickSlots = new int[5];
      }

      if (equippedSlots == null) {
         equippedSlots = new int[3];
      }

      for (int i = 0; i < count; i++) {
         levels[i] = in.readInt();
         purchased[i] = in.readBoolean();
         unlockedFlags[i] = in.readBoolean();
      }

      // The slot reads overwrite every slot, so the missing -1 fill does not matter here.
      for (int i = 0; i < 5; i++) {
         quickSlots[i] = in.readInt();
      }

      for (int i = 0; i < 3; i++) {
         equippedSlots[i] = in.readInt();
      }

      return in;
   }

   public static int getPrice(int id) {
      // Returns column 4 of the item's row; unlockLateItems compares amounts against it.
      int index = indexById[id];
      return itemTable[index][4];
   }

   public static int getNameTextId(int id) {
      // Column 6, the same value passed second to each TextBlock constructor.
      int index = indexById[id];
      return itemTable[index][6];
   }

   // True while some maxed item has not been marked done yet.
   public static boolean hasGoalToCollect() {
      // update calls this after a collection to decide whether to hide the tooltip.
      for (int i = 0; i < itemTable.length; i++) {
         TextBlock item = items[i];
         int id = item.id;
         if (isMaxed(id) && !isCompleted(id)) {
            return true;
         }
      }

      return false;
   }
}
