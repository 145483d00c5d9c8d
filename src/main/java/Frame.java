/** Used to indicate which frame to draw. */
public final class Frame {
	/** Flag bits that select the sprite frame drawn by {@link #apply}. */
	private int flags;
	/** The opcode; neighbours with opcode 1 are taken into account by {@link #apply}. */
	private byte opcode;
	/** The frame index. */
	private int index;
	/** The animation sprite. */
	private Sprite owner;
	/** Bit values laid out as a 3x3 grid, the center being 0. */
	public static final short[][] OFFSETS = { 
		{ 16, 8, 4 },
		{ 32, 000, 2 }, 
		{ 64, 128, 1 },
	};
	/** The reusable <code>Frame</code> pool. */
	private static Frame[] pool;
	/** Current <code>Frame</code> pool size. */
	private static int poolSize = 0;

	public final byte getOpcode() {
		return opcode;
	}

	public final void setOpcode(final byte val) {
		opcode = val;
	}
       
	/**
	 * Creates a frame instance.
	 * @param sprite The animation sprite to draw.
	 */
	private Frame(final Sprite sprite) {
		reset(sprite);
	}

	/**
	 * Index -1 means no frame index has been set; the opcode is kept across reset.
	 */
	public final void reset(final Sprite sprite) {
		// reset fields
		flags = 0;
		index = -1;
		owner = sprite;
	}

	/**
	 * Gets the frame index.
	 * @return The frame index.
	 */
	public final int getIndex() {
		return index;
	}

	/**
	 * Sets the frame index.
	 * 
	 * @param val The new frame index.
	 */
	public final void setIndex(final int val) {
		index = val;
	}

	/**
	 * Adds flags to this frame.
	 * 
	 * @param type The flags to add.
	 */
	public final void addFlags(final int type) {
		flags |= type;
	}

	/**
	 * Removes flags from this frame.
	 * 
	 * @param type The flags to remove.
	 */
	public final void removeFlags(final int type) {
		flags &= ~type;
	}

