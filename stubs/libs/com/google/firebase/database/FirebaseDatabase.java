// Stand-in for Firebase Realtime Database (not served here): only the members this app calls, on an in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tree is nested TreeMaps with leaf values (whole numbers stored as Long). A write never
 * changes a map in place: it copies the maps along its path, so the tree read before a write can
 * be compared with the tree after it. Child listeners are called synchronously on the writing
 * thread.
 */
public class FirebaseDatabase
{
    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration
    {
        final String path;
        final ChildEventListener listener;

        Registration(String path, ChildEventListener listener)
        {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance()
    {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Test entry point: the next getInstance() returns an empty database with no listeners. */
    public static synchronized void reset()
    {
        instance = null;
    }

    /**
     * Ignored in this stub. In Firebase, enabling persistence keeps the data on disk across app
     * restarts.
     */
    public void setPersistenceEnabled(boolean isEnabled)
    {
    }

    public DatabaseReference getReference()
    {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path)
    {
        return getReference().child(path);
    }

    synchronized void addListener(String path, ChildEventListener listener)
    {
        registrations.add(new Registration(path, listener));
        for (Map.Entry<String, Object> child : childrenAt(path).entrySet())
        {
            listener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), null);
        }
    }

    synchronized void removeListener(String path, ChildEventListener listener)
    {
        for (int i = registrations.size() - 1; i >= 0; i--)
        {
            if (registrations.get(i).path.equals(path) && registrations.get(i).listener == listener) registrations.remove(i);
        }
    }

    synchronized void write(String path, Object value)
    {
        List<Registration> listening = new ArrayList<>(registrations);
        List<Map<String, Object>> before = new ArrayList<>();
        for (Registration registration : listening)
        {
            before.add(childrenAt(registration.path));
        }

        root = put(root, segments(path), 0, normalise(value));

        for (int i = 0; i < listening.size(); i++)
        {
            ChildEventListener listener = listening.get(i).listener;
            Map<String, Object> oldChildren = before.get(i);
            Map<String, Object> newChildren = childrenAt(listening.get(i).path);
            for (Map.Entry<String, Object> child : oldChildren.entrySet())
            {
                if (!newChildren.containsKey(child.getKey())) listener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
            }
            for (Map.Entry<String, Object> child : newChildren.entrySet())
            {
                Object oldValue = oldChildren.get(child.getKey());
                // previousChildName is always null here. Firebase passes the key of the sibling
                // that comes before the child.
                if (oldValue == null) listener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), null);
                else if (!oldValue.equals(child.getValue())) listener.onChildChanged(new DataSnapshot(child.getKey(), child.getValue()), null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> childrenAt(String path)
    {
        Object node = new DataSnapshot(null, root).child(path).getValue();
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /**
     * Keys are not checked here: Firebase throws a DatabaseException for a path containing '.',
     * '#', '$', '[' or ']', which this stub stores as given.
     */
    static String[] segments(String path)
    {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/"))
        {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int index, Object value)
    {
        if (index == segments.length) return value;
        Map<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = put(copy.get(segments[index]), segments, index + 1, value);
        if (child == null) copy.remove(segments[index]);
        else copy.put(segments[index], child);
        return copy.isEmpty() ? null : copy;
    }

    /** Maps become TreeMaps without null or empty entries; Integer, Short and Byte become Long. */
    private static Object normalise(Object value)
    {
        if (value instanceof Map)
        {
            Map<String, Object> copy = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                Object child = normalise(entry.getValue());
                if (child != null) copy.put(entry.getKey().toString(), child);
            }
            return copy.isEmpty() ? null : copy;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        return value;
    }
}
