// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging,
// used through a two-class stand-in here): a Service whose subclasses are handed incoming messages
// and new registration tokens. Nothing delivers push messages on this machine.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    /** Called for each message that arrives while the app runs. */
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    /** Called when the device gets a new registration token. */
    public void onNewToken(@NonNull String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
