package com.solrelor.app.auth;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class LoginViewModel extends ViewModel
{
    public enum AuthenticationState
    {
        AUTHENTICATED,
        INVALID_AUTHENTICATION,
        UNAUTHENTICATED
    }

    public MutableLiveData<AuthenticationState> authenticationState = new MutableLiveData<>();

    public void UpdateAuthenticationState(AuthenticationState state)
    {
        authenticationState.setValue(state);
    }
}
