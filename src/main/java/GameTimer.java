/**
 * Time limit that GameMidlet advances by each raw frame delta while it runs; passing the limit
 * marks it expired, stops it and makes GameMidlet send command 5. Screen holds the single instance.
 */
public final class GameTimer {
    /** Whether the timer counts. */
    boolean running;
    /** Limit in ms; 0 means no limit. */
    int limit;
    /** Accumulated ms. */
    int elapsed;
    /** Set to 1 once elapsed has passed the limit. */
    int expired;
}
