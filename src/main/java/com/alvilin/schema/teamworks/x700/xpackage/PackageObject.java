/*
 * Holds the id, name and type attributes of one object entry as strings, set once; each is null
 * when the descriptor lacked that attribute.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

/**
 * An &lt;object id=".." name=".." type=".."/&gt; of an export package's descriptor.
 */
public class PackageObject {
    private final String id;
    private final String name;
    private final String type;

    public PackageObject(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
