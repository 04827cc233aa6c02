// Stand-in for Firebase Realtime Database (not served here): only the members this app calls.
package com.google.firebase.database;

public class DatabaseReference
{
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path)
    {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString)
    {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /** Calls onChildAdded at once for each child the node already has. */
    public ChildEventListener addChildEventListener(ChildEventListener listener)
    {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener)
    {
        database.removeListener(path, listener);
    }

    /** A Map writes a subtree, null deletes the node; the listeners above it are told. */
    public void setValue(Object value)
    {
        database.write(path, value);
    }
}
