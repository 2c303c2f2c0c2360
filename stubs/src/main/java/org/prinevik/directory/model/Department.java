// Plain stand-in for the platform: a directory department.
package org.prinevik.directory.model;

public class Department {

    private final String id;
    private final String name;
    private final String treeStructure;

    /** Stand-in plumbing for ExtDirectoryManager. */
    public Department(String id, String name, String treeStructure) {
        this.id = id;
        this.name = name;
        this.treeStructure = treeStructure;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTreeStructure() {
        return treeStructure;
    }
}
