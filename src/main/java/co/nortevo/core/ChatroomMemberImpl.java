/*
 * Exposes a chatroom member's peer, inviter and membership date by forwarding each getter to its
 * private native counterpart, passing the long handle supplied at construction.
 */
package co.nortevo.core;

public class ChatroomMemberImpl implements ChatroomMember {
    Object userData;
    boolean ownPtr = false;
    /**
     * Set once in the constructor and handed unchanged to every native getter below.
     */
    protected final long nativePtr;

    public ChatroomMemberImpl(long aNativePtr) {
        this.nativePtr = aNativePtr;
    }

    private native void finalize(long ptr);

    private native String getInvitedby(long nativePtr);

    private native String getMembershipDate(long nativePtr);

    private native String getPeer(long nativePtr);

    @Override
    public String getPeer() {
        return getPeer(nativePtr);
    }

    @Override
    public String getInvitedby() {
        return getInvitedby(nativePtr);
    }

    @Override
    public String getMembershipDate() {
        return getMembershipDate(nativePtr);
    }
}
