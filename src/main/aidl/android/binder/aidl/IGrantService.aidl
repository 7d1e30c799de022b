package android.binder.aidl;

// Binder interface of the system service android.binder.GrantService
interface IGrantService {
    void grantRuntimePermission(String packageName, String permissionName, int userId);
    void revokeRuntimePermission(String packageName, String permissionName, int userId);
}
