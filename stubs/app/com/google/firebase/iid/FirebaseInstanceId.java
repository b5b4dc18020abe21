/*
 * Stand-in for Firebase's instance id (firebase-iid), compiled with the app: the served versions
 * need AndroidX and Google's servers. Only the members the app calls. The token is made on the
 * phone and kept until FirebaseInstanceIdService is told to refresh it.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    synchronized void refreshToken() {
        token = null;
    }
}
