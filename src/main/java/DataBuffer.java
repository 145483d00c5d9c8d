/*
 * Wraps an in-memory byte stream in read or write mode, chosen by the factory used: wrap reads
 * big-endian primitives from a slice of an existing array, and create collects written primitives
 * in a growing buffer. Reads rethrow end of data as an unchecked exception through sneakyThrow and
 * turn other I/O errors into zero or false; writes do nothing in read mode and swallow I/O errors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataBuffer {
    boolean reading;
    int length;
    int offset;

    private DataInputStream input;
    private DataOutputStream output;

    byte[] data;
    ByteArrayOutputStream buffer;

    private DataBuffer() {
    }

    /**
     * The stream covers data[offset] through data[offset + length - 1].
     */
    public static DataBuffer wrap(byte[] data, int offset, int length) {
        DataBuffer buf = new DataBuffer();
        ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, length);
        buf.input = new DataInputStream(stream);
        buf.data = data;
        buf.length = length;
        buf.offset = offset;
        buf.reading = true;
        return buf;
    }

    public static DataBuffer create() {
        DataBuffer buf = new DataBuffer();
        buf.buffer = new ByteArrayOutputStream();
        buf.output = new DataOutputStream(buf.buffer);
        buf.reading = false;
        return buf;
    }

    /**
     * In read mode this is the wrapped slice length, not the bytes still unread; in write mode it
     * is the bytes written so far.
     */
    public final int size() {
        if(reading)
            return length;
        return buffer.size();
    }

    public final boolean readBoolean() {
        try {
            return input.readBoolean();
        } catch(EOFException e) {
            // EOFException is checked, yet nothing is declared; sneakyThrow lets it escape
            // unchanged, so reading past the end stops the caller instead of yielding a default.
            throw sneakyThrow(e);
        } catch(IOException e) {
            return false;
        }
    }

    public final byte readByte() {
        try {
            return input.readByte();
        } catch(EOFException e) {
            throw sneakyThrow(e);
        } catch(IOException e) {
            return 0;
        }
    }

    public final int readUnsignedByte() {
        try {
            return input.readUnsignedByte();
        } catch(EOFException e) {
            throw sneakyThrow(e);
        } catch(IOException e) {
            return 0;
        }
    }

    public final short readShort() {
        try {
            return input.readShort();
        } catch(EOFException e) {
           throw sneakyThrow(e);
        } catch(IOException e) {
           return 0;
        }
    }

    public final int readInt() {
        try {
           return input.readInt();
        } catch(EOFException e) {
           throw sneakyThrow(e);
        } catch(IOException e) {
           return 0;
        }
    }

    /**
     * Writes on a read-mode buffer are ignored.
     */
    public final void writeBoolean(boolean v) {
        if(reading)
            return;
        try {
            output.writeBoolean(v);
        } catch(IOException e) {
        }
    }

    public final void writeByte(int b) {
        if(reading)
            return;
        try {
            output.writeByte(b);
        } catch(IOException e) {
        }
    }

    public final void writeInt(int i) {
        if(reading)
            return;
        try {
            output.writeInt(i);
        } catch(IOException e) {
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so nothing is checked at run time; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e), and the
        // method never returns.
        throw (T) thrown;
    }
}
