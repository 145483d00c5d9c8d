/**
 * Reusable tile coordinates from a fixed pool of 20; obtain refills it when empty, so older
 * instances may be handed out again.
 */
public final class TilePool {

	/**
	 * EMPTY always reports -1 for both coordinates, whatever is passed to its constructor.
	 */
	public static final TilePool EMPTY = new TilePool( -1, -1 ); // flags no next tile
	
	private int tileX, tileY; // xy coordinates of the target tile
	
	private static TilePool[] pool; // pool of reusable tiles
	private static int POOL_SIZE = 20;
	private static int currentPos = 0;
	
	static {
		pool = new TilePool[POOL_SIZE];
		fillPool(); // initialise our preexisting tile pool
	}
	
	public static TilePool obtain( int tileX, int tileY ) {
		
		if ( currentPos == 0 ) { // pool exhausted
			fillPool();			
		}
		
		TilePool nextTile;
		// Taken from the top of the stack; the pool is refilled first when empty, so the index
		// never goes below 0.
		nextTile = pool[--currentPos];
		nextTile.tileX = tileX; nextTile.tileY = tileY;
		return nextTile;
	}
	
	private static void fillPool() {
		while ( currentPos < POOL_SIZE ) {
			pool[currentPos] = new TilePool();
			currentPos++;
		}
	}

	private TilePool() { } // private explicit constructor method for static POOL
	
	private TilePool( int tileX, int tileY ) {
		this.tileX = -1; this.tileY = -1;
	}

	public final int getTileX() { return tileX; }
	public final int getTileY() { return tileY; }
	
	/**
	 * Returns this unless it is EMPTY; then next is returned, or EMPTY when next is null.
	 */
	public final TilePool orElse( TilePool next ) {
		
		if ( this == EMPTY ) {
			
			if ( next == null ) return EMPTY;
			else return next;
			
		} else { 
			return this;
		}
	}
	
}
