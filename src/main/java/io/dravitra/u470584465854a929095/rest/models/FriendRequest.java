/*
 * Serializable holder of incoming and outgoing user lists, whose getters return an empty list
 * instead of null, so callers can iterate without checks.
 */
package io.dravitra.u470584465854a929095.rest.models;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class FriendRequest implements Serializable {

    private List<User> incoming, outgoing;

    public List<User> getIncoming() {
        // Collections.emptyList is shared and immutable, so adding to the returned list throws
        // UnsupportedOperationException when the field was null.
        if (incoming == null) {
            return Collections.emptyList();
        }
        return incoming;
    }

    public void setIncoming(List<User> incoming) {
        this.incoming = incoming;
    }

    public List<User> getOutgoing() {
        if (outgoing == null) {
            return Collections.emptyList();
        }
        return outgoing;
    }

    public void setOutgoing(List<User> outgoing) {
        this.outgoing = outgoing;
    }
}
