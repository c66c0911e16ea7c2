package net.sourceforge.jtds.jdbc;

/**
 * TextPtr holds information relating to TEXT, NTEXT and IMAGE column updates.
 */
public class TextPtr {
    /** Value of the text pointer (can be used by server to identify row). */
    byte ptr[] = new byte[16];
    /** Timestamp applied to text or image. */
    byte ts[] = new byte[8];
    /** Length of update chunk. */
    int len;
    /** Whether text or image was read. */
    boolean isRead;
    /** Column value. */
    Object value;

    /**
     * The pointer and timestamp buffers are allocated at 16 and 8 bytes before any field is filled
     * in.
     */
    TextPtr() {}
}
