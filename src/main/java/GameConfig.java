/**
 * The player's profile: level and experience, coins and stars, and the view the city is seen
 * through. Coins pay for buildings, roads and plots; stars are the premium currency, worth
 * STAR_VALUE coins each. The profile is saved first in the "gamedata" record (write / read).
 */
public final class GameConfig {

    /** Coins one star is worth when stars are exchanged. */
    private static final int STAR_VALUE = 1000;
    private static final int START_MONEY = 5000;
    private static final int START_STARS = 5;
    private static final int MAX_LEVEL = 99;

    public static int stepCounter;

    private static int level;
    private static int experience;
    private static int money;
    private static int stars;
    private static int missing;
    private static boolean enabled;
    private static int startX;
    private static int startY;

    private static Camera view;
    private static Actor focus;

    /** Resets the profile to a new game. */
    public static void init() {
        level = 1;
        experience = 0;
        money = START_MONEY;
        stars = START_STARS;
        missing = 0;
        enabled = false;
        startX = ItemIdTable.startX;
        startY = ItemIdTable.startY;
        stepCounter = 0;
    }

    /**
     * Total experience needed to reach level n: 50 * n * (n - 1), so level 2 needs 100 and
     * level 3 needs 300.
     */
    private static int levelThreshold(int n) {
        // With the level capped at 99, the largest threshold used is 50 * 100 * 99 = 495000, well
        // inside an int.
        return 50 * n * (n - 1);
    }

    /**
     * The field order here must match read exactly.
     */
    public static DataBuffer write(DataBuffer out) {
        out.writeInt(level);
        out.writeInt(experience);
        out.writeInt(money);
        out.writeInt(stars);
        out.writeBoolean(enabled);
        // Without a view, the start position set by init or read is written back unchanged.
        if (view != null) {
            // The cast applies before the shift, which divides by 32 rounding down: 100 gives 3
            // and -1 gives -1.
            startX = (int) view.getX() >> 5;
            startY = (int) view.getY() >> 5;
        }
        out.writeInt(startX);
        out.writeInt(startY);
        return out;
    }

    public static DataBuffer read(DataBuffer in) {
        // A missing record leaves the profile as it is.
        if (in == null) {
            return null;
        }
        level = in.readInt();
        experience = in.readInt();
        money = in.readInt();
        stars = in.readInt();
        enabled = in.readBoolean();
        startX = in.readInt();
        startY = in.readInt();
        return in;
    }

    /** The profile is stored with the game by write; there is no separate record. */
    public static void save() {
    }

    // --- level and experience ---

    public static int getLevel() {
        return level;
    }

    public static int getProgress() {
        return level;
    }

    public static int getDifficulty() {
        return level;
    }

    /** A new level is told to the world as event 1002, which opens the level summary (state 27). */
    public static void addExperience(int amount) {
        experience += amount;
        int before = level;
        // Several levels can be gained at once: at level 1, reaching 300 experience leads to level
        // 3.
        while (level < MAX_LEVEL && experience >= levelThreshold(level + 1)) {
            level++;
        }
        // Only one event is sent, however many levels were gained.
        if (level != before && GameScreen.game != null) {
            GameScreen.game.addToSink(1002, null);
        }
        showCounters();
    }

    /** Experience earned by building: the build's bound-top value. */
    public static void addBuildExperience(int amount) {
        addExperience(amount);
    }

    public static int getSliderValue() {
        return experience;
    }

    public static int getSliderMin() {
        return levelThreshold(level);
    }

    public static int getSliderMax() {
        // At level 99 the maximum is the level-100 threshold, which no level ever takes.
        return levelThreshold(level + 1);
    }

    // --- coins ---

    public static int getMoney() {
        return money;
    }

    public static int getCredits() {
        return money;
    }

    public static int getReserve() {
        return money;
    }

    public static int getCoinBalance() {
        return money;
    }

    public static int getCoins() {
        return money;
    }

