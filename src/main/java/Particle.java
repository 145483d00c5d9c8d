/**
 * One particle of a ParticleEmitter. Speeds are in pixels per 1024 ms; cos and sin of the
 * direction are fixed point with 32768 = 1.0.
 */
public final class Particle {
   boolean active;
   int x;
   int y;
   int age;
   int life;
   int speed;
   int accel;
   int minSpeed;
   int maxSpeed;
   int gravityX;
   int gravityY;
   int cos;
   int sin;
   Sprite sprite;

   /** A particle becomes active with age 0. */
   public final void setActive(boolean on) {
      // Age restarts on activation and deactivation alike, so a reused particle lives its full
      // life again.
      this.active = on;
      this.age = 0;
   }
}
