/**
 * Builds an animation model from a resource buffer: frame timing, bounds, an optional set of six
 * keyframe tracks, and one group per frame, where a frame may reuse another frame's group. draw
 * finds the frame whose start the given time has passed and hands its group a time measured from
 * that frame's start. Resource id -1 skips the buffer and uses a single placeholder group that all
 * such models share through a static array. bind registers the model with MathUtil under its
 * resource id, and release disposes the groups and registers it with -1.
 */
public final class Model {
   private FrameGroup[] frames;
   private int[] frameDurations;
   private int[] frameStarts;
   private int[] frameGroups;
   /**
    * Stays Integer.MAX_VALUE when any frame duration was zero, so draw never wraps the time.
    */
   private int totalLength = Integer.MAX_VALUE;

   private boolean hasAlpha;

   private boolean groupsUseRawTime;

   private KeyframeTrack[] animators;

   private int originX;

   private int originY;

   private int width;

   private int height;
   private boolean visible = true;
   private int resourceId;
   /**
    * Single-entry tables for the placeholder model: one frame that starts at 0 and never ends.
    */
   private static final int[] ZERO_ENTRY = new int[1];
   private static final int[] MAX_ENTRY = new int[]{Integer.MAX_VALUE};
   private static FrameGroup[] sharedFrames;

   public Model(int resourceId, boolean initialized) {
      this.resourceId = resourceId;
      if (resourceId == -1) {
         // The first -1 model creates the shared group with itself as owner; later -1 models reuse
         // that group.
         if (sharedFrames == null) {
            sharedFrames = new FrameGroup[1];
            sharedFrames[0] = new FrameGroup(true, this);
         }

         this.frames = sharedFrames;
         this.frameDurations = MAX_ENTRY;
         this.frameGroups = ZERO_ENTRY;
         this.frameStarts = ZERO_ENTRY;
      } else {
         if (!initialized) {
            MathUtil.init();
         }

         DataBuffer buffer = Screen.openBuffer(resourceId);
         int flags = buffer.readUnsignedByte();
         // Flag bit 1 clear selects compact byte-sized bounds; bit 2 clear selects one-byte frame
         // durations. Otherwise shorts are read for each.
         boolean compact = (flags & 1) == 0;
         int byteDurations = (flags & 2) == 0 ? 1 : 0;
         int count = buffer.readUnsignedByte();
         this.frameDurations = new int[count];
         this.frameStarts = new int[count];
         // frameGroups exists only for models with more than one frame. isFrameGroupShared checks
         // the frame count first, so a single-frame model never reads it.
         if (count > 1) {
            this.frameGroups = new int[count];
         }

         this.frames = new FrameGroup[count];
         this.hasAlpha = buffer.readBoolean();
         this.groupsUseRawTime = buffer.readBoolean();
         if (compact) {
            this.minX = buffer.readByte();
            this.minY = buffer.readByte();
            this.maxX = buffer.readUnsignedByte();
            this.maxY = buffer.readUnsignedByte();
         } else {
            this.minX = buffer.readShort();
            this.minY = buffer.readShort();
            this.maxX = buffer.readShort();
            this.maxY = buffer.readShort();
         }

         // This byte is read and not kept, so that the following reads start at the right place.
         buffer.readUnsignedByte();

         for(int index = 0; index < count; ++index) {
            // A group byte of 255 means the frame owns its group. Any other value is the index of
            // the frame whose group it reuses. Only owning frames get a new FrameGroup here.
            int group = buffer.readUnsignedByte();
            if (count > 1) {
               this.frameGroups[index] = group;
            }

            if (!this.isFrameGroupShared(index)) {
               this.frames[index] = new FrameGroup(false, this);
            }
         }

         int unbounded = 0;
         int start = 0;
         int frame = 0;

         int duration;
         int raw;
         while(frame < count) {
            if (byteDurations != 0) {
               duration = buffer.readUnsignedByte();
            } else {
               raw = buffer.readShort();
               // Masking turns the signed short into the range 0 to 65535, so -1 becomes 65535.
               duration = 65535 & raw;
            }

            // A zero duration marks a frame that lasts forever.
            if (duration == 0) {
               duration = Integer.MAX_VALUE;
               unbounded = 1;
            }

            this.frameDurations[frame] = duration;
            // Starts accumulate, so durations 10 and 20 give starts 0 and 10 and a total length of
            // 30.
            this.frameStarts[frame] = start;
            start += duration;
            ++frame;
         }

         if (unbounded == 0) {
            this.totalLength = this.frameStarts[count - 1] + this.frameDurations[count - 1];
         }

         boolean hasBounds = buffer.readBoolean();

         this.originX = this.minX;
         this.originY = this.minY;
         this.width = this.maxX;
         this.height = this.maxY;
         // Without the bounds block, origin and size copy the min and max values and animators
         // stay null. hasAnimators then returns false, and getAnimatorValue needs a model whose
         // resource had this block, with a track index of 0 to 5.
         if (hasBounds) {
            if (compact) {
               this.originX = buffer.readByte();
               this.originY = buffer.readByte();
               this.width = buffer.readUnsignedByte();
               this.height = buffer.readUnsignedByte();
            } else {
               this.originX = buffer.readShort();
               this.originY = buffer.readShort();
               this.width = buffer.readShort();
               this.height = buffer.readShort();
            }

            this.animators = new KeyframeTrack[6];

            for(int track = 0; track < 6; ++track) {
               this.animators[track] = new KeyframeTrack(track, this.totalLength);
               this.animators[track].load(buffer, compact);
            }
         }

         // Group data must be loaded after the animator animators, because that is the order it
         // appears in the buffer.
         for(int i = 0; i < count; ++i) {
            if (!this.isFrameGroupShared(i)) {
               this.frames[i].load(buffer, compact, initialized);
            }
         }

         // Sharing is resolved last, once the owning groups are loaded, by copying the reference
         // from the source frame. Group bytes 255 and 0, for example, make frame 1 draw with frame
         // 0's group.
         if (count > 1) {
            for(int i = 0; i < count; ++i) {
               int source = this.frameGroups[i];
               if (this.isFrameGroupShared(i)) {
                  this.frames[i] = this.frames[source];
               }
            }
         }

      }
   }

