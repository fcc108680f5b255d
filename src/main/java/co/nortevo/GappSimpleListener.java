/*
 * Holds small listener interfaces; its one member reports a call, the call's new state and the
 * core's message.
 */
package co.nortevo;

import co.nortevo.core.LinphoneCall;

/**
 * Simple listener interfaces for parts of the app that follow one kind of core event.
 */
public interface GappSimpleListener {
    interface LinphoneOnCallStateChangedListener {
        void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
    }
}
