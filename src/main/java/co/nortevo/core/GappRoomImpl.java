/*
 * Exposes a room's peer address and name by forwarding each getter to a native method with the
 * long handle supplied at construction.
 */
package co.nortevo.core;

public class GappRoomImpl implements GappRoom {
    Object userData;
    boolean ownPtr = false;
    /**
     * Final, so never reassigned after construction.
     */
    protected final long nativePtr;

    public GappRoomImpl(long aNativePtr) {
        this.nativePtr = aNativePtr;
    }

    private native void finalize(long ptr);

    private native String getPeer(long nativePtr);

    private native  String getName(long nativePtr);


    @Override
    public String getPeer() {
        return getPeer(nativePtr);
    }

    @Override
    public String getName() {
        return getName(nativePtr);
    }


}
