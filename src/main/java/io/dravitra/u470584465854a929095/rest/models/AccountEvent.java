/*
 * Reads one count from each of three untyped maps, casting the stored value to Double and
 * truncating it to int; a null map or an absent key throws NullPointerException.
 */
package io.dravitra.u470584465854a929095.rest.models;

import java.util.Map;

public class AccountEvent {


    private Map<String, Object> conversation;

    private Map<String, Object> friendRequest;

    private Map<String, Object> notification;


    public int getUnreadConversations() {
        return ((Double) conversation.get("total_unreads")).intValue();
    }

    public int getUnreadNotifications() {
        return ((Double) notification.get("total_unreads")).intValue();
    }

    public int getIncomingFriendRequests() {
        return ((Double) friendRequest.get("total_incoming_requests")).intValue();
    }
}
