// Stand-in for the CTOS device's system service android.binder.GrantService:
// hands each call to the platform's PackageManager, as the system does.
package android.binder;

import android.binder.aidl.IGrantService;
import android.content.Context;
import android.os.RemoteException;
import android.os.UserHandle;

public class GrantService extends IGrantService.Stub {
    private final Context mContext;

    public GrantService(Context context) {
        mContext = context;
    }

    @Override
    public void grantRuntimePermission(String packageName, String permissionName, int userId)
            throws RemoteException {
        mContext.getPackageManager().grantRuntimePermission(packageName, permissionName, UserHandle.of(userId));
    }

    @Override
    public void revokeRuntimePermission(String packageName, String permissionName, int userId)
            throws RemoteException {
        mContext.getPackageManager().revokeRuntimePermission(packageName, permissionName, UserHandle.of(userId));
    }
}
