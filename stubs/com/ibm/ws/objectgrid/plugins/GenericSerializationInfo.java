// Stand-in for the data grid's serialization descriptor: a class descriptor paired with the short
// type id the grid writes in place of the class name.
package com.ibm.ws.objectgrid.plugins;

import java.io.ObjectStreamClass;

public class GenericSerializationInfo {
    private final ObjectStreamClass streamClass;
    private final short typeId;

    public GenericSerializationInfo(ObjectStreamClass streamClass, short typeId) {
        this.streamClass = streamClass;
        this.typeId = typeId;
    }

    public ObjectStreamClass getStreamClass() {
        return streamClass;
    }

    public short getTypeId() {
        return typeId;
    }
}
