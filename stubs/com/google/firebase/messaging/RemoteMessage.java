// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging, used
// through a two-class stand-in here): one push message handed to FirebaseMessagingService.
package com.google.firebase.messaging;

public class RemoteMessage {
}
