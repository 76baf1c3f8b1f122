// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.permission.UserRole: its permissions come from the setting asu.role.<role>.permissions (comma list of <dialogGUID>:<permission>).
package com.quaretec.shr.metadata.objects.permission;

import java.util.Arrays;
import java.util.List;

import com.quaretec.shr.util.GUID;

public class UserRole {
    private final List<String> permissions;

    public UserRole(String permissions) { this.permissions = Arrays.asList(permissions.trim().split("\\s*,\\s*")); }

    public boolean hasPermission(GUID dialogGUID, String permission) { return permissions.contains(dialogGUID + ":" + permission); }
}
