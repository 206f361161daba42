/*
 * Reads and sets app op 15 for this app's own uid and package through AppOpsManager, calling its
 * checkOp and setMode methods by reflection. Both public methods look up the uid with getUid and
 * pass it along with the package name. Any reflection failure is logged and becomes a false result
 * instead of being thrown. Setting the mode is only attempted below Lollipop.
 */
package pt.solnotra.solnotra.lib;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AppOpsHelper {

    /**
     * True only when the reflective check returned an Integer equal to MODE_ALLOWED; a null result
     * from a failed call, or any other mode, gives false.
     */
    public static boolean isAppOpAllowed(Context context) {
        // app op code 15
        Object op = checkAppOp(context, 15, getUid(context));
        if (op instanceof Integer) return (Integer) op == AppOpsManager.MODE_ALLOWED;
        return false;
    }

    public static boolean setAppOpAllowed(Context context, boolean allowed) {
        boolean success = false;
        // On Lollipop and above nothing is changed and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            int uid = getUid(context);
            // Denial maps to MODE_IGNORED, not MODE_ERRORED.
            int mode = allowed ?
                    AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED;

            success = setAppOpMode(context, 15, uid, mode);
        }

        return success;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Object checkAppOp(Context context, int appOp, int uid) {
        AppOpsManager mgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class<? extends AppOpsManager> klass = mgr.getClass();
        try {
            Method method = klass.getMethod("checkOp",
                    new Class[] {Integer.TYPE, Integer.TYPE, String.class});

            // The arguments are autoboxed to match the (int, int, String) signature, and the
            // returned Object is the mode as an Integer.
            return method.invoke(mgr, appOp, uid, context.getPackageName());

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean setAppOpMode(Context context, int appOp, int uid, int mode) {
        AppOpsManager mgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class<? extends AppOpsManager> klass = mgr.getClass();
        try {
            Method method = klass.getMethod("setMode",
                    new Class[] {Integer.TYPE,Integer.TYPE,String.class,Integer.TYPE});

            // True means only that the reflective call returned without throwing.
            method.invoke(mgr, appOp, uid, context.getPackageName(), mode);
            return true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static int getUid(Context context) {
        // Stays 0 if the package lookup fails, so callers then query or set the op for uid 0.
        int uid = 0;

        try {
            ApplicationInfo appinfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            uid = appinfo.uid;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return uid;
    }
}