	/**
	 * Selects the sprite frame for the current flags and draws the sprite at the given position. Some flag values
	 * also look at the neighbouring cells of (destX, destY) in the layer chosen by <code>cart</code>.
	 */
	public final void apply(final int x, final int y, final int destX, final int destY, final boolean cart) {
		
		// get the flags
		final int features = flags;
		
		// get the animation sprite
		final Sprite sprite = owner;
		
		// Each flag combination maps to one sprite frame; values with no case keep whatever frame
		// the sprite already had.
		switch (features) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 16:
		case 17:
		case 20:
		case 21:
		case 64:
		case 65:
		case 68:
		case 69:
		case 80:
		case 81:
		case 84:
		case 85:
			sprite.setFrame(16);
			break;
		case 2:
		case 3:
		case 6:
		case 7:
		case 18:
		case 19:
		case 22:
		case 23:
		case 66:
		case 67:
		case 70:
		case 71:
		case 82:
		case 83:
		case 86:
		case 87:
			sprite.setFrame(15);
             break;
		case 8:
		case 9:
		case 12:
		case 13:
		case 24:
		case 25:
		case 28:
		case 29:
		case 72:
		case 73:
		case 76:
		case 77:
		case 88:
		case 89:
		case 92:
		case 93:
			sprite.setFrame(13);
			break;
		case 10:
		case 11:
		case 26:
		case 27:
		case 74:
		case 75:
		case 90:
		case 91:
			sprite.setFrame(23);
            break;
		case 14:
		case 15:
		case 30:
		case 31:
		case 78:
		case 79:
		case 94:
		case 95:
			sprite.setFrame(3);
			break;
		case 32:
		case 33:
		case 36:
		case 37:
		case 48:
		case 49:
		case 52:
		case 53:
		case 96:
		case 97:
		case 100:
		case 101:
		case 112:
		case 113:
		case 116:
		case 117:
			sprite.setFrame(14);
            break;
		case 34:
			sprite.setFrame(10);
            break;
		// These cases look at the cell above in the layer picked by cart; destY must be at least 1
		// or the array read fails.
		case 35:
		case 38:
			{
				// depends on the neighbour at destY - 1
				final Frame topFrame = cart ? LevelGrid.roadGrid[destX][destY - 1]
						: LevelGrid.tileGrid[destX][destY - 1];
				if (topFrame != null && topFrame.opcode == 1) {
					final int top = topFrame.flags;
					
					if (top == 42 || top == 162 || top == 167 || top == 47 || top == 46 || top == 163) {
						sprite.setFrame(48);
					} else {
						sprite.setFrame(10);
					}
				} else {
					sprite.setFrame(10);
				}
				break;
			}
		case 39:
		case 55:
		case 103:
		case 114:
		case 115:
		case 118:
		case 119:
			sprite.setFrame(48);
			break;
		case 40:
		case 41:
		case 44:
		case 45:
		case 104:
		case 105:
		case 108:
		case 109:
			sprite.setFrame(21);
			break;
		case 42:
		case 43:
		case 106:
		case 107:
			sprite.setFrame(18);
			break;
		case 46:
		case 47:
		case 110:
		case 111:
			sprite.setFrame(34);
			break;
		case 50:
		case 98:
			{
				// depends on the neighbour at destY + 1
				final Frame bottomFrame = cart ? LevelGrid.roadGrid[destX][destY + 1]
						: LevelGrid.tileGrid[destX][destY + 1];
				if (bottomFrame != null && bottomFrame.opcode == 1) {
					final int bot = bottomFrame.flags;

					if (bot == 42 || bot == 162 || bot == 242 || bot == 122 || bot == 58 || bot == 226) {
						sprite.setFrame(48);
					} else {
						sprite.setFrame(10);
					}
				} else {
					sprite.setFrame(10);
				}
				break;
			}
		// When both neighbours have opcode 1, either one matching is enough to pick frame 48; when
		// only one does, only its own set is checked.
		case 51:
		case 54:
		case 99:
		case 102:
			{
				// depends on the neighbours at destY + 1 and destY - 1
				final Frame bottomFrame = cart ? LevelGrid.roadGrid[destX][destY + 1]
						: LevelGrid.tileGrid[destX][destY + 1];
				final Frame topFrame = cart ? LevelGrid.roadGrid[destX][destY - 1]
						: LevelGrid.tileGrid[destX][destY - 1];
				if (topFrame != null && bottomFrame != null && bottomFrame.opcode == 1 && topFrame.opcode == 1) {
					final int bot = bottomFrame.flags;
					final int top = topFrame.flags;

					if ( bot == 42 || bot == 162 || bot == 242 || bot == 122 || bot == 58 || bot == 226 ||
						top == 42 || top == 162 || top == 167 || top == 47 || top == 46 || top == 163) {
						sprite.setFrame(48);
					} else {
						sprite.setFrame(10);
					}
				} else if (bottomFrame != null && bottomFrame.opcode == 1) {
					final int bot = bottomFrame.flags;

					if (bot == 42 || bot == 162 || bot == 242 || bot == 122 || bot == 58 || bot == 226) {
						sprite.setFrame(48);
					} else {
						sprite.setFrame(10);
					}
				} else if (topFrame != null && topFrame.opcode == 1) {
					final int top = topFrame.flags;

					if (top == 42 || top == 162 || top == 167 || top == 47 || top == 46 || top == 163) {
						sprite.setFrame(48);
					} else {
						sprite.setFrame(10);
					}
				} else {
					sprite.setFrame(10);
				}
				break;
			}
		case 56:
		case 57:
		case 60:
		case 61:
		case 120:
		case 121:
		case 124:
		case 125:
			sprite.setFrame(5);
			break;
		case 58:
		case 59:
		case 122:
		case 123:
			sprite.setFrame(35);
			break;
		case 62:
		case 63:
		case 126:
		case 127:
			sprite.setFrame(1);
			break;
		case 128:
		case 129:
		case 132:
		case 133:
		case 144:
		case 145:
		case 148:
		case 149:
		case 192:
		case 193:
		case 196:
		case 197:
		case 208:
		case 209:
		case 212:
		case 213:
			sprite.setFrame(12);
			break;
		case 130:
		case 134:
		case 146:
		case 150:
		case 194:
		case 198:
		case 210:
		case 214:
			sprite.setFrame(24);
			break;
		case 131:
		case 135:
		case 147:
		case 151:
		case 195:
		case 199:
		case 211:
		case 215:
			sprite.setFrame(4);
			break;
		case 136:
			sprite.setFrame(11);
			break;
		case 137:
		case 200:
		{
			// depends on the neighbour at destX - 1
			final Frame left = cart ? LevelGrid.roadGrid[destX - 1][destY] : LevelGrid.tileGrid[destX - 1][destY];
			if (left != null && left.opcode == 1) {
				final int frFlags = left.flags;
				if ( frFlags == 168 || frFlags == 138 || frFlags == 232 || frFlags == 233 
						|| frFlags == 139 || frFlags == 203) {
					sprite.setFrame(47);
				} else {
					sprite.setFrame(11);
				}
			} else {
				sprite.setFrame(11);
			}
		}
		break;
		case 138:
		case 154:
		case 202:
		case 218:
			sprite.setFrame(19);
			break;
		case 139:
		case 155:
		case 203:
		case 219:
			sprite.setFrame(37);
			break;
		case 140:
		case 152:
		{
			// depends on the neighbour at destX + 1
			final Frame right = cart ? LevelGrid.roadGrid[destX + 1][destY] : LevelGrid.tileGrid[destX + 1][destY];
			if (right != null && right.opcode == 1) {
				final int frFlags = right.flags; 
				if ( frFlags == 168 || frFlags == 138 || frFlags == 158 || frFlags == 184 
						|| frFlags == 142 || frFlags == 188) {
					sprite.setFrame(47);
				} else {
					sprite.setFrame(11);
				}
			} else {
				sprite.setFrame(11);
			}
		}
		break;
		case 141:
		case 153:
		case 204:
		case 216:
		{
			// depends on the neighbours at destX + 1 and destX - 1
			final Frame right = cart ? LevelGrid.roadGrid[destX + 1][destY] : LevelGrid.tileGrid[destX + 1][destY];
			final Frame left = cart ? LevelGrid.roadGrid[destX - 1][destY] : LevelGrid.tileGrid[destX - 1][destY];

			if ( right != null && left != null && right.opcode == 1 && left.opcode == 1 ) {
				int frFlags1 = right.flags;
				int frFlags2 = left.flags;
				
				if ( frFlags1 == 168 || frFlags1 == 138 || frFlags1 == 158 || frFlags1 == 184 || frFlags1 == 142
						|| frFlags1 == 188 || frFlags2 == 168 || frFlags2 == 138 || frFlags2 == 232 || frFlags2 == 233 || frFlags2 == 139
						|| frFlags2 == 203) {
					sprite.setFrame(47);
				} else {
					sprite.setFrame(11);
				}
				
			} else if ( right != null && right.opcode == 1 ) {
				int frFlags1 = right.flags;
				if ( frFlags1 == 168 || frFlags1 == 138 || frFlags1 == 158 || frFlags1 == 184 
						|| frFlags1 == 142 || frFlags1 == 188 ) {
					sprite.setFrame(47);
				} else {
					sprite.setFrame(11);
				}
			} else if ( left != null && left.opcode == 1 ) {
				int frFlags1 = left.flags;
				if ( frFlags1 == 168 || frFlags1 == 138 || frFlags1 == 232 || frFlags1 == 233 || frFlags1 == 139
						|| frFlags1 == 203 ) {
					sprite.setFrame(47);
				} else {
					sprite.setFrame(11);
				}
			} else {
				sprite.setFrame(11);
			}
		}
		break;
		case 142:
		case 158:
		case 206:
		case 222:
			sprite.setFrame(38);
			break;
		case 143:
		case 159:
		case 207:
		case 223:
			sprite.setFrame(8);
			break;
		case 156:
		case 157:
		case 201:
		case 205:
		case 217:
		case 220:
		case 221:
			sprite.setFrame(47);
			break;
		case 160:
		case 161:
		case 164:
		case 165:
		case 176:
		case 177:
		case 180:
		case 181:
			sprite.setFrame(22);
			break;
		case 162:
		case 166:
		case 178:
		case 182:
			sprite.setFrame(17);
            break;
		case 163:
		case 167:
		case 179:
		case 183:
			sprite.setFrame(33);
            break;
		case 168:
		case 169:
		case 172:
		case 173:
			sprite.setFrame(20);
            break;
		case 170:
			sprite.setFrame(7);
            break;
		case 171:
			sprite.setFrame(41);
            break;
		case 174:
			sprite.setFrame(42);
            break;
		case 175:
			sprite.setFrame(28);
            break;
		case 184:
		case 185:
		case 188:
		case 189:
			sprite.setFrame(39);
            break;
		case 186:
			sprite.setFrame(44);
            break;
		case 187:
			sprite.setFrame(45);
            break;
		case 190:
			sprite.setFrame(25);
            break; 
		case 191:
			sprite.setFrame(29);
            break;
		case 224:
		case 225:
		case 228:
		case 229:
		case 240:
		case 241:
		case 244:
		case 245:
			sprite.setFrame(6);
			break;
			
		case 226:
		case 230:
		case 242:
		case 246:
			sprite.setFrame(36);
            break;
		case 227:
		case 231:
		case 243:
		case 247:
			sprite.setFrame(2);
            break;
		case 232:
		case 233:
		case 236:
		case 237:
			sprite.setFrame(40);
            break;
		case 234:
			sprite.setFrame(43);
            break;
		case 235:
			sprite.setFrame(26);
            break;
		case 238:
			sprite.setFrame(46);
            break;
		case 239:
			sprite.setFrame(30);
            break;
		case 248:
		case 249:
		case 252:
		case 253:
			sprite.setFrame(9);
			break;
		case 250:
			sprite.setFrame(27);
            break;
		case 251:
			sprite.setFrame(32);
			break;
		case 254:
			sprite.setFrame(31);
            break;
		case 255:
			sprite.setFrame(0);
			break;
		default:
			break;
		}
		
