/*
 * A callback that receives the byte count of each completed ProgressOutputStream write.
 */
package co.nortevo.ui;

/** Told how many bytes each write of a ProgressOutputStream passed on. */
public interface OutputStreamListener {
    void onBytesWrite(int written);
}
