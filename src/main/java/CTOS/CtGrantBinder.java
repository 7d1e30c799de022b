/*
 * Finds a named system service binder by calling ServiceManager.getService through reflection,
 * polling once per second when asked to wait. The result is kept in a field that getBinder
 * returns.
 */
package CTOS;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class CtGrantBinder {

    private final String TAG = "CtBinder";
    private final String Version= "0.0.1";

    private IBinder binder = null;

    public CtGrantBinder() {
        android.util.Log.i(TAG,"VR_"+Version);
    }

    public IBinder getBinder() {
        return binder;
    }

    /**
     *
     * @param name  service name
     * @param timeout sec
     * @return 0:success , -1:fail
     */
    public int getAPIService(String name, int timeout) {
        // With timeout 3 this makes up to three attempts, each followed by a one-second sleep,
        // then a final attempt, so timeout+1 attempts in all; 0 or less gives one attempt.
        for (int con = 0; con < timeout; con++) {
            if (0 == getAPIService(name))
                return 0;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return getAPIService(name);
    }

    private int getAPIService(String name) {
        try {
            Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            // If reflection throws, binder keeps its previous value, and the result below depends
            // on that value.
            binder = (IBinder) getService.invoke(null, name);
        } catch (Exception e) {
            android.util.Log.d(TAG, e.toString());
        }
        if (binder != null) {
            android.util.Log.d(TAG, "Find binder " + name);
            return 0;
        } else {
            android.util.Log.d(TAG, "Service is null " + name);
            return -1;
        }
    }
}