		// set sprite relative position
		owner.draw(x, y);
	}

	/**
	 * Checks whether flag bit 0x02 is set: the road links to the cell at y - 1.
	 * 
	 * @return <code>true</code> if the bit is set, <code>false</code> otherwise.
	 */
	public final boolean hasLinkUp() {
		return (flags & 2) > 0;
	}

	/**
	 * Checks whether flag bit 0x08 is set: the road links to the cell at x + 1.
	 * @return <code>true</code> if the bit is set, <code>false</code> otherwise.
	 */
	public final boolean hasLinkRight() {
		return (flags & 8) > 0;
	}

	/**
	 * Checks whether flag bit 0x20 is set: the road links to the cell at y + 1.
	 * @return <code>true</code> if the bit is set, <code>false</code> otherwise.
	 */
	public final boolean hasLinkDown() {
		return (flags & 0x20) > 0;
	}
	
	/** Checks whether flag bit 0x80 is set: the road links to the cell at x - 1. */
	public final boolean hasLinkLeft() {
		return (flags & 0x80) > 0;
	}

	/**
	 * Gets a <code>Frame</code> from the pool. If no more <code>Frame</code> available in pool, then one is created.
	 * 
	 * @param sprite The animation sprite to draw.
	 * @return The requested frame.
	 */
	public static Frame obtain(final Sprite sprite) {

		// An empty or missing pool creates a new frame; otherwise the last frame released is
		// handed out again after reset.
		if (pool == null || poolSize == 0) {
			return new Frame(sprite);
		}
		Frame frame = pool[--poolSize];
		frame.reset(sprite);
		return frame;
	}

	/**
	 * Releases the specified <code>Frame</code> back to the pool to be reused.
	 * @param frame The <code>Frame</code> to release.
	 */
	public static void recycle(Frame frame) {
		// check if we have a pool
		if (pool == null) {
			// The pool starts with 32 slots and doubles when full, so recycle never fails for lack
			// of space.
			pool = new Frame[32];
		} else if (poolSize == pool.length) {
			// double the pool size
			Frame[] newPool = new Frame[poolSize << 1];
			// copy the old pool queue elements
			System.arraycopy(pool, 0, newPool, 0, poolSize);
			// update pool
			pool = newPool;
		}
		// push to pool
		pool[poolSize++] = frame;
	}
	
	/**
	 * Only flags and index are written; opcode and sprite are not, and readFrom reads back in the
	 * same order.
	 */
	public final DataBuffer writeTo( final DataBuffer output ) {
		// write the flags
		output.writeInt( flags );
		// write the index
		output.writeInt( index );
		// done
		return output;
	}
	
	public final DataBuffer readFrom( final DataBuffer input ) {
		// read the frame flags
		this.flags = input.readInt();
		// read the index
		this.index = input.readInt();
		// done
		return input;
	}
}
