/*
 * Stand-in for EasyPermissions (the served 3.0.0 needs AndroidX, which cannot run beside support
 * 28): runtime permissions through ContextCompat/ActivityCompat and the support Fragment, with the
 * rationale shown first when the platform asks for one.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        request(activity, rationale, perms, () -> ActivityCompat.requestPermissions(activity, perms, requestCode));
    }

    public static void requestPermissions(Fragment fragment, String rationale, int requestCode, String... perms) {
        request(fragment.getActivity(), rationale, perms, () -> fragment.requestPermissions(perms, requestCode));
    }

    /**
     * This stub asks even when every permission is already held; EasyPermissions instead reports
     * such a request at once through onPermissionsGranted and the AfterPermissionGranted methods,
     * without asking.
     */
    private static void request(Activity activity, String rationale, String[] perms, Runnable ask) {
        boolean explain = false;
        for (String perm : perms) explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        if (!explain) {
            ask.run();
            return;
        }
        // Cancel only closes the dialog in this stub; in EasyPermissions the negative button
        // reports the permissions as denied to a host that implements PermissionCallbacks.
        new AlertDialog.Builder(activity).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ask.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Passes a permission result on: each receiver that implements PermissionCallbacks hears of the
     * granted and the denied permissions, and when all were granted each receiver's methods marked
     * with AfterPermissionGranted(requestCode) run.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                if (!denied.isEmpty()) ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
            if (!granted.isEmpty() && denied.isEmpty()) runAfterGranted(receiver, requestCode);
        }
    }

    private static void runAfterGranted(Object receiver, int requestCode) {
        for (Class<?> type = receiver.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                AfterPermissionGranted mark = method.getAnnotation(AfterPermissionGranted.class);
                if (mark == null || mark.value() != requestCode) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot run " + method, e);
                }
            }
        }
    }
}
