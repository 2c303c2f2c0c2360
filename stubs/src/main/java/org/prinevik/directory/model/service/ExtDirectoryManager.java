// Plain stand-in for the platform: the directory (bean "directoryManager") over the stand-in's
// user list: one organization with one department and one group; users admin and cat.
package org.prinevik.directory.model.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.User;

public class ExtDirectoryManager {

    private static final String ORG_ID = "ORG";
    private final List<Organization> organizations = List.of(new Organization(ORG_ID, "Organization"));
    private final List<Department> departments = List.of(new Department("DEPT", "General", null));
    private final List<Group> groups = List.of(new Group("GROUP", "Users"));
    private final List<User> users = List.of(new User("admin", "Admin", "User"), new User("cat", "Cat", "User"));

    /**
     * The filter, start and rows arguments are ignored in this stub, which always returns the
     * whole fixed list, while the platform's directory filters and pages by them; sort is ignored
     * here too, and name order is used.
     */
    public Collection<Organization> getOrganizationsByFilter(String filter, String sort, boolean desc, Integer start, Integer rows) {
        return sorted(organizations, Organization::getName, desc);
    }

    public Collection<Department> getDepartmentsByOrganizationId(String filter, String orgId, String sort, boolean desc, Integer start, Integer rows) {
        return inOrganization(orgId) ? sorted(departments, Department::getName, desc) : List.of();
    }

    public Collection<Group> getGroupsByOrganizationId(String filter, String orgId, String sort, boolean desc, Integer start, Integer rows) {
        return inOrganization(orgId) ? sorted(groups, Group::getName, desc) : List.of();
    }

    /** The users of the organization (all when orgId is null), by first name, or by the sort field username/lastName. */
    public Collection<User> getUsers(String filter, String orgId, String deptId, String grade, String groupId, String roleId, String active, String sort, boolean desc, Integer start, Integer rows) {
        Function<User, String> key = "username".equals(sort) ? User::getUsername : "lastName".equals(sort) ? User::getLastName : User::getFirstName;
        return inOrganization(orgId) ? sorted(users, key, desc) : List.of();
    }

    private static boolean inOrganization(String orgId) {
        return orgId == null || ORG_ID.equals(orgId);
    }

    private static <T> List<T> sorted(List<T> list, Function<T, String> key, boolean desc) {
        List<T> result = new ArrayList<>(list);
        Comparator<T> comparator = Comparator.comparing(key);
        result.sort(desc ? comparator.reversed() : comparator);
        return result;
    }
}
