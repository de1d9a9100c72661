// Stand-in for the Firebase client (push service not available here): see README.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Hands out one random token, made on first use and kept for as long as the process runs.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
