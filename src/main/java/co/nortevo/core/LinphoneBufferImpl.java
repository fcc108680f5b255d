/*
 * Holds a byte array and a size as two independent fields; the setters overwrite either one
 * without checking it against the other, and store the array reference rather than copying it.
 */
package co.nortevo.core;

public class LinphoneBufferImpl implements LinphoneBuffer {
    private byte[] mData;
    private int mSize;

    public LinphoneBufferImpl(byte[] aBuffer, int aSize) {
        mData = aBuffer;
        mSize = aSize;
    }

    @Override
    public byte[] getContent() {
        return mData;
    }

    @Override
    public void setContent(byte[] aBuffer) {
        mData = aBuffer;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public void setSize(int aSize) {
        mSize = aSize;
    }
}
