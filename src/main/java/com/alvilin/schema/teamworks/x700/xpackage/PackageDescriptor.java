/*
 * Reads a package descriptor element into plain objects: the target snapshot id, one PackageObject
 * per object child and one PackageFile per file child, kept in document order. Target, Snapshot,
 * Objects and Files are holders. Their lists are filled only by this constructor, but the getters
 * hand out the live lists.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The descriptor of an export package, META-INF/package.xml:
 * &lt;package&gt;&lt;target&gt;&lt;snapshot id=".."/&gt;&lt;/target&gt;&lt;objects&gt;&lt;object .../&gt;...&lt;/objects&gt;
 * &lt;files&gt;&lt;file .../&gt;...&lt;/files&gt;&lt;/package&gt;
 */
public class PackageDescriptor {
    private final Target target;
    private final Objects objects = new Objects();
    private final Files files = new Files();

    public PackageDescriptor(Element pack) {
        // The target, target/snapshot, objects and files children must all be present, or the
        // chained getChild calls throw NullPointerException; an absent attribute becomes a null
        // value.
        target = new Target(new Snapshot(pack.getChild("target").getChild("snapshot").getAttributeValue("id")));
        // getChildren returns a raw List in JDOM, hence the cast of each item to Element.
        for (Object o : pack.getChild("objects").getChildren("object")) {
            Element object = (Element) o;
            objects.objectList.add(new PackageObject(object.getAttributeValue("id"), object.getAttributeValue("name"),
                    object.getAttributeValue("type")));
        }
        for (Object o : pack.getChild("files").getChildren("file")) {
            Element file = (Element) o;
            files.fileList.add(new PackageFile(file.getAttributeValue("id"), file.getAttributeValue("path")));
        }
    }

    public Target getTarget() {
        return target;
    }

    public Objects getObjects() {
        return objects;
    }

    public Files getFiles() {
        return files;
    }

    public static class Target {
        private final Snapshot snapshot;

        private Target(Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    public static class Snapshot {
        private final String id;

        private Snapshot(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static class Objects {
        private final List<PackageObject> objectList = new ArrayList<PackageObject>();

        /**
         * Returns the list itself, so a caller's changes are seen by every later reader of this
         * descriptor.
         */
        public List<PackageObject> getObjectList() {
            return objectList;
        }
    }

    public static class Files {
        private final List<PackageFile> fileList = new ArrayList<PackageFile>();

        public List<PackageFile> getFileList() {
            return fileList;
        }
    }
}
