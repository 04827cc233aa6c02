// Stand-in for Firebase Auth (not served here): only the members this app calls.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException
{
    public FirebaseAuthInvalidCredentialsException(String message)
    {
        super(message);
    }
}
