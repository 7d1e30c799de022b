/*
 * Forwards runtime-permission grant and revoke requests for a package and user to a remote grant
 * service found by name through CtGrantBinder. The constructor makes one immediate lookup without
 * waiting. Each public call first runs initCheck, which waits up to 20 seconds for the service if
 * no proxy is held yet. If the remote side has died, the call looks the service up again and
 * retries itself. Any other remote failure becomes a RuntimeException.
 */
package CTOS;

import android.binder.aidl.IGrantService;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CtGrant {
    private static final String TAG = "CtGrant SDK";
    private static final String _VERSION = "0.0.4";
    private static final String SERVICE_NAME = "android.binder.GrantService";
    private static final String PM_NOT_RUNNING_ERR =
            "Error: Could not access the Package Manager.  Is the system running?";

    /**
     * Holds the binder found by the last lookup; initService reads it only after getAPIService
     * reports success.
     */
    private CtGrantBinder ctBinder = new CtGrantBinder();
    private Context mContext = null;
    private IGrantService mService = null;
    /**
     * Set true only once a lookup produced a non-null proxy, so later initCheck calls skip the
     * lookup.
     */
    private boolean init_flag = false;

    /**
     * Returns 0 on success and -1 otherwise; timeout is in seconds, and 0 means a single attempt
     * without sleeping.
     */
    private int initService(int timeout) {
        if (ctBinder.getAPIService(SERVICE_NAME, timeout) == 0) {
            mService = IGrantService.Stub.asInterface(ctBinder.getBinder());
            if (mService == null)
                return -1;
            init_flag = true;
            return 0;
        }
        else {
            init_flag = false;
            Log.d(TAG, "init timeout");
            return -1;
        }
    }

    /**
     * funName is used only for logging; returns 0 at once when already connected.
     */
    private int initCheck(String funName) {
        final int TIMEOUT = 20; //20sec
        Log.d(TAG, "Call " + funName);
        if (init_flag)
            return 0;
        else {
            Log.d(TAG, "Check service");
            return initService(TIMEOUT);
        }
    }

    public CtGrant(Context context) {
        Log.d(TAG, "version : " + _VERSION);
        // A timeout of 0 keeps the constructor from blocking, and a failed lookup is left for
        // initCheck to retry on the first call.
        initService(0);
    }

    /**
     * Reads the user's numeric id by reflection; any reflection failure is rethrown unchecked.
     */
    private int getUserIdentifier(UserHandle user) {
        int identifier = -10000;
        try {
            Class<?> cls = user.getClass();
            Method method = cls.getDeclaredMethod("getIdentifier");
            identifier = (Integer) method.invoke(user);

        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return identifier;
    }

    public void grantRuntimePermission(String packageName, String permissionName,
                                       UserHandle user) {
        try {
            // When the service cannot be reached even after waiting, the request is dropped
            // without an error.
            if ( initCheck("grantRuntimePermission") != 0)
                return;
            mService.grantRuntimePermission(packageName, permissionName, getUserIdentifier(user));
        } catch (DeadObjectException e) {
            // Reconnects with one attempt, then reruns the whole call, so its initCheck waits up
            // to 20 seconds if this attempt failed.
            initService(0);
            grantRuntimePermission( packageName,  permissionName,  user);
        } catch (RemoteException e) {
            throw new RuntimeException("Package manager has died", e);
        }
    }

    public void revokeRuntimePermission(String packageName, String permissionName,
                                        UserHandle user) {
        try {
            if ( initCheck("revokeRuntimePermission") != 0)
                return;
            mService.revokeRuntimePermission(packageName, permissionName, getUserIdentifier(user));
        } catch (DeadObjectException e) {
            initService(0);
            revokeRuntimePermission( packageName,  permissionName,  user);
        } catch (RemoteException e) {
            throw new RuntimeException("Package manager has died", e);
        }
    }
}
