/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging):
 * Firebase's servers cannot be reached here, so the push token is made on the device. The app calls
 * FirebaseMessaging.getInstance() without a Context, so the token is a random UUID kept in memory
 * for the life of the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The returned task is already complete; its listeners run on the main thread, as with the
     * real SDK.
     */
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }
}
