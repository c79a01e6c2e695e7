/*
 * Routes permission requests and Bluetooth-enable requests through the activity and matches the
 * answers back to the callers. Each permission request that reaches the system gets a fresh
 * request code, kept in pendingPermissions until onRequestPermissionsResult removes and answers
 * it; a request already granted is answered at once. Enable requests share one code and queue
 * their runnables in pendingEnable, so one system dialog serves them all and onActivityResult runs
 * the queue whatever the user chose. The activity must forward onCreate, onActivityResult and
 * onRequestPermissionsResult for any callback to run.
 */
package app.permissions;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Asks the user for permissions and for Bluetooth on behalf of the code the activity hosts; the
 * activity forwards its results here.
 */
public class ActivityDelegate {
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    private final Activity activity;
    private final HashMap<Integer, PermissionCallback> pendingPermissions = new HashMap<>();
    private final ArrayList<Runnable> pendingEnable = new ArrayList<>();
    /**
     * Grows by one for each request sent to the system, so each pending callback has its own key.
     */
    private int nextRequestCode = 100;

    public ActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    private static String[] blePermissions() {
        // From Android 12 (API 31) the scan and connect permissions are asked for; before that,
        // fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private int check(String[] permissions) {
        for (String permission : permissions) {
            if (checkPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // A single permission that is not granted makes the whole set denied.
                return PackageManager.PERMISSION_DENIED;
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    private void request(PermissionCallback callback, String[] permissions) {
        if (check(permissions) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionResult(PackageManager.PERMISSION_GRANTED);
            return;
        }
        int requestCode = nextRequestCode++;
        pendingPermissions.put(requestCode, callback);
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Requests made before the activity was created again get no answer.
     */
    public void onCreate() {
        pendingPermissions.clear();
        pendingEnable.clear();
    }

    public int checkPermission(String permission) {
        return activity.checkSelfPermission(permission);
    }

    public void requestPermission(PermissionCallback callback, String permission) {
        request(callback, new String[]{permission});
    }

    public void checkPermissions(PermissionCallback callback) {
        callback.onPermissionResult(check(blePermissions()));
    }

    public void requestPermissions(PermissionCallback callback) {
        request(callback, blePermissions());
    }

    /**
     * Asks for the Bluetooth permissions, then for Bluetooth to be turned on when it is off, and
     * runs next either way; next checks what it needs.
     */
    public void ensurePermissions(Runnable next) {
        requestPermissions(result -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (result != PackageManager.PERMISSION_GRANTED || adapter == null || adapter.isEnabled()) {
                next.run();
                return;
            }
            pendingEnable.add(next);
            // Only the first queued runnable opens the enable dialog; later ones wait for the same
            // result.
            if (pendingEnable.size() == 1) {
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_ENABLE_BLUETOOTH) {
            return;
        }
        // Copies and clears before running, so a runnable that calls ensurePermissions again
        // starts a new queue and a new dialog rather than changing the list being walked.
        ArrayList<Runnable> callbacks = new ArrayList<>(pendingEnable);
        pendingEnable.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pendingPermissions.remove(requestCode);
        if (callback == null) {
            return;
        }
        // An empty grantResults counts as denied; otherwise every entry must be granted for the
        // result to be granted.
        int result = grantResults.length > 0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                result = PackageManager.PERMISSION_DENIED;
            }
        }
        callback.onPermissionResult(result);
    }
}
