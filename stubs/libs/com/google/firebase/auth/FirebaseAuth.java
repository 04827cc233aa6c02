// Stand-in for Firebase Auth (not served here): only the members this app calls.
package com.google.firebase.auth;

public class FirebaseAuth
{
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance()
    {
        return instance;
    }
}
