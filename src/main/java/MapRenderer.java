/*
 * Draws the part of a tile map seen through a camera. Each cell is clipped to its own screen
 * rectangle and drawn by renderTile, which subclasses may override. Cells that belong to a region
 * are marked in a shared table, and when asked, render outlines those regions with
 * Cursor.drawCell.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MapRenderer
{
	private int tileWidth;
	private int tileHeight;
	
	/**
	 * Shared by all instances and allocated only once. Entry k flags region id k + 40 as seen in
	 * the last render.
	 */
	private static int[] visibleRegions;
	
	public MapRenderer(int height, int width)
	{
		if (visibleRegions == null)
		{
			visibleRegions = new int[24];
		}
		
		tileWidth = width;
		tileHeight = height;
		
		Screen.getWidth();
		Screen.getHeight();
	}
	
	public final void render(Canvas canvas, Camera camera, boolean drawCells) 
	{
		int width = Screen.getWidth();
		int height = Screen.getHeight();
		
		int x0, y0, x1, y1, x, y, mapx, mapy, sx0 = 0, sx1, sy0, sy1,
			a, b, clipX, clipY, clipW, clipH, w, h;
		float wx0, wx1, wy0, wy1;
		
		wx0 = camera.toWorldX(0);
		wy0 = camera.toWorldY(0);
		
		wx1 = Camera.toFloatX(width);
		wy1 = Camera.toFloatY(height);
		
		// Starts two tiles before the camera's top-left corner. x1 and y1 are counts, not end
		// indices. For example, tileWidth 32 with wx0 = 100 gives x0 = 1, and a screen width that
		// converts to 480 gives x1 = 19 columns.
		x0 = (int) (wx0 / tileWidth) - 2;
		y0 = (int) (wy0 / tileHeight) - 2;
		
		x1 = (int) (wx1 / tileWidth) + 4;
		y1 = (int) (wy1 / tileHeight) + 4;
		
		clipX = canvas.getClipX();
		clipY = canvas.getClipY();
		clipW = canvas.getClipWidth();
		clipH = canvas.getClipHeight();
		
		w = canvas.getScaleX();
		h = canvas.getScaleY();
		
		// Each scale below 1024 is raised by 15 for the tile pass and set back to w and h
		// afterwards.
		if (w < 1024) canvas.setSize(w + 15, canvas.getScaleY());
		if (h < 1024) canvas.setSize(canvas.getScaleX(), h + 15);
		
		sx1 = camera.toScreenX(x0 * tileWidth);
		
		wx0 = x0 * tileWidth;
		for (x = 0; x < visibleRegions.length; x++) 
		{
			visibleRegions[x] = 0;
		}
		
		
		for (x = 0; x < x1; x++) 
		{
			mapx = x0 + x;
			
			// Each column starts where the previous one ended, so neighbouring cells share edges.
			// Rows do the same below, starting over at y0 for each column.
			sx0 = sx1;
			wx0 += tileWidth;
			
			sx1 = camera.toScreenX(wx0);
			
			wy0 = y0 * tileHeight;
			sy1 = camera.toScreenY(wy0);
			for (y = 0; y < y1; y++) 
			{
				mapy = y0 + y;
				
				sy0 = sy1;
				wy0 += tileHeight;
				
				sy1 = camera.toScreenY(wy0);
				
				if (0 <= mapx && mapx < ItemIdTable.mapWidth && 0 <= mapy && mapy < ItemIdTable.mapHeight) 
				{
					
					canvas.setClip(sx0, sy0, sx1 - sx0, sy1 - sy0);
					
					a = LevelGrid.findTileIndex(mapx, mapy);
					
					if (a != -1) 
					{
						// Expects findTileIndex to return -1 or a value in 40..63, to fit the 24
						// entries.
						visibleRegions[a - 40] = 1;
					}
					
					renderTile(canvas, sx0, sy0, mapx, mapy, tileWidth, tileHeight);
				}
			}
		}
		
		canvas.setClip(clipX, clipY, clipW, clipH);
		canvas.setSize(w, h);
		
		if (drawCells) 
		{
			Graphics g = canvas.getGraphics();
			
			a = camera.getViewX() - Screen.getWidth() / 2;
			b = camera.getViewY() - Screen.getHeight() / 2;
			
			for (x = 0; x < visibleRegions.length; x++) 
			{
				// Every marked region is drawn with the true flag before any is drawn with false,
				// so the second pass lands on top.
				if (visibleRegions[x] == 1) 
				{
					Cursor.drawCell(g, 0, 0, width, height, a, b, tileWidth, tileHeight, x + 40, true);	
				}
			}
			
			for (x = 0; x < visibleRegions.length; x++) 
			{
				if (visibleRegions[x] == 1) 
				{
					Cursor.drawCell(g, 0, 0, width, height, a, b, tileWidth, tileHeight, x + 40, false);	
				}
			}
		}
	}
	
	
	protected void renderTile(Canvas g, int sx, int sy, int x, int y, int tileWidth, int tileHeight) 
	{
		
		boolean outside = false;
		
		// Off-map cells are filled at scale 1024, and the scale is set back afterwards.
		if (outside = (x < 0 || x >= ItemIdTable.mapWidth || y < 0 || y >= ItemIdTable.mapHeight)) 
		{
			int ow, oh;
			
			ow = g.getScaleX();
			oh = g.getScaleY();
			
			g.setSize(1024, 1024);
			g.setDrawMode(0);
			g.fillRect(sx, sy, tileWidth, tileHeight);
			g.setSize(ow, oh);
		}
		
		if (!outside) 
		{
			
			
			// The opcode 2 check comes before the opcode 1 check. A tile has only one opcode, so
			// at most one apply runs.
			if (LevelGrid.tileGrid != null && LevelGrid.tileGrid[x][y] != null && LevelGrid.tileGrid[x][y].getOpcode() == 2) 
			{
				LevelGrid.tileGrid[x][y].apply(sx, sy, x, y, false);
			}
			
			if (LevelGrid.tileGrid != null && LevelGrid.tileGrid[x][y] != null && LevelGrid.tileGrid[x][y].getOpcode() == 1) 
			{
				LevelGrid.tileGrid[x][y].apply(sx, sy, x, y, false);
			}
			
			Sprite mountainSprite = LevelGrid.mountainSprite;
			Sprite forestSprite = LevelGrid.forestSprite;
			Sprite bridgeSprite = LevelGrid.bridgeSprite;
			
			Graphics g1 = g.getGraphics();
			// tiles is indexed [y][x], while tileGrid is indexed [x][y]. The first overlay kind
			// that gives a frame other than -1 is the only one drawn.
			byte type = ItemIdTable.tiles[y][x];
			
			int mmap;
			if ((mmap = ItemIdTable.mountainFrame(type)) != -1) 
			{
				mountainSprite.setFrame(mmap);
				mountainSprite.draw(g1, sx, sy);
			} 
			
			else if ((mmap = ItemIdTable.forestFrame(type)) != -1) 
			{
				forestSprite.setFrame(mmap);
				forestSprite.draw(g1, sx, sy);
			} 
			
			else if ((mmap = ItemIdTable.waterFrame(type)) != -1) 
			{
				bridgeSprite.setFrame(mmap);
				bridgeSprite.draw(g1, sx, sy);
			}
			
		}
	}
}
