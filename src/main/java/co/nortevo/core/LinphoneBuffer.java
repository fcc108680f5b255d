package co.nortevo.core;

/**
 * Byte buffer whose size is stored apart from its content array.
 */
public interface LinphoneBuffer {
    /**
     * Get the content of buffer
     *
     * @return buffer
     */
    byte[] getContent();

    /**
     * Set the content of buffer
     *
     * @param aBuffer buffer content
     */
    void setContent(byte[] aBuffer);

    /**
     * Get the size of buffer
     *
     * @return buffer size
     */
    int getSize();

    /**
     * Set the size of buffer
     *
     * @param aSize buffer size
     */
    void setSize(int aSize);
}
