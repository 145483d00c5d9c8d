/**
 * Sells 24 permissions, ids 40 to 63, each with a sign actor at its id plus 24. setCurrentId must
 * run before handleTap, paint or onEvent because it builds the confirm dialog for the current
 * tier's coin and price costs. handleTap then charges one of the two, marks the permission's flag,
 * deactivates its sign and calls stopAction(133) on the signs that isUnlockable rejects. The
 * static flags are shared by all instances, while the tier counter, which indexes both cost
 * tables, is per instance and is persisted by save and load.
 */
public final class Permissions {

    private static final int[] tierCoins = new int[]{4000000, 6000000, 7000000, 9000000,
        30000000, 36000000, 42000000, 48000000,
        60000000, 72000000, 84000000, 96000000,
        180000000, 195000000, 210000000, 228000000,
        300000000, 360000000, 420000000, 480000000,
        540000000, 1600000000, 2000000000, 2100000000};
    
    /**
     * Both tables hold 24 entries, one per tier, and are read with tier as the index.
     */
    private static int[] tierPrices = new int[] {29, 39, 49, 69, 79, 99, 99, 99, 99, 99, 199, 199, 199, 199, 199, 199, 199, 199, 199, 199, 199, 599, 999, 5000};
    
    /**
     * One byte per permission, 1 when bought; static and created at most once across instances.
     */
    private static byte[] flags;

    private static int currentId;
    private int tier;

    private DialogScreen scene;

    private Sprite image;
    private static int imageId;

    private Game canvas;
    private Camera layer;

    private int cellW;
    private int cellH;

    private static int mode = 0;

    public Permissions(Game canvas) {
        this.canvas = canvas;

        layer = canvas.getCamera();

        cellW = 32;
        cellH = 32;

        tier = 0;

        if (flags == null) {
            flags = new byte[24];
        }

        if (image == null) {
            image = ResourceCache.load(196783, true);
            imageId = Assets.storeSliceData(image, false, false, 0);
        }
    }

    /**
     * Returns -1 when the dialog gave no tap and no key, 2 or 3 when the coins or the price could
     * not be spent, and 1 otherwise, including taps on other tiles. Tile 32, or the back key in
     * mode 1, spends coins; tile 31, or the back key in mode 0, spends the price.
     */
    public final int handleTap(int id) {
        TilePool drawer;
        int tileX;
        if ((drawer = scene.tick(id)) != null
                && ((tileX = drawer.getTileX()) != -1 || Assets.backPressed || Assets.actionPressed)) {
            if (tileX == 32 || (mode == 1 && Assets.backPressed)) {
                Assets.backPressed = false;
                if (!GameConfig.trySpendCoins(tierCoins[tier])) {
                    return 2;
                }
                completeTier();
            } else if (tileX == 31 || (mode == 0 && Assets.backPressed)) {
                Assets.backPressed = false;
                if (!GameConfig.trySpendPrice(tierPrices[tier])) {
                    return 3;
                }
                completeTier();
            }

            // actionPressed is cleared on every handled result, while backPressed is cleared only
            // in the branches that use it.
            Assets.actionPressed = false;
            return 1;
        }
        return -1;
    }
    
    private void completeTier() {
        tier++;

        // set flag
        flags[currentId - 40] = 1;
        
        removeSign(currentId);

        UpgradeScreen.tryUnlock(34);
    }

    private void removeSign(int permissionId) {
        int id = 0;
        Actor obj;
        if ((id = permissionId + 24) == -1) {
            return;
        }
        if ((obj = canvas.getSprite(id)) != null) {
            obj.setActive(false);
            obj.reset();
        } else {
            System.out.println("didn't find sign " + id);
        }
        hideLockedSigns();
    }

    public static void clearFlags() {
        if (flags == null)
        {
            return;
        }
        for (int f = 0; f < flags.length; f++) {
            flags[f] = 0;
        }
    }

