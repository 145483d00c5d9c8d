// SpriteManager — on-screen sprite lifecycle (up to 3 slots).
//   Sprites are removed when finished.
public final class SpriteManager {

    private static final int[] resourceId = new int[] { 196759 };

    private static SpriteManager instance = null;


    private int count = 0;

    private Sprite[] sprites = new Sprite[3];
    private int[] positions = new int[3];

    private SpriteManager() {
    }

    public static SpriteManager getInstance() {
        if (instance == null) {
            instance = new SpriteManager();
        }
        return instance;
    }

    // Always uses the same sprite resource; intensity is not used
    public final void spawn(int intensity, int x, int y) {
        // The first free slot is taken. When all three slots are occupied, the spawn is silently
        // dropped.
        for (int i = 0; i < 3; i++) {
            if (sprites[i] == null) {
                ++count;
                int id = resourceId[0];
                Sprite sprite;
                if (id == -1) {
                    sprite = null;
                } else {
                    // Load the resource on a cache miss, then look it up again
                    sprite = ResourceCache.get(id);
                    if (sprite == null) {
                        ResourceCache.load(id, true);
                        sprite = ResourceCache.get(id);
                    }
                }
                sprites[i] = sprite;
                // This throws if the resource is still missing from the cache after loading.
                sprites[i].init(0, 1, false);
                // Pack (x, y) into a single position as x + y * screenWidth
                positions[i] = x + y * Screen.getWidth();
                return;
            }
        }
    }

    public final void draw() {
        if (count == 0) return;
        for (int i = 0; i < 3; i++) {
            if (sprites[i] != null) {
                // Unpack the position as (pos % screenWidth, pos / screenWidth)
                sprites[i].setPosition(
                    positions[i] % Screen.getWidth(),
                    positions[i] / Screen.getWidth());
            }
        }
    }

    // Updates the sprites, clearing each finished one and decrementing count
    public final int advance(int ms) {
        // Every path returns -1.
        if (count == 0) return -1;
        for (int i = 0; i < 3; i++) {
            if (sprites[i] != null) {
                sprites[i].update(ms);
                // A finished sprite frees its slot for the next spawn.
                if (sprites[i].isFinished()) {
                    sprites[i] = null;
                    --count;
                }
            }
        }
        return -1;
    }
}