    /** The top bar, once built, shows the coins, stars and experience as they are now. */
    private static void showCounters() {
        if (Assets.getLevelBadge() != null) {
            Assets.refreshCounters();
        }
    }

    /** A claimed goal pays its reward in coins; Assets.payReward shows them. */
    public static void addReward(int reward) {
        // The counters are not refreshed here; the caller shows the reward.
        money += reward;
    }

    public static void addMoney(int amount) {
        money += amount;
        showCounters();
    }

    public static void addCredits(int amount) {
        money += amount;
        showCounters();
    }

    /** Coins paid out: a refund, a sale or stars exchanged. */
    public static void payOut(int amount) {
        money += amount;
        showCounters();
    }

    public static boolean canPlace(int cost) {
        return money >= cost;
    }

    /**
     * Pays cost in coins when the balance covers it; returns whether it was paid. A refused cost
     * leaves the coins still missing for getMissingCoins.
     */
    public static boolean tryPay(int cost) {
        // missing changes only on refusal: with 300 coins a cost of 500 leaves 200 missing, and a
        // later successful payment keeps that value.
        if (money < cost) {
            missing = cost - money;
            return false;
        }
        // A cost equal to the balance is paid and leaves zero coins.
        money -= cost;
        showCounters();
        return true;
    }

    public static boolean trySpend(int cost) {
        return tryPay(cost);
    }

    public static boolean trySpendCoins(int cost) {
        return tryPay(cost);
    }

    // --- stars ---

    public static int getStars() {
        return stars;
    }

    /** The level: the HUD badge beside the experience bar and the level summary show it. */
    public static int getDisplayLevel() {
        return level;
    }

    public static int getStarCount() {
        return stars;
    }

    public static int getUnitCount() {
        return stars;
    }

    public static int getUnitValue() {
        return STAR_VALUE;
    }

    public static int getUnitPrice() {
        return STAR_VALUE;
    }

    public static int getStarValue() {
        return STAR_VALUE;
    }

    /** Stars bought in the store. */
    public static void addStars(int amount) {
        stars += amount;
        showCounters();
    }

    /** Pays price in stars when there are enough. */
    public static boolean trySpendPrice(int price) {
        // Unlike tryPay, a refusal records no missing amount.
        if (stars < price) {
            return false;
        }
        stars -= price;
        showCounters();
        return true;
    }

    /** Pays qty stars for an exchange; the caller then pays out qty * getUnitValue() coins. */
    public static boolean tryExchangeStars(int qty) {
        return trySpendPrice(qty);
    }

    /** Coins still missing at the last refused payment, shown by the exchange menu (-103). */
    public static int getMissingCoins() {
        return missing;
    }

    public static String getLabelText() {
        return String.valueOf(level);
    }

    // --- first-time flag ---

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    // --- the view ---

    public static Camera getView() {
        if (view == null) {
            // The camera is created on first use; later calls return the same one.
            view = new Camera();
            view.setCenter(Screen.width(), Screen.height());
        }
        return view;
    }

    public static int getStartX() {
        return startX;
    }

    public static int getStartY() {
        return startY;
    }

    /** The invisible actor the view follows; dragging it scrolls the city. */
    static void setFocusActor(Actor actor) {
        focus = actor;
    }

    public static Actor getFocusActor() {
        return focus;
    }

    public static Actor getCurrentActor() {
        return focus;
    }

    /**
     * Following on moves the focus actor to where the view is, so the view does not jump.
     */
    public static void setFollow(boolean on) {
        Camera camera = getView();
        if (on && focus != null) {
            // The focus is moved before it becomes the target, so the view starts from where it
            // already is.
            focus.setPosition(camera.getX(), camera.getY());
            camera.setTarget(focus);
        } else {
            camera.setTarget(null);
        }
    }

    public static void handleEvent(InputEvent event) {
        // Once a handler has consumed the event, the focus actor does not see it.
        if (focus != null && !event.consumed) {
            focus.handleEvent(event);
        }
    }
}