   private int minX;
   private int minY;
   private int maxX;
   private int maxY;
   public final int getMinX() {
      return this.minX;
   }
   public final int getMinY() {
      return this.minY;
   }
   public final int getMaxX() {
      return maxX;
   }
   public final int getMaxY() {
      return this.maxY;
   }
   public final int getOriginX() {
      return this.originX;
   }
   public final int getOriginY() {
      return this.originY;
   }
   public final int getWidth() {
      return this.width;
   }
   public final int getHeight() {
      return this.height;
   }
   /**
    * Overwrites both the width and the max X bound with 340.
    */
   public final void resetWidthLimits() {
      this.width = 340;
      this.maxX = 340;
   }
   public final void resetHeightLimits() {
      this.height = 300;
      this.maxY = 300;
   }
   public final int getFrameCount() {
      return this.frames.length;
   }
   public final boolean isAnimated() {
      return this.hasAlpha;
   }
   public final int getTotalLength() {
      return this.totalLength;
   }
   public final int getFrameStart(int i) {
      return this.frameStarts[i];
   }

   public final int getFrameDuration(int i) {
      return this.frameDurations[i];
   }
   /**
    * The time is wrapped into the total length, then frames are searched from the last one
    * backwards for the first whose start is not after it. With starts 0 and 10 and a total of 30,
    * time 45 wraps to 15, selects frame 1 and passes a relative time of 5.
    */
   public final void draw(int x, int y, int time) {
      int wrappedTime = time;
      if (wrappedTime >= this.totalLength) {
         wrappedTime %= this.totalLength;
      }

      int slot = this.frameDurations.length;

      int index;
      while(true) {
         if (--slot < 0) {
            index = -1;
            break;
         }

         if (wrappedTime >= this.frameStarts[slot]) {
            index = slot;
            break;
         }
      }

      int relativeTime = time;
      // With groupsUseRawTime set, the group gets the raw, unwrapped time instead of a time
      // relative to the frame.
      if (!this.groupsUseRawTime) {
         relativeTime = wrappedTime - this.frameStarts[index];
      }

      this.frames[index].draw(x, y, relativeTime);
   }
   public final FrameGroup getFrameGroup(int i) {
      return this.frames[i];
   }
   public final boolean isFrameGroupShared(int i) {
      return this.frames.length > 1 && this.frameGroups[i] != 255;
   }
   public final int getAnimatorValue(int i, int time, boolean flag) {
      return this.animators[i].valueAt(time, flag);
   }
   public final boolean hasAnimators() {
      if (this.animators != null) {
         // Scans tracks 5 down to 0 and returns true at the first track with entries.
         int i = 6;

         do {
            if (--i < 0) {
               return false;
            }
         } while(this.animators[i].size() <= 0);

         return true;
      } else {
         return false;
      }
   }

   public final void release() {
      int length = this.frames.length;

      while(--length >= 0) {
         this.frames[length].dispose();
      }

      MathUtil.register(this, -1);
   }

   /** Loads every image the frames draw. */
   public final void load() {
      for (int i = 0; i < this.frames.length; i++) {
         // The first call, with an empty array, returns the count that sizes the array passed in
         // the second call.
         this.frames[i].collectImages(new ImageBuffer[this.frames[i].collectImages(new ImageBuffer[0])]);
      }
   }

   /** Registers this model under its resource id; release takes it back. */
   public final void bind() {
      MathUtil.register(this, this.resourceId);
   }

   public final boolean isVisible() {
      return this.visible;
   }
}
