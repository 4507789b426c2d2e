/*
 * Collects a set of runtime permissions, asks the system for them when any is not yet granted, and
 * turns the answers into toasts and listener calls. Subclasses supply the request code and add
 * permissions before request is called. request either reports a rationale through the listener,
 * or launches the result launcher registered in the constructor on API 23 and above, or falls back
 * to ActivityCompat with the request code. Answers are handled in onActivityResult or
 * onRequestPermissionsResult respectively, and both share the listener, the toast flag and the
 * checks from PermissionHelper.INSTANCE.
 */
package permission;

import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PermissionRequester implements ActivityResultCallback<Map<String, Boolean>>, ActivityCompat.OnRequestPermissionsResultCallback {
    private final List<String> permissions;
    private PermissionListener listener;
    private boolean rationaleEnabled;
    private boolean toastOnDenied;

    @NonNull
    private final ActivityResultLauncher<String[]> launcher;
    @NonNull
    private final AppCompatActivity activity;
    public abstract int getRequestCode();

    /**
     * registerForActivityResult is called here, so the requester has to be built before the
     * activity reaches the started state.
     */
    public PermissionRequester(final AppCompatActivity ctx) {
        this.activity = ctx;
        this.launcher = ctx.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this);
        this.permissions = new ArrayList<>();
        this.rationaleEnabled = true;
        this.toastOnDenied = true;
    }

    @NonNull
    protected final AppCompatActivity getActivity() {
        return activity;
    }

    public final void setRationaleEnabled(final boolean _rationaleEnable) {
        this.rationaleEnabled = _rationaleEnable;
    }

    public final void setListener(final PermissionListener event) {
        this.listener = event;
    }

    public final void setToastOnDenied(final boolean _enableToast) {
        this.toastOnDenied = _enableToast;
    }

    /**
     * Counts the permissions whose rationale should be shown and returns true only when that count
     * equals the list size, so an empty list also gives true.
     */
    private boolean allShouldShowRationale() {
        int _allShow = 0;
        for (String permission: permissions)
            if (PermissionHelper.INSTANCE.shouldShowRationale(activity, permission))
                ++_allShow;
        return (permissions.size() == _allShow);
    }

    public final boolean hasAllPermissions() {
        // With no permissions added there is nothing to grant, so request returns at once.
        if (permissions.isEmpty()) return true;
        boolean _hasAll = true;
        for (String _permission: permissions)
            if (!PermissionHelper.INSTANCE.isGranted(activity, _permission)) {
                _hasAll = false;
                break;
            }
        return _hasAll;
    }

    /**
     * Add each permission on a separate call
     */
    public final void addPermission(String permission) {
        // Duplicates are ignored, so each permission is asked for and reported once per request.
        if (permissions.contains(permission)) return;
        this.permissions.add(permission);
    }

    @Override
    public void onActivityResult(@Nullable Map<String, Boolean> result) {
        if (result == null) return;
        boolean _granted;
        for (Map.Entry<String, Boolean> _permEntry: result.entrySet()) {
            _granted = result.getOrDefault(_permEntry.getKey(), false);
            final PermissionHelper.PermissionChecks _permissions = PermissionHelper.INSTANCE;
            final boolean _showRationale = _permissions.shouldShowRationale(activity, _permEntry.getKey());
            // A denied permission with toasts on shows one toast naming its rationale and ends the
            // loop, so the listener hears nothing for it or for later entries; entries whose
            // rationale should be shown are passed over without a listener call.
            if (!_granted && toastOnDenied) {
                Toast.makeText(
                    activity, activity.getString(R.string.permission_denied,
                    _permissions.getRationale(activity, _permEntry.getKey())
                ), Toast.LENGTH_SHORT).show();
                return;
            } else if (!_showRationale) {
                // A listener returning true stops the loop over the remaining results.
                if (listener != null && listener.onPermissionResult(_permEntry.getKey(), _granted)) return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        @NonNull final String[] permissions,
    @NonNull final int[] grantResults
        ) {
        // Results carrying another request code are ignored, as they answer some other request.
        if (requestCode !=  getRequestCode()) return;
        if (grantResults.length != 0 && permissions.length != 0)
            for (int i = 0, _max = permissions.length; i < _max; ++i) {
                boolean _allowed = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                final PermissionHelper.PermissionChecks _permissions = PermissionHelper.INSTANCE;
                final boolean _showRationale = _permissions.shouldShowRationale(activity, permissions[i]);
                // Same rule as the launcher path: the first denial with toasts on shows a toast
                // and stops, and entries whose rationale should be shown are passed over.
                if (!_allowed && toastOnDenied){
                    Toast.makeText(
                        activity, activity.getString(R.string.permission_denied,
                            _permissions.getRationale(activity, permissions[i])
                        ), Toast.LENGTH_SHORT).show();
                    break;
                } else if (!_showRationale) {
                    // Without a listener nothing can be reported, so the loop ends here.
                    if (listener == null) return;
                    if (listener.onPermissionResult(permissions[i], _allowed)) break;
                }
            }
    }

    public final void request() {
        if (hasAllPermissions()) return;

        // If each permission needs explanation the caller is told to show a rationale first and no
        // system prompt appears, unless rationales are disabled.
        if (rationaleEnabled && allShouldShowRationale()) {
            // Only the first permission is named, with granted false, even though every permission
            // needed a rationale.
            if (listener != null) listener.onShowRationale(permissions.get(0), false);
            return;
        }

        // For example, on API 31 the list goes as an array to the launcher; on API 22 it goes
        // through ActivityCompat with the subclass's code, 3127 for PermissionHelper.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT)
            launcher.launch(permissions.toArray(new String[0]));
        else
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), getRequestCode());
    }
}
