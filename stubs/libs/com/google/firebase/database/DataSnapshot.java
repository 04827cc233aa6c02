// Stand-in for Firebase Realtime Database (not served here): only the members this app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot
{
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public Object getValue()
    {
        return value;
    }

    public <T> T getValue(Class<T> valueType)
    {
        // Only casts the stored value, so reading a Map node as a model class throws
        // ClassCastException here, where Firebase would map the node's fields onto that class.
        return valueType.cast(value);
    }

    public DataSnapshot child(String path)
    {
        Object node = value;
        String name = key;
        for (String segment : FirebaseDatabase.segments(path))
        {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            name = segment;
        }
        return new DataSnapshot(name, node);
    }

    public Iterable<DataSnapshot> getChildren()
    {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
        {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                children.add(new DataSnapshot(entry.getKey().toString(), entry.getValue()));
            }
        }
        return children;
    }
}
