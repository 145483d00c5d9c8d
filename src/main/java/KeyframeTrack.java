/**
 * Holds one animated channel as keys of position, mode and value, read from a DataBuffer by load
 * and sampled by valueAt. The type sets how wide each stored value is and what an empty track
 * returns, and type 0 values are packed colours blended one channel at a time. valueAt finds the
 * last key at or before t and then applies one of five modes: it holds the value, or it blends
 * linearly or with one of three quadratic easings toward the next key. When looped, the last key
 * wraps to the first over loopLength. load must run before valueAt or size, because the arrays are
 * assigned only there.
 */
public final class KeyframeTrack {
    private int type;
    private int[] values;
    private int[] positions;
    private int[] modes;
    private int loopLength;
    /**
     * Zero-key tracks share this single empty array instead of allocating their own.
     */
    private static final int[] EMPTY = new int[0];

    public KeyframeTrack(int type, int loopLength) {
        this.type = type;
        this.loopLength = loopLength;
    }

    public final void load(DataBuffer buffer, boolean compress) {
        // The count is an unsigned byte, so a track has 0 to 255 keys.
        int count = buffer.readUnsignedByte();

        if (count == 0) {
            values = EMPTY;
            positions = EMPTY;
            modes = EMPTY;
        } else {
            values = new int[count];
            positions = new int[count];
            modes = new int[count];
        }

        for (int i = 0; i < count; i++) {
            int pos = buffer.readInt();
            positions[i] = pos;
            modes[i] = buffer.readUnsignedByte();

            int value = -1;

            // Types 0, 3, 4 and 5 read a full int. Types 1 and 2 read a byte when compress is set
            // and a short otherwise. Any other type reads no value and stores -1.
            if (type != 0 && type != 3 && type != 4) {
                if (type == 1 || type == 2) {
                    if (compress) {
                        value = buffer.readByte();
                    } else {
                        value = buffer.readShort();
                    }
                } else if (type == 5) {
                    value = buffer.readInt();
                }
            } else {
                value = buffer.readInt();
            }

            values[i] = value;
        }
    }

    /**
     * Expects positions in ascending order. The backward scan returns the last key whose position
     * is at most t.
     */
    public final int valueAt(int t, boolean looped) {
        if (positions.length == 0) {
            if (type == 0) {
                return 0xFF808080;
            } else {
                // Empty tracks return a default: the colour 0xFF808080 for type 0, 1024 for types
                // 3 and 4, and 0 for the rest.
                return type == 3 || type == 4 ? 1024 : 0;
            }
        } else {
            // Find keyframe index containing 't'
            int idx = -1;

            for (int i = positions.length; --i >= 0; ) {
                if (t >= positions[i]) {
                    idx = i;
                    break;
                }
            }

            // Before the first key the track holds the first key's value.
            if (idx == -1) {
                return values[0];
            }

            // Step mode
            if (modes[idx] == 1) {
                return values[idx];
            } else {
                // Compute local time and interval
                int localT = t - positions[idx];
                int next = idx + 1;
                int interval;

                // After the last key, a looped track blends back to key 0 over the rest of
                // loopLength. For example, positions 0 and 100 with loopLength 150 and t 120 give
                // localT 20, interval 50 and next 0.
                if (next == positions.length) {
                    if (looped) {
                        next = 0;
                        interval = loopLength - positions[idx];
                    } else {
                        return values[idx];
                    }
                } else {
                    interval = positions[next] - positions[idx];
                }

                int startVal = values[idx];
                int endVal = values[next];

                // Linear mode
                if (modes[idx] == 0) {
                    if (type == 0) {
                        return MathUtil.lerpColor(startVal, endVal, localT, interval);
                    } else {
                        return MathUtil.lerp(startVal, endVal, localT, interval);
                    }
                } else if (modes[idx] == 2) {
                    // Quadratic ease-in, per channel for colors
                    if (type == 0) {
                        // >>> keeps alpha in the range 0 to 255, while the other channels are
                        // masked after a signed shift.
                        int a = easeIn(startVal >>> 24, endVal >>> 24, localT, interval) << 24;
                        int r = easeIn((startVal >> 16) & 0xFF, (endVal >> 16) & 0xFF, localT, interval) << 16;
                        int g = easeIn((startVal >> 8) & 0xFF, (endVal >> 8) & 0xFF, localT, interval) << 8;
                        int b = easeIn(startVal & 0xFF, endVal & 0xFF, localT, interval);
                        return a | r | g | b;
                    } else {
                        return easeIn(startVal, endVal, localT, interval);
                    }
                } else if (modes[idx] == 3) {
                    // Quadratic ease-out, per channel for colors
                    if (type == 0) {
                        int a = easeOut(startVal >>> 24, endVal >>> 24, localT, interval) << 24;
                        int r = easeOut((startVal >> 16) & 0xFF, (endVal >> 16) & 0xFF, localT, interval) << 16;
                        int g = easeOut((startVal >> 8) & 0xFF, (endVal >> 8) & 0xFF, localT, interval) << 8;
                        int b = easeOut(startVal & 0xFF, endVal & 0xFF, localT, interval);
                        return a | r | g | b;
                    } else {
                        return easeOut(startVal, endVal, localT, interval);
                    }
                } else if (modes[idx] == 4) {
                    // Quadratic ease-in-out, per channel for colors
                    if (type == 0) {
                        int a = easeInOut(startVal >>> 24, endVal >>> 24, localT, interval) << 24;
                        int r = easeInOut((startVal >> 16) & 0xFF, (endVal >> 16) & 0xFF, localT, interval) << 16;
                        int g = easeInOut((startVal >> 8) & 0xFF, (endVal >> 8) & 0xFF, localT, interval) << 8;
                        int b = easeInOut(startVal & 0xFF, endVal & 0xFF, localT, interval);
                        return a | r | g | b;
                    } else {
                        return easeInOut(startVal, endVal, localT, interval);
                    }
                }

                // Modes other than 0 through 4 return -1.
                return -1;
            }
        }
    }

    public final int size() {
        return positions.length;
    }

    private static int easeIn(int start, int end, int time, int duration) {
        // t*t/duration is divided as integers before the multiply. For example, start 0, end 100,
        // time 5 and duration 10 give 25 / 10 = 2, then 100 * 2 / 10 = 20.
        return start + ((end - start) * (time * time / duration) / duration);
    }

    private static int easeOut(int start, int end, int time, int duration) {
        // With start 0, end 100, time 5 and duration 10, this gives 100 * 5 / 10 = 50, then 50 *
        // (5 - 20) / 10 = -75, so the result is 0 - (-75) = 75.
        return start - ((end - start) * time / duration * (time - (duration << 1)) / duration);
    }

    /**
     * The first half eases in to the midpoint and the second half eases out from it, each using
     * half the change. With start 0, end 100 and duration 10, time 2 gives 5, time 7 gives 80, and
     * time 10 gives 100.
     */
    private static int easeInOut(int start, int end, int time, int duration) {
        int t2 = time << 1;

        if (t2 < duration) {
            return start + (((end - start) >> 1) * (t2 * t2 / duration) / duration);
        } else {
            int t = t2 - duration;
            return start - (((end - start) >> 1) * (t * (t - (duration << 1)) / duration - duration)
                    / duration);
        }
    }
}
