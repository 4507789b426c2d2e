package permission;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The requester for Bluetooth: asks for Bluetooth to be turned on, and for the scan, connect and
 * location permissions that the running API level needs.
 */
final public class PermissionHelper extends PermissionRequester {
    public static final PermissionChecks INSTANCE = new PermissionChecks();
    private static final int REQUEST_CODE = 3127;
    private boolean requestEnable;

    public PermissionHelper(final AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public boolean isEnabled() {
        final BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Shows the system's request to turn Bluetooth on. From API 31 that needs BLUETOOTH_CONNECT, so
     * while it is missing the permissions are asked for instead.
     */
    public void requestEnable() {
        if (!requestEnable || isEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !INSTANCE.isGranted(getActivity(), Manifest.permission.BLUETOOTH_CONNECT)) {
            request();
            return;
        }
        getActivity().startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public void setRequestEnable(final boolean enable) {
        this.requestEnable = enable;
    }

    /** Discovery needs BLUETOOTH_SCAN from API 31; before that BLUETOOTH_ADMIN is granted at install. */
    public void setRequestScan(final boolean scan) {
        if (scan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) addPermission(Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Connecting needs BLUETOOTH_CONNECT from API 31; before that BLUETOOTH is granted at install. */
    public void setRequestConnect(final boolean connect) {
        if (connect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) addPermission(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Discovery results need the location permission (the manifest does not mark scanning as never
     * used for location); from API 31 fine location is only granted when coarse is asked for too.
     */
    public void setRequestLocation(final boolean location) {
        if (!location) return;
        addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static final class PermissionChecks {
        private PermissionChecks() {
        }

        public boolean isGranted(Context _c, String _permission) {
            // Before API 23 permissions are granted at install time, so every permission counts as
            // held.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return ActivityCompat.shouldShowRequestPermissionRationale(_a, _permission);
            else return true;
        }
    }
}
