/*
 * Checks CtGrant and CtGrantBinder under Robolectric against a GrantService binder registered in
 * ShadowServiceManager, which hands each grant or revoke to the application's PackageManager. Each
 * test starts from setUp: an installed package that requests CAMERA and RECORD_AUDIO, neither
 * granted, plus a freshly registered service. The tests then call CtGrant and read the result back
 * through PackageManager.checkPermission. The last two tests cover a service that is unavailable
 * when CtGrant is built, and a binder whose first call throws DeadObjectException.
 */
package CTOS;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.binder.GrantService;
import android.binder.aidl.IGrantService;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class CtGrantTest {
    /**
     * CtGrantBinder.getAPIService is expected to find the service under this same name.
     */
    private static final String SERVICE_NAME = "android.binder.GrantService";
    private static final String PKG = "com.example.app";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * GrantService is built from this same context, so grants made through the binder show up in
     * checkPermission here.
     */
    private final PackageManager pm = context.getPackageManager();
    private final UserHandle user = Process.myUserHandle();

    @Before
    public void setUp() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.requestedPermissions = new String[] {CAMERA, RECORD_AUDIO};
        // One flag per requested permission, all zero, so neither permission starts out granted.
        info.requestedPermissionsFlags = new int[2];
        shadowOf(pm).installPackage(info);
        register(new GrantService(context));
    }

    private void register(IGrantService service) {
        // Registering again under SERVICE_NAME is how reconnectsAfterDeadObject puts its failing
        // service in place of the one from setUp.
        ShadowServiceManager.addBinderService(SERVICE_NAME, IGrantService.class, service);
    }

    @Test
    public void grantGrantsOnlyTheAskedPermission() {
        new CtGrant(context).grantRuntimePermission(PKG, CAMERA, user);
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(CAMERA, PKG));
        // Checking RECORD_AUDIO shows that the grant changed only the permission that was asked
        // for.
        assertEquals(PERMISSION_DENIED, pm.checkPermission(RECORD_AUDIO, PKG));
    }

    @Test
    public void revokeDeniesAGrantedPermission() {
        // The grant goes straight through PackageManager, so only the revoke passes through
        // CtGrant.
        pm.grantRuntimePermission(PKG, CAMERA, user);
        new CtGrant(context).revokeRuntimePermission(PKG, CAMERA, user);
        assertEquals(PERMISSION_DENIED, pm.checkPermission(CAMERA, PKG));
    }

    @Test
    public void getAPIServiceFindsOnlyARegisteredService() {
        CtGrantBinder found = new CtGrantBinder();
        // getAPIService should return 0 and set a binder when the name is registered, and return
        // -1 with a null binder otherwise.
        assertEquals(0, found.getAPIService(SERVICE_NAME, 0));
        assertNotNull(found.getBinder());
        CtGrantBinder missing = new CtGrantBinder();
        assertEquals(-1, missing.getAPIService("android.binder.NoSuchService", 0));
        assertNull(missing.getBinder());
    }

    @Test
    public void connectsOnFirstCallWhenServiceWasDown() {
        ShadowServiceManager.setServiceAvailability(SERVICE_NAME, false);
        CtGrant grant = new CtGrant(context);
        // CtGrant was constructed while the service was unavailable, so the grant can only succeed
        // if CtGrant looks the service up again when it is called.
        ShadowServiceManager.setServiceAvailability(SERVICE_NAME, true);
        grant.grantRuntimePermission(PKG, CAMERA, user);
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(CAMERA, PKG));
    }

    @Test
    public void reconnectsAfterDeadObject() {
        register(new GrantService(context) {
            // Only the first call throws; the second reaches super, which grants through
            // PackageManager.
            private boolean died = false;

            @Override
            public void grantRuntimePermission(String packageName, String permissionName, int userId)
                    throws RemoteException {
                if (!died) {
                    died = true;
                    throw new DeadObjectException();
                }
                super.grantRuntimePermission(packageName, permissionName, userId);
            }
        });
        // A single call leads to a granted permission only if CtGrant catches the
        // DeadObjectException and repeats the call.
        new CtGrant(context).grantRuntimePermission(PKG, CAMERA, user);
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(CAMERA, PKG));
    }
}
