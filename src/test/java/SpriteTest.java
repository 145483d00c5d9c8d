/*
 * Each test drives a Sprite built from a test resource with update(ms), then checks which frame it
 * shows and whether it has finished. One test checks that a sprite filled by copyTo keeps its own
 * time apart from its source. The last test loads a KeyframeTrack from bytes written with
 * DataOutputStream and reads interpolated values from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A sprite plays its Model's frames for the durations the animation data gives. Test resource
 * 196999 has three frames lasting 100, 200 and 300 ms.
 */
public class SpriteTest {

    @Test
    public void framesAdvanceByTheirDurations() {
        Sprite sprite = new Sprite(196999);
        // The third argument is true and the check at 600 ms shows a wrap back to frame 0, so this
        // play loops.
        sprite.play(0, -1, true);
        assertEquals(0, sprite.getFrame());
        sprite.update(99);
        assertEquals(0, sprite.getFrame());
        // Frame 0 lasts 100 ms: 99 ms keeps it, and the 100th ms moves the sprite on to frame 1.
        sprite.update(1);
        assertEquals(1, sprite.getFrame());
        sprite.update(199);
        assertEquals(1, sprite.getFrame());
        // 100 + 200 = 300 ms in all reaches frame 2.
        sprite.update(1);
        assertEquals(2, sprite.getFrame());
        assertEquals(2, sprite.getBox(0).x);
        // 600 ms in all: a looping animation starts again.
        sprite.update(300);
        assertEquals(0, sprite.getFrame());
        assertFalse(sprite.isFinished());
    }

    @Test
    public void aSinglePlayStopsOnItsLastFrame() {
        Sprite sprite = new Sprite(196999);
        sprite.play(0, 1, false);
        // 599 ms is one short of the 600 ms total, so the single play is not yet finished.
        sprite.update(599);
        assertFalse(sprite.isFinished());
        // Overshooting the end by far still leaves the sprite on its last frame, index 2.
        sprite.update(1000);
        assertTrue(sprite.isFinished());
        assertEquals(2, sprite.getFrame());
    }

    @Test
    public void copiesKeepTheirOwnTime() {
        Sprite shared = new Sprite(196999);
        Sprite copy = new Sprite();
        shared.copyTo(copy);
        // 150 ms falls in frame 1's span from 100 to 300 ms, while the source, never updated,
        // stays on frame 0.
        copy.update(150);
        assertEquals(1, copy.getFrame());
        assertEquals(0, shared.getFrame());
        copy.setFrame(2);
        assertEquals(2, copy.getFrame());
    }

    @Test
    public void aTrackHoldsItsFirstKeyBeforeThatKeysTime() throws IOException {
        // Type 1, not compressed: two linear keys, 10 at time 100 and 30 at time 200.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Key count 2, then for each key its int time, a byte 0 and a short value.
        out.writeByte(2);
        out.writeInt(100);
        out.writeByte(0);
        out.writeShort(10);
        out.writeInt(200);
        out.writeByte(0);
        out.writeShort(30);
        KeyframeTrack track = new KeyframeTrack(1, 300);
        byte[] b = bytes.toByteArray();
        track.load(DataBuffer.wrap(b, 0, b.length), false);
        // 150 is halfway from 100 to 200, so 10 + (30 - 10) / 2 = 20.
        assertEquals(20, track.valueAt(150, false));
        // 50 comes before the first key at 100, so that key's value 10 is held.
        assertEquals(10, track.valueAt(50, false));
    }
}
