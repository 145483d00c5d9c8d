import javax.microedition.lcdui.Graphics;

/**
 * An animation instance: one or more loaded Models (animations, or slots of a composite sprite),
 * the selected one, and its own play time. Copies share the Models but keep their own time, so
 * every user of a cached sprite can play it on its own.
 *
 * The size and origin come from the Model extents: getWidth/getHeight are the Model's width and
 * height, getOriginX/getOriginY its origin (the
 * distance from the frame's left and top edge to the drawing point), as FrameGroup reads them.
 */
public final class Sprite {
   /**
    * This is null only for a Sprite made with the empty constructor and not yet copied into.
    * getModel, size, update, draw and release allow null; the other getters index it directly.
    */
   private Model[] models;
   private int anim;
   private int time;
   /** Plays left: -1 loops forever, 1 plays once. */
   private int loops = -1;
   private boolean finished;

   public Sprite() {
   }

   public Sprite(int resourceId) {
      this.models = new Model[]{new Model(resourceId, false)};
   }

   /** One sprite whose slots come from several resources. */
   public Sprite(int[] resourceIds) {
      this.models = new Model[resourceIds.length];
      for (int i = 0; i < resourceIds.length; i++) {
         this.models[i] = new Model(resourceIds[i], false);
      }
   }

   public Sprite(Sprite source) {
      // copyTo sets every field, so this copy starts on animation 0 at time 0, looping forever.
      source.copyTo(this);
   }

   /** Shares this sprite's animations with dst, which starts again from animation 0. */
   public final void copyTo(Sprite dst) {
      // The array itself is shared, not copied. Releasing through one sprite frees the frames of
      // every sprite that shares it.
      dst.models = this.models;
      dst.anim = 0;
      dst.time = 0;
      dst.loops = -1;
      dst.finished = false;
   }

   public final void copyInto(Sprite dst) {
      copyTo(dst);
   }

   public final void loadInto(Sprite dst) {
      copyTo(dst);
   }

   public final Model getModel() {
      return this.models == null ? null : this.models[this.anim];
   }

   /**
    * Starts animation a from its first frame; loops -1 repeats it forever, n plays it n times.
    * The flag is not used.
    */
   public final void play(int a, int loops, boolean flag) {
      // a is not checked; every later getter indexes models with it.
      this.anim = a;
      this.loops = loops;
      this.time = 0;
      this.finished = false;
   }

   public final void setAnim(int a, int loops, boolean flag) {
      play(a, loops, flag);
   }

   public final void setAnimation(int a, int loops, boolean flag) {
      play(a, loops, flag);
   }

   public final void setSequence(int a, int loops, boolean flag) {
      play(a, loops, flag);
   }

   public final void init(int a, int loops, boolean flag) {
      play(a, loops, flag);
   }

   public final void setSlot(int a, int loops, boolean flag) {
      play(a, loops, flag);
   }

   /** Number of animations (slots). */
   public final int size() {
      return this.models == null ? 0 : this.models.length;
   }

   /** Sets how many times the current animation plays (1 = once, -1 = forever). */
   public final void setMode(int loops) {
      this.loops = loops;
   }

   /**
    * Advances the play time by ms. At the end of the animation it starts again while plays are
    * left; after the last play it stays on the last frame and isFinished becomes true.
    */
   public final void update(int ms) {
      if (this.models == null || this.finished) {
         return;
      }
      this.time += ms;
      int total = this.models[this.anim].getTotalLength();
      // A total of Integer.MAX_VALUE never ends, so time is neither wrapped nor finished.
      if (total == Integer.MAX_VALUE || this.time < total) {
         return;
      }
      // loops counts the plays left. With 3, the first end leaves 2, the second leaves 1, and the
      // third finishes.
      if (this.loops > 1) {
         this.loops--;
      } else if (this.loops != -1) {
         this.finished = true;
         // total - 1 still falls inside the last frame, so that frame stays shown.
         this.time = total - 1;
         return;
      }
      // The overshoot is kept: with a total of 1000, a time of 1250 goes on from 250.
      this.time %= total;
   }

   public final void advance(int ms) {
      update(ms);
   }

   public final void tick(int ms) {
      update(ms);
   }

   /** Plays the current animation again from time t. */
   public final void restart(int t) {
      this.time = t;
      this.finished = false;
   }

   public final void setTime(int t) {
      this.time = t;
   }

