/**
 * Bonuses that apply to the whole city.
 */
public final class Bonuses {

    /** Bonus in hundredths of a percent every business starts from before its neighbours add. */
    public static int getBaseBonus() {
        // Always 0. In hundredths of a percent, 100 would be 1%.
        return 0;
    }
}
