// Stand-in for Firebase Realtime Database (not served here): only the members this app calls.
package com.google.firebase.database;

/** Never raised here: the in-memory database does not cancel listeners. */
public class DatabaseError
{
    private final String message;

    DatabaseError(String message)
    {
        this.message = message;
    }

    public RuntimeException toException()
    {
        return new RuntimeException(message);
    }
}
