package com.alvilin.schema.teamworks.x700.xpackage;

/**
 * A &lt;file id=".." path=".."/&gt; of an export package's descriptor: the file of the
 * object with that id, at that path in the package.
 */
public class PackageFile {
    private final String id;
    private final String path;

    /**
     * Either value is null when its attribute is missing from the descriptor.
     */
    public PackageFile(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
