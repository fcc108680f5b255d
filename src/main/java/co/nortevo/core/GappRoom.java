package co.nortevo.core;

/**
 * Read-only view of a gapp object: its peer SIP address and its name.
 */
public interface GappRoom {
    /**
     * Get Peer Sip Address
     *
     * @return the peer SIP address of the gapp object.
     */
    String getPeer();

    /**
     * Get the Name of the gapp object.
     *
     * @return the name of the gapp object.
     */
    String getName();
}
