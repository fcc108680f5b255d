package co.nortevo.core;

/**
 * Read-only view of one chatroom member; every value is returned as a String.
 */
public interface ChatroomMember {
    /**
     * Get Peer SIP address
     *
     * @return String peer
     */
    String getPeer();

    /**
     * Get invitedby
     *
     * @return String invited by peer
     */
    String getInvitedby();

    /**
     * Get membershipdate
     *
     * @return String membershipdate
     */
    String getMembershipDate();

}
