package com.calteto.app.utilities;

/**
 * A screen that lists the permissions it needs
 */
public interface PermissionsFragment {
    /**
     * The Android permission names this screen needs to work.
     */
    String[] requiredPermissions();
}
