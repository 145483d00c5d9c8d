/*
 * Holds one frame of animation read from a DataBuffer: an offset, a list of boxes tagged with ids,
 * and a list of draw commands, each an int array whose first entry is its opcode. load decodes all
 * of these in one pass. When minor is set it reads most fields as bytes, and otherwise as shorts.
 * It turns image and sprite codes into handles through MathUtil, passing the flip flag along. draw
 * then replays the commands on the screen canvas at a given position and time. The remaining
 * methods read boxes and commands back or manage a frame buffer built on demand.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameGroup 
{
	private int offsetX;
	private int offsetY;
	
	/**
	 * Boxes read by load. When ids repeat, findBoxById returns the one stored last.
	 */
	private Dimensions[] boxes;
	/**
	 * Each entry has the opcode at [0]. The layout of the rest depends on the opcode, as written
	 * by load and read by draw.
	 */
	private int[][] commands;
	
	private ImageBuffer frameBuffer;
	private Model metrics;
	
	private static final Dimensions[] EMPTY_BOXES = new Dimensions[0];
	private static final ParticleEmitter[] EMPTY_GROUPS = new ParticleEmitter[0];
	private static final int[][] EMPTY_COMMANDS = new int[0][];
	/**
	 * Shared output array filled by MathUtil.resolveImage and read at once in load. Every
	 * FrameGroup uses this one array.
	 */
	private static int[] scratch = new int[2];
	
	/**
	 * Emitters made by opcode 10 commands. A command's dc[1] holds its index here.
	 */
	private ParticleEmitter[] groups;

	/**
	 * With minor set, the arrays start out empty. Otherwise they stay null until load fills them.
	 */
	public FrameGroup(boolean minor, Model model) 
	{
		if (minor) 
		{
			boxes = EMPTY_BOXES;
			groups = EMPTY_GROUPS;
			commands = EMPTY_COMMANDS;
		}
		
		metrics = model;
	}
	
	public final int getOffsetX() 
	{
		return offsetX;
	}

	public final int getOffsetY() 
	{
		return offsetY;
	}

	public final void load(DataBuffer buffer, boolean minor, boolean flip) 
	{
		if (minor) 
		{
			offsetX = buffer.readUnsignedByte();
			offsetY = buffer.readUnsignedByte();
		} 
		else 
		{
			offsetX = buffer.readShort();
			offsetY = buffer.readShort();
		}
		
		int id;
		// Box count is one unsigned byte, so a frame holds at most 255 boxes.
		int count = buffer.readUnsignedByte();
		
		if (count == 0) 
		{
			boxes = EMPTY_BOXES;
		} 
		else 
		{
			boxes = new Dimensions[count];
			
			for (int i = 0; i < count; i++) 
			{
				id = buffer.readUnsignedByte();
				
				short x, y;
				int w, h;

				if (minor) 
				{
					x = buffer.readByte();
					
					y = buffer.readByte();
					
					w = buffer.readUnsignedByte();
					
					h = buffer.readUnsignedByte();
				} 
				else 
				{
					x = buffer.readShort();
					
					y = buffer.readShort();
					
					w = buffer.readShort();
					
					h = buffer.readShort();
				}
				
				boxes[i] = new Dimensions(x, y, w, h, id);
			}
		}
		
		int[] dc;
		int op, q, r;
		
		// Command count is a short. Zero leaves the shared empty array in place.
		count = buffer.readShort();
		
		if (count == 0) 
		{
			commands = EMPTY_COMMANDS;
		} 
		else 
		{
			commands = new int[count][];
		}
		
		for (int i = 0; i < count; i++) 
		{
			dc = null;
			r = 0;
			
			op = buffer.readUnsignedByte();
			
			if (op == 1) 
			{
				// Image command: dc[1..2] is the position, dc[3] the image handle that draw passes
				// to getImage, and dc[4] the transform flags. resolveImage gets the low nibble of
				// the packed byte and the high nibble plus one.
				dc = new int[5];
				
				if (minor) 
				{
					dc[1] = buffer.readByte();
					dc[2] = buffer.readByte();
				} 
				else 
				{
					dc[1] = buffer.readShort();
					dc[2] = buffer.readShort();
				}
				
				int packed;
				int s = (packed = buffer.readUnsignedByte()) >> 4;
				int imageId = buffer.readInt();
				int transform = buffer.readUnsignedByte();
				
				MathUtil.resolveImage(imageId, transform, packed & 0xF, s + 1, flip, scratch);
				
				dc[3] = scratch[0];
				dc[4] = scratch[1];
			} 
			else if (op == 9) 
			{
				// Sprite command: dc[1..2] is the position and dc[4] the resolved sprite code. One
				// byte is read and dropped, and dc[3] stays 0.
				dc = new int[5];
				
				if (minor) 
				{
					dc[1] = buffer.readByte();
					dc[2] = buffer.readByte();
				} 
				else 
				{
					dc[1] = buffer.readShort();
					dc[2] = buffer.readShort();
				}
				
				buffer.readUnsignedByte();
				
				dc[4] = MathUtil.resolveCode(buffer.readInt(), flip);
			} 
			else if (op == 7) 
			{
				// Clip command: dc[1..4] is the rectangle x, y, width and height.
				dc = new int[5];
				
				if (minor) 
				{
					dc[1] = buffer.readByte();
					dc[2] = buffer.readByte();
					dc[3] = buffer.readUnsignedByte();
					dc[4] = buffer.readUnsignedByte();
				} 
				else 
				{
					dc[1] = buffer.readShort();
					dc[2] = buffer.readShort();
					dc[3] = buffer.readShort();
					dc[4] = buffer.readShort();
				}
			} 
			else if (op == 10)
			{
				int count1 = buffer.readShort();
				ParticleEmitter group;
				
				// dc[1] gets the emitter slot index below, dc[2] the frame count, and dc[3..] one
				// resolved sprite code per frame.
				dc = new int[3 + count1];
				dc[2] = count1;
				
				Sprite[] frames = new Sprite[count1];
				for (int i1 = 0; i1 < count1; i1++) 
				{
					int di = MathUtil.resolveCode(buffer.readInt(), flip);
					
					dc[3 + i1] = di;
					
					frames[i1] = MathUtil.getSprite(di);
				}
				
				if (minor) 
				{
					byte p1 = buffer.readByte();
					byte p2 = buffer.readByte();
					int p3 = buffer.readUnsignedByte();
					int p4 = buffer.readUnsignedByte();
				
					group = new ParticleEmitter(p1, p2, p3, p4);
				} 
				else 
				{
					short p1 = buffer.readShort();
					short p2 = buffer.readShort();
					short p3 = buffer.readShort();
					short p4 = buffer.readShort();
				
					group = new ParticleEmitter(p1, p2, p3, p4);
				}
				
				group.frames = frames;
				
				group.randomFrame = buffer.readByte() == 1;
				group.searchForward = buffer.readByte() == 1;
				group.randomAngle = buffer.readByte() == 1;
				group.looping = buffer.readByte() == 1;
				group.lifeFromFrame = buffer.readByte() == 1;
				
				// A short that is read and dropped.
				buffer.readShort();

				group.particleCount = buffer.readShort();
				
				group.particles = new Particle[group.particleCount];
			    // Particles are created before reset runs. The motion and lifetime fields below
			    // are read only after reset.
			    for (int i1 = group.particleCount; --i1 >= 0; ) group.particles[i1] = new Particle();
				
				group.reset();
				
				group.gravityX = buffer.readShort();
				group.gravityY = buffer.readShort();
				group.accelMin = buffer.readShort();
				group.accelMax = buffer.readShort();
				group.startAngle = buffer.readShort();
				group.endAngle = buffer.readShort();
				group.angleStep = buffer.readShort();
				group.speedMin = buffer.readShort();
				group.speedMax = buffer.readShort();
				group.speedMinLimit = buffer.readShort();
				group.speedMaxLimit = buffer.readShort();
				group.lifeMin = buffer.readInt();
				group.lifeMax = buffer.readInt();
				group.duration = buffer.readInt();
				group.emitInterval = buffer.readInt();
				
				// The array is sized on the first emitter to the number of commands left, this one
				// included, so every later emitter finds a free slot. For example, with 5 commands
				// and the first emitter at i = 2, it gets 3 slots.
				if (groups == null || groups == EMPTY_GROUPS) 
				{
					groups = new ParticleEmitter[count - i];
				}

				// store the emitter in the first free slot and remember its index
				for (int i1 = 0; i1 < groups.length; i1++) 
				{
					if (groups[i1] == null) 
					{
						groups[i1] = group;
						dc[1] = i1;
						break;
					}
				}
			} 
			else 
			{
				// Read for every remaining opcode into dc[1], which draw uses as the alpha.
				int k = buffer.readInt();
				
				// opcodes 8 and 6 carry a point count followed by a variable list of values
				q = 2;
				
				if (op == 8 || op == 6) 
				{
					r = 1;
					
					if (op == 8) q = 6;
				} 
				else 
				{
					// Fixed-size shapes keep four values at dc[2..5]. With minor set, these are a
					// signed x and y and an unsigned width and height.
					dc = new int[6];
					r = 0;
				}
				
				if (minor) 
				{
					if (r != 0) 
					{
						int points = buffer.readUnsignedByte();
						// Values per point are 2 for opcode 6 and 6 for opcode 8. For example,
						// opcode 8 with 3 points reads 18 values into an array of length 21, with
						// the point count at dc[2].
						q = points * q;
						dc = new int[3 + q];
						dc[2] = points;
						
						for (int i1 = 0; i1 < q; i1++) 
						{
							dc[3 + i1] = buffer.readByte();
						}
					} 
					else 
					{
						dc[2] = buffer.readByte();
						dc[3] = buffer.readByte();
						dc[4] = buffer.readUnsignedByte();
						dc[5] = buffer.readUnsignedByte();
					}
				} 
				else 
				{
					int start = 2;
					int total = 4;
					
					if (r != 0) 
					{
						int points = buffer.readUnsignedByte();
						total = points * q;
						dc = new int[3 + total];
						dc[2] = points;
						start = 3;
					}
					
					for (int i1 = 0; i1 < total; i1++)
					{
						dc[start + i1] = buffer.readShort();
					}
				}
				
				dc[1] = k;
			}
			
			dc[0] = op;
			
			commands[i] = dc;
		}
	}

	public final void draw(int x, int y, int time) 
	{
		Canvas canvas = Screen.getCanvas();

		// The translation is saved here and handed back to translate after all commands are drawn.
		int bx = canvas.getTranslateX();
		int by = canvas.getTranslateY();
		
		canvas.translate(x, y);
		
		int index;
		int[] dc;
		int length;
		
		// The clip saved before the first clip command. Each later clip command first resets to
		// it, so clip rectangles replace each other instead of narrowing.
		int clx0 = 0, cly0 = 0, clx1 = 0, cly1 = 0;
		boolean clr0 = false;
		
		for (index = 0, length = commands.length; index < length; index++) 
		{
			dc = commands[index];
			
			int op = dc[0];
			
			if (op == 1) 
			{
			  int o = dc[3];
			  ImageBuffer image = MathUtil.getImage(o);
			  
			  o = dc[4];
			  byte v = 0;
			  
			  // Only bits 1 and 2 of the stored flags are kept. For example, dc[4] = 3 gives v =
			  // 3, and dc[4] = 4 gives v = 0.
			  if ((o & 1) != 0) v = 1;
			  if ((o & 2) != 0) v |= 2;
			  
			  canvas.drawImage(image, dc[1], dc[2], v, Graphics.TOP | Graphics.LEFT);
			} 
			else if (op == 7) 
			{
				if (!clr0) 
				{
					clr0 = true;
					clx0 = canvas.getClipX();
					cly0 = canvas.getClipY();
					clx1 = canvas.getClipWidth();
					cly1 = canvas.getClipHeight();
				} 
				else 
				{
					canvas.setClip(clx0, cly0, clx1, cly1);
				}
				
				// The rectangle is offset by the draw position, x and y.
				canvas.intersectClip(dc[1] + x, dc[2] + y, dc[3], dc[4]);
			} 
			else if (op == 9) 
			{
				int sx = dc[1] + x;
				int sy = dc[2] + y;

				Sprite sprite = MathUtil.getSprite(dc[4]);
				Model model = sprite.getModel();
				
				// The sprite is advanced and placed only when its box overlaps the current clip,
				// after shifting by its origin. For example, sx = 10 with originX 5 and width 20
				// spans 5 to 25.
				if (sx - (model.getOriginX()) + (model.getWidth()) > canvas.getClipX() && sy - (model.getOriginY()) + (model.getHeight()) > canvas.getClipY() && sx - (model.getOriginX()) < canvas.getClipX() + canvas.getClipWidth() && sy - (model.getOriginY()) < canvas.getClipY() + canvas.getClipHeight())
				{
					sprite.setTime(time);
					sprite.setPosition(sx, sy);
				}
				
			} 
			else if (op == 10) 
			{
				ParticleEmitter group = groups[dc[1]];
				
				// A looping emitter is updated with the frame position and drawn at the origin.
				// Any other emitter is updated at the origin and drawn at x, y.
				if (group.looping) 
				{
					group.update(time, x, y);
					group.draw(0, 0);
				} 
				else 
				{
					group.update(time, 0, 0);
					group.draw(x, y);
				}
			} 
			else 
			{
				canvas.setAlpha(dc[1]);
				
				if (op == 2) 
				{
					canvas.fillRect(dc[2], dc[3], dc[4], dc[5]);
				} 
				else if (op == 6) 
				{
					// The polygon values start at dc[3], with the point count taken from dc[2].
					canvas.drawPolygon(dc, 3, dc[2]);
				} 
				else 
				{
					canvas.fillPolygon(dc, 3, dc[2]);
				}
			}
		}
		
		// Puts back the clip saved by the first clip command, if any ran.
		if (clr0) 
			canvas.setClip(clx0, cly0, clx1, cly1);
		
		canvas.translate(bx, by);
	}

	public final Dimensions[] getBoxes() 
	{
		return boxes;
	}

	public final int[][] getCommands() 
	{
		return commands;
	}

	/**
	 * Built lazily from metrics. invalidateFrameBuffer drops it, so the next call rebuilds it.
	 */
	public final ImageBuffer getFrameBuffer() 
	{
		if (frameBuffer == null) 
		{
			frameBuffer = new ImageBuffer(metrics.getMaxX(), metrics.getMaxY());
		}
		
		return frameBuffer;
	}

	/** Drops the frame buffer; it is built again when next asked for. */
	public final void dispose() 
	{
		invalidateFrameBuffer();
	}

	/**
	 * Scans from the last command for an opcode 9 sprite command.
	 */
	public final boolean hasEventCommand() 
	{
		int[][] commands;
		int length = (commands = this.commands).length;
		
		while (--length >= 0) 
		{
			if (commands[length][0] == 9) 
			{ 
				return true;
			}
		}
		
		return false;
	}

	public final void invalidateFrameBuffer() 
	{
		if (frameBuffer != null) 
		{
			frameBuffer = null;
		}
	}

	public final Dimensions findBoxById(int id) 
	{
		int length = boxes.length;
		
		while (--length >= 0)
		{
			if (boxes[length].id == id)
			{
				return boxes[length];
			}
		}
		
		return null;
	}

	/**
	 * Counts every image command, but stores only as many handles as fit. For example, with a
	 * buffer of length 2 and 3 image commands it fills 2 entries and returns 3, so a result above
	 * buffer.length means the list was cut short.
	 */
	public final int collectImages(ImageBuffer[] buffer) 
	{
		int length = buffer.length;		
		int index = 0;
		int sum = 0;
		int primitivesSize = commands.length;
		
		for (int i = 0; i < primitivesSize; i++) 
		{
			int[] dc = commands[i];
			
			if (dc[0] == 1) 
			{
				if (index < length) 
				{
					buffer[index] = MathUtil.getImage(dc[3]);
				}
				
				index++;
			}
		}
		
		return index;
	}
}
