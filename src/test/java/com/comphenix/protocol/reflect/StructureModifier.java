// Stands in, for the tests only, for ProtocolLib's StructureModifier, whose static set-up needs a running Minecraft server.
package com.comphenix.protocol.reflect;

import java.util.List;

public class StructureModifier<T> {

    private final List<T> fields;

    public StructureModifier(List<T> fields) {
        this.fields = fields;
    }

    /**
     * An index past the last field throws IndexOutOfBoundsException.
     */
    public T read(int index) {
        return fields.get(index);
    }
}
