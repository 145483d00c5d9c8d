/*
 * Writes a byte, a boolean and an int into a DataBuffer and reads them back through a wrapped
 * window of a larger array, expecting an EOFException past the window's end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataBufferTest {
    @Test
    public void writtenValuesReadBackInOrderAndEndRaisesEof() {
        DataBuffer out = DataBuffer.create();
        out.writeByte(200);
        out.writeBoolean(true);
        out.writeInt(-123456789);
        byte[] bytes = out.buffer.toByteArray();
        // One byte for 200, one for true and four for the int make 6.
        assertEquals(6, out.size());

        // A spare byte on each side, so the reads must keep to offset 1 and the given length.
        byte[] framed = new byte[bytes.length + 2];
        System.arraycopy(bytes, 0, framed, 1, bytes.length);
        DataBuffer in = DataBuffer.wrap(framed, 1, bytes.length);
        assertEquals(200, in.readUnsignedByte());
        assertEquals(true, in.readBoolean());
        assertEquals(-123456789, in.readInt());
        try {
            in.readByte();
            throw new AssertionError("read past the end");
        } catch (Exception e) {
            assertEquals("java.io.EOFException", e.getClass().getName());
        }
    }
}
