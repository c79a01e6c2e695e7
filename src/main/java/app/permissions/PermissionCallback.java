package app.permissions;

public interface PermissionCallback {
    /**
     * PackageManager.PERMISSION_GRANTED when every permission asked for is granted, else
     * PackageManager.PERMISSION_DENIED.
     */
    void onPermissionResult(int result);
}
