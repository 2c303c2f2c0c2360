// Plain stand-in for the platform: a directory user.
package org.prinevik.directory.model;

public class User {

    private final String username;
    private final String firstName;
    private final String lastName;

    /** Stand-in plumbing for ExtDirectoryManager. */
    public User(String username, String firstName, String lastName) {
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
