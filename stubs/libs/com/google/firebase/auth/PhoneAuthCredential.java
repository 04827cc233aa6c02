// Stand-in for Firebase Auth (not served here): only the members this app calls.
package com.google.firebase.auth;

public class PhoneAuthCredential
{
    private final String smsCode;

    PhoneAuthCredential(String smsCode)
    {
        this.smsCode = smsCode;
    }

    public String getSmsCode()
    {
        return smsCode;
    }
}