   public final boolean isFinished() {
      return this.finished;
   }

   /** Shows frame f of the current animation. */
   public final void setFrame(int f) {
      Model model = this.models[this.anim];
      int count = model.getFrameCount();
      // An out-of-range f is clamped. The low clamp runs last, so a model with no frames still
      // gets frame 0.
      if (f >= count) {
         f = count - 1;
      }
      if (f < 0) {
         f = 0;
      }
      this.time = model.getFrameStart(f);
   }

   public final void applyFrame(int f) {
      setFrame(f);
   }

   /** Index of the frame shown at the current time. */
   public final int getFrame() {
      Model model = this.models[this.anim];
      int t = this.time;
      int total = model.getTotalLength();
      // restart and setTime can put time past the end, so it is wrapped here as update would.
      if (t >= total) {
         t %= total;
      }
      int i = model.getFrameCount();
      // The scan runs back from the last frame and stops at the first start not after t. Frame 0
      // is returned without checking its start. With starts 0, 100 and 250, t = 180 gives 1.
      while (--i > 0) {
         if (t >= model.getFrameStart(i)) {
            break;
         }
      }
      return i;
   }

   public final int getFrameCount() {
      return this.models[this.anim].getFrameCount();
   }

   public final int getSize() {
      return getFrameCount();
   }

   /** The current animation; it answers getFrameDuration(frame). */
   public final Model getFrameTable() {
      return this.models[this.anim];
   }

   public final int getWidth() {
      return this.models[this.anim].getWidth();
   }

   public final int getHeight() {
      return this.models[this.anim].getHeight();
   }

   public final int getFrameWidth() {
      return getWidth();
   }

   public final int getFrameWidth(int frame) {
      return getWidth();
   }

   public final int getFrameHeight() {
      return getHeight();
   }

   public final int getFrameHeight(int frame) {
      return getHeight();
   }

   /** Thickness of a dialog edge piece: its width. */
   public final int getBorderWidth() {
      return getWidth();
   }

   /** Thickness of a dialog edge piece: its height. */
   public final int getBorderHeight() {
      return getHeight();
   }

   public final int getOriginX() {
      return this.models[this.anim].getOriginX();
   }

   public final int getOriginY() {
      return this.models[this.anim].getOriginY();
   }

   public final int getOffsetX() {
      return getOriginX();
   }

   public final int getOffsetY() {
      return getOriginY();
   }

   public final int getPivotX() {
      return getOriginX();
   }

   public final int getPivotY() {
      return getOriginY();
   }

   /** Box id of the current frame, or null when the frame has none. */
   public final Dimensions getBox(int id) {
      // The box comes from the frame shown at the current time, so it changes as the animation
      // plays.
      return this.models[this.anim].getFrameGroup(getFrame()).findBoxById(id);
   }

   public final Dimensions getRect(int id) {
      return getBox(id);
   }

   public final Dimensions getDimension(int id) {
      return getBox(id);
   }

   public final Dimensions getDimensions(int id) {
      return getBox(id);
   }

   public final Dimensions getCollisionBox(int id) {
      return getBox(id);
   }

   /** Draws the current frame with its origin at (x, y) on Screen's canvas. */
   public final void draw(int x, int y) {
      if (this.models != null) {
         this.models[this.anim].draw(x, y, this.time);
      }
   }

   public final void drawAt(int x, int y) {
      draw(x, y);
   }

   public final void setPosition(int x, int y) {
      draw(x, y);
   }

   /** Draws the current frame on g; Screen's canvas is bound to g first unless it already is. */
   public final void draw(Graphics g, int x, int y) {
      Canvas canvas = Screen.getCanvas();
      // The canvas is rebound only when g differs, so repeated draws on the same Graphics keep the
      // binding.
      if (canvas.getGraphics() != g) {
         canvas.bind(g);
      }
      draw(x, y);
   }

   public final void drawAt(Graphics g, int x, int y) {
      draw(g, x, y);
   }

   public final void paint(Graphics g, int x, int y) {
      draw(g, x, y);
   }

   /** Frees the frame data the animations hold; they are rebuilt when drawn again. */
   public final void release() {
      if (this.models != null) {
         for (int i = 0; i < this.models.length; i++) {
            // The models are shared by every copy, so this frees them for all those sprites.
            this.models[i].release();
         }
      }
   }
}
