package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

final public class PermissionHelper {
    public static final PermissionChecks INSTANCE = new PermissionChecks();

    public static final class PermissionChecks {
        private PermissionChecks() {
        }

        public boolean isGranted(Context _c, String _permission) {
            // Before API 23 permissions are granted at install time, so every permission counts as
            // held.
            if (Build.VERSION.SDK_INT < 23) return true;
            return _c.checkSelfPermission(_permission) == PackageManager.PERMISSION_GRANTED;
        }

        public String getRationale(Context ctx, String permission) {
            // Every Bluetooth permission maps to the same P_BLUETOOTH text; anything unmatched
            // falls back to the platform's unknown-name string rather than null.
            if (permission.contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION))
                return ctx.getString(R.string.F_COARSE);
            else if (permission.contentEquals(Manifest.permission.ACCESS_FINE_LOCATION))
                return ctx.getString(R.string.P_FINE);
            else if (permission.contentEquals(Manifest.permission.BLUETOOTH))
                return ctx.getString(R.string.P_BLUETOOTH);
            else if (permission.contentEquals(Manifest.permission.BLUETOOTH_ADMIN))
                return ctx.getString(R.string.P_BLUETOOTH);
            else if (permission.contentEquals(Manifest.permission.BLUETOOTH_CONNECT))
                return ctx.getString(R.string.P_BLUETOOTH);
            else if (permission.contentEquals(Manifest.permission.BLUETOOTH_SCAN))
                return ctx.getString(R.string.P_BLUETOOTH);
            else if (permission.contentEquals(Manifest.permission.BLUETOOTH_ADVERTISE))
                return ctx.getString(R.string.P_BLUETOOTH);
            else if (permission.contentEquals(Manifest.permission.BLUETOOTH_PRIVILEGED))
                return ctx.getString(R.string.P_BLUETOOTH);
            else return ctx.getString(android.R.string.unknownName);
        }

        public boolean shouldShowRationale(Activity _a, String _permission) {
            // Before API 23 this always returns true, which makes request() show the rationale
            // instead of asking whenever permissions are missing.
            if (Build.VERSION.SDK_INT >= 23)
                return ActivityCompat.shouldShowRequestPermissionRationale(_a, _permission);
            else return true;
        }
    }
}