    public final void paint(Canvas draw) {
        scene.render(draw);
    }

    public final void onEvent(InputEvent event) {
        scene.handleEvent(event);
    }

    /**
     * mode is static and chooses which purchase the back key triggers in handleTap.
     */
    public static void toggleMode(int cmd, int action) {
        if (cmd == 0 && (action == 52 || action == 54)) {
            mode = mode == 0 ? 1 : 0;
        }
    }

    /**
     * The dialog shows the costs for the tier at call time; a later completeTier does not rebuild
     * it.
     */
    public final void setCurrentId(int id) {
        currentId = id;
        
        scene = Assets.buildConfirmScreen(tierCoins[tier], tierPrices[tier]);
        
        Assets.centerWidget(scene);
    }

    public final DataBuffer save(DataBuffer buffer) {
        // load tests the same condition, so the tier width here must match it or every flag byte
        // after it is read misaligned. Input.init turns true when the settings record is
        // written and is kept in it, so later starts of the MIDlet read the same width.
        if (Input.forceRestart || Input.init)
        {
            buffer.writeInt(tier);
        } else {
            buffer.writeByte(tier);
        }
        int num = flags.length;
        for (int i = 0; i < num; i++) {
            buffer.writeByte(flags[i]);
        }
        return buffer;
    }

    public final DataBuffer load(DataBuffer buffer) {
        if (Input.forceRestart || Input.init)
        {
            tier = buffer.readInt();
        } else {
            tier = buffer.readByte();
        }
        int num = flags.length;
        for (int i = 0; i < num; i++) {
            flags[i] = buffer.readByte();

            // Flag i belongs to permission i + 40, whose sign is sprite i + 64; the sign is
            // removed only if that sprite exists.
            if (flags[i] == 1 && canvas.getSprite(i + 64) != null) {
                removeSign(i + 40);
            }
        }
        return buffer;
    }

    public static int toIndex(int id) {
        return id - 24;
    }

    /**
     * Example: a tier cost of 4000000 with 1500000 coins gives 2500000; any balance at or above
     * the cost gives 0.
     */
    public final int getCostRemaining() {
        int tierCost = tierCoins[tier];
        int coins = GameConfig.getCoinBalance();
        
        if (tierCost > coins) {
            return tierCost - coins;
        }
        
        return 0;
    }

    /**
     * Creates the flag array on demand, so this works before any instance exists; id must be 40 to
     * 63.
     */
    public static boolean isSet(int id) {
        if (flags == null)
        {
            flags = new byte[24];
        }
        return flags[id - 40] == 1;
    }

    /**
     * Returns false for ids 40 to 43 and for later ids whose earlier groups of four are all set;
     * returns true once an earlier group holds an unset flag, and for ids outside 40 to 63.
     * Example: id 49 with 40 to 43 set and 44 unset reaches the check at 48 with one unset flag
     * and returns true.
     */
    public static boolean isUnlockable(int id) {
        int tempNum = 0;
        int j = 0;
        int stepCtr = 0;
        while (j < 24) {
            int pid = j + 40;
            // checked in groups of 4
            if (stepCtr == 4) {
                stepCtr = 0;
                if (tempNum > 0) {
                    return true;
                }
            }
            if (id == pid) {
                return false;
            }
            if (!isSet(pid)) {
                tempNum++;
            }
            j++;
            stepCtr++;
        }
        return true;
    }
    
    /**
     * Runs after each sign removal and calls stopAction(133) on the sign of every permission that
     * isUnlockable rejects, skipping sprites that are not found.
     */
    private void hideLockedSigns() {
        int id;
        Actor sign;
        for (int i = 0; i < 24; i++) {
            int pid = i + 40;
            if (isUnlockable(pid)) {
                continue;
            }
            
            if ((id = pid + 24) != -1 && (sign = canvas.getSprite(id)) != null) {
                sign.stopAction(133);
            }
        }
    }
}
