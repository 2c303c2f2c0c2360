// Plain stand-in for the platform: a directory group.
package org.prinevik.directory.model;

public class Group {

    private final String id;
    private final String name;

    /** Stand-in plumbing for ExtDirectoryManager. */
    public Group(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
