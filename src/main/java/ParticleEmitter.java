public final class ParticleEmitter {

    Particle[] particles;
    int particleCount;

    private int originX, originY;
    private int spreadX, spreadY;

    Sprite[] frames;

    // timing
    int duration;          // 0 = infinite
    private int elapsed;
    int emitInterval;      // 0 = every update
    private int lastEmitTime;

    // per-particle config
    boolean searchForward = true;   // scan particle array forward or backward looking for a free particle.
    boolean randomFrame = true;     // pick random frame vs cycle
    boolean looping;
    boolean lifeFromFrame;          // each particle's life = its own sprite frame count

    // cycling state (for non-random frame or angle)
    private int frameCursor;
    boolean randomAngle = true;
    /**
     * MIN_VALUE marks "not started" so the first cycled angle begins at startAngle.
     */
    private int angleCursor = Integer.MIN_VALUE;

    // Angle spread in degrees for cycling mode
    // Only used when randomAngle=false
    int angleStep; // degrees for cycling spread
    int lifeMin, lifeMax;
    int speedMin, speedMax;
    int speedMinLimit, speedMaxLimit;
    int accelMin, accelMax;
    // Emit angle range in degrees. 0=right, 90=up, 180=left, 270=down
    // e.g. [-45, 45] = fan to the right, [45, 135] = fan upward
    // If startAngle == endAngle, emits only in that direction
    int startAngle, endAngle;
    int gravityX, gravityY;

    public ParticleEmitter(int x, int y, int spreadX, int spreadY) {
        this.originX = x;
        this.originY = y;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
    }

    public ParticleEmitter() {
        super();
    }

    /**
     * elapsedTime of 0 restarts the emitter; xs and ys offset every newly emitted particle.
     */
    public final void update(int elapsedTime, int xs, int ys) {
        if (elapsedTime == 0) {
            reset();
        } else {

            // Elapsed time is absolute since start; only the forward difference is used, so a
            // repeated or earlier time emits nothing.
            int delta = elapsedTime - elapsed;

            if (delta > 0) {

                elapsed += delta;

                int active = particleCount;

                // Update active particles and count the free ones
                for (int i = particleCount; --i >= 0;) {
                    Particle p = particles[i];

                    if (p.active) {
                        p.age += delta;
                        // Deactivate dead particles
                        if (p.age >= p.life) {
                            p.setActive(false);
                        }
                        --active;
                    }
                }

                // Check if emitter is still active
                boolean emitting = (duration == 0 || elapsed < duration);

                if (emitting) {
                    if (emitInterval == 0) {
                        // Emit every frame - fill all inactive particles
                        for (int i = active; --i >= 0;) {
                            emit(xs, ys);
                        }
                    } else {
                        // Interval-based emission

                        if (lastEmitTime > elapsed) {
                            lastEmitTime = 0;
                        }

                        int sinceLast = elapsed - lastEmitTime;
                        if (sinceLast >= emitInterval) {
                            // Missed intervals are caught up in one burst, capped by free slots:
                            // interval 50 and a gap of 170 emit 3.
                            int count = sinceLast / emitInterval;
                            if (count > active) {
                                count = active;
                            }

                            for (int i = count; --i >= 0;) {
                                emit(xs, ys);
                            }

                            // Remainders are dropped, so with interval 50 and gaps of 70 the
                            // emitter fires every update, not at exact 50 steps.
                            lastEmitTime = elapsed;
                        }
                    }
                }
            }
        }

        // Stored even when the time went backwards, so the next delta is measured from here.
        elapsed = elapsedTime;
    }

    // Reset - deactivate all particles
    final void reset() {
        for (int i = particleCount; --i >= 0;) {
            particles[i].setActive(false);
        }
        frameCursor = 0;
        angleCursor = Integer.MIN_VALUE;
        elapsed = 0;
    }

    // Emit a single particle
    private void emit(int xs, int ys) {
        // Find a free particle
        Particle p = null;

        if (searchForward) {
            // Find first free slot scanning from 0
            for (int i = 0; i < particleCount; i = i + 1) {
                if (!particles[i].active) {
                    p = particles[i];
                    break;
                }
            }
        } else {
            // Find first free slot scanning from end
            for (int i = particleCount; --i >= 0;) {
                if (!particles[i].active) {
                    p = particles[i];
                    break;
                }
            }
        }

        // All slots busy: this emission is dropped silently.
        if (p == null) {
            return;
        }

        // Sprite
        int frameIndex;

        if (randomFrame) {
            frameIndex = SoundMath.nextRandom(frames.length);
        } else {
            frameIndex = frameCursor;
            frameCursor++;
            // Wraps the cursor so frames repeat in order 0, 1, ... n-1, 0.
            frameCursor = frameCursor % frames.length;
        }

        p.sprite = frames[frameIndex];

        // Position
        p.x = originX + SoundMath.nextRandom(spreadX) + xs;
        p.y = originY + SoundMath.nextRandom(spreadY) + ys;

        // Life - either from frame count or random range
        if (lifeFromFrame) {

            // Age is used directly as frame index
            p.life = frames[frameIndex].getFrameCount();
        } else {
            // Requires lifeMax > lifeMin for a non-zero spread; life is never lifeMax itself.
            p.life = lifeMin + SoundMath.nextRandom(lifeMax - lifeMin);
        }

        // Gravity
        p.gravityX = gravityX;
        p.gravityY = gravityY;

        // Speed limits and initial speed
        p.minSpeed = speedMinLimit;
        p.maxSpeed = speedMaxLimit;

        // Initial speed
        p.speed = (speedMax != speedMin)
                  ? speedMin + SoundMath.nextRandom(speedMax - speedMin)
                  : speedMin;

        // Clamp to limits
        p.speed = Math.min(p.maxSpeed, Math.max(p.minSpeed, p.speed));

        // Acceleration (can be negative for deceleration)
        p.accel = (accelMax != accelMin)
                  ? accelMin + SoundMath.nextRandom(accelMax - accelMin)
                  : accelMin;

        // Calculate angle from startAngle, endAngle in degrees
        int angleDeg = startAngle;

        if (endAngle != startAngle) {

            if (randomAngle) {
                angleDeg = startAngle + SoundMath.nextRandom(endAngle - startAngle);
            } else {

                // Cycle through angle range - fan pattern
                if (angleCursor == Integer.MIN_VALUE) {
                    angleCursor = startAngle;
                }

                angleDeg = angleCursor;
                // A negative step walks downward and wraps to endAngle; a positive one wraps to
                // startAngle.
                angleCursor += angleStep;

                // Wrap cursor around when it leaves the range
                if (angleCursor < startAngle) {
                    angleCursor = endAngle;
                } else if (angleCursor > endAngle) {
                    angleCursor = startAngle;
                }
            }
        }

        // Convert degrees to 16.16 fixed point
        // 360 degrees = 1.0 in fixed point
        int angleFixed = (angleDeg << 16) / 360;
        p.cos = SoundMath.cosLookup(angleFixed);
        // Negated so that 90 points up on a screen whose y grows downward.
        p.sin = -SoundMath.sinLookup(angleFixed);

        p.setActive(true);
    }

    // Draw all active particles
    public final void draw(int xs, int ys) {

        for (int i = 0; i < particleCount; i = i + 1) {
            Particle p = particles[i];

            if (!p.active) {
                continue;
            }

            // t^2, scaled down by 1024
            int t10 = (p.age * p.age) >> 10;

            // Distance travelled along angle
            // d = v*t + 0.5*a*t^2
            int d;
            {
                // If no acceleration: simple distance = speed * t
                if (p.accel == 0) {
                    d = (p.speed * p.age) >> 10;
                } else {

                    // With acceleration, check if we reach speed limit
                    int limit = 0;

                    if (p.accel > 0) {
                        limit = p.maxSpeed;
                    } else if (p.accel < 0) {
                        limit = p.minSpeed;
                    }

                    // Time to reach limit speed
                    int tLimit = 0;
                    if (p.accel != 0) {
                        // Time until speed hits its limit, in the same scaled units as age; zero
                        // means the limit is already reached.
                        tLimit = ((limit - p.speed) << 10) / p.accel;
                    }

                    if (tLimit == 0) {
                        // Already at the limit - constant speed
                        d = (p.speed * p.age) >> 10;
                    } else if (p.age < tLimit) {
                        // Before hitting speed limit - accelerate
                        // d = v*t + 0.5*a*t^2
                        d = (p.speed * p.age >> 10) + (p.accel * t10 >> 11);
                    } else {
                        // After hitting speed limit - constant speed at limit
                        // d = accel part up to limit + constant part at limit speed
                        int accelD = (p.speed * tLimit >> 10)
                                     + (p.accel * (tLimit * tLimit >> 10) >> 11);
                        int constD = ((p.age - tLimit) * limit >> 10);
                        d = accelD + constD;
                    }
                }
            }

            // X = X0 + d*cos(a) + 0.5*gx*t^2
            int px = p.x
                     + ((p.cos * d) >> 15)
                     + ((p.gravityX * t10) >> 11);

            // Y = Y0 + d*sin(a) + 0.5*gy*t^2
            int py = p.y
                     + ((p.sin * d) >> 15)
                     + ((p.gravityY * t10) >> 11);

            // Advance sprite frame based on age vs life
            // Sprite frame count represents one full cycle of life
            p.sprite.setFrame(p.age * p.sprite.getFrameCount() / p.life);

            p.sprite.drawAt(px + xs, py + ys);
        }
    }

}
