/*
 * Forwards Firebase token refreshes and data-only messages to SelroraPush, always passing the
 * application context rather than the service.
 */
package com.selrora.webapp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SelroraMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { SelroraPush.newToken(getApplicationContext(), token); }
    @Override public void onMessageReceived(RemoteMessage message) {
        // Only data-only messages are handled here.
        if (message.getNotification() != null) return;
        // Sends the sender, the data map and whether the message arrived at high priority.
        SelroraPush.receive(getApplicationContext(), message.getFrom(), message.getData(),
                message.getPriority() == RemoteMessage.PRIORITY_HIGH);
    }
}
