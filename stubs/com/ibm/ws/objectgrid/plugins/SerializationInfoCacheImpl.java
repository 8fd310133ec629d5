// Stand-in for the data grid's registry of built-in serialization type ids. A type id may be
// registered for one class only.
package com.ibm.ws.objectgrid.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializationInfoCacheImpl {
    private static final Map<Short, GenericSerializationInfo> BY_ID = new ConcurrentHashMap<Short, GenericSerializationInfo>();

    public static void addAdditionalBuiltinSerializationInfo(GenericSerializationInfo info) {
        GenericSerializationInfo old = BY_ID.putIfAbsent(info.getTypeId(), info);
        if (old != null && !old.getStreamClass().getName().equals(info.getStreamClass().getName())) {
            throw new IllegalArgumentException("Serialization type id " + info.getTypeId() + " is already used by " + old.getStreamClass().getName());
        }
    }

    public static GenericSerializationInfo getBuiltinSerializationInfo(short typeId) {
        return BY_ID.get(typeId);
    }
}
