/*
 * Wraps another stream: each write goes through to it first, and then the listener, if one is set,
 * gets the count. A write that throws reports nothing, and flush and close just pass through.
 */
package co.nortevo.ui;

import java.io.IOException;
import java.io.OutputStream;

/** Passes writes on to another stream and tells its listener how many bytes went. */
public class ProgressOutputStream extends OutputStream {
    private final OutputStream out;
    private OutputStreamListener listener;

    public ProgressOutputStream(OutputStream out) {
        this.out = out;
    }

    public void setListener(OutputStreamListener listener) {
        this.listener = listener;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        written(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // Reports len, the count handed to the wrapped stream, in a single call; bulk writes are
        // never split into single bytes.
        written(len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    private void written(int count) {
        if (listener != null)
            listener.onBytesWrite(count);
    }
}
