/*
 * Shows an alert dialog for one permission that explains it and offers to open the app's settings
 * page. showDialog builds the fragment through the companion's newInstance, which stores the
 * permission name in the fragment's arguments under the permission key, then shows it under the
 * shared tag. When the dialog is created, onCreateDialog reads that name back and asks
 * PermissionHelper.INSTANCE for its rationale text to fill the message. It also wires a positive
 * button that launches the system application-details screen and a negative button that only
 * dismisses.
 */
package permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public final class PermissionDialogLauncher {
    public PermissionDialogLauncher() {}

    /**
     * The tag passed here is the one the companion returns, so a caller can look the shown
     * fragment up in the manager by that tag.
     */
    public final void showDialog(@NonNull FragmentManager mng, @NonNull String permission) {
        final PermissionAlertDialogFragment.Companion _comp = PermissionAlertDialogFragment.COMPANION;
        _comp.newInstance(permission).show(mng, _comp.getTag());
    }

    public static final class PermissionAlertDialogFragment extends DialogFragment {
        public static final Companion COMPANION = new Companion();
        private static final String TAG = "PermissionAlertDialogFragment";
        private static final String ARG_PERMISSION = "permissionName";
        public static String getDialogTag() {
            return TAG;
        }
        public static String getArgPermissionKey() {
            return ARG_PERMISSION;
        }

        /**
         * Holds the factory and the tag and key accessors; its constructor is private, so
         * COMPANION is its only instance.
         */
        public static final class Companion {
            private Companion() {}

            public final String getTag() {
                return PermissionAlertDialogFragment.getDialogTag();
            }

            public final String getArgPermissionKey() {
                return PermissionAlertDialogFragment.getArgPermissionKey();
            }

            @NonNull
            public final PermissionAlertDialogFragment newInstance(@NonNull String permission) {
                final Bundle _bundle = new Bundle();
                final PermissionAlertDialogFragment fragment = new PermissionAlertDialogFragment();
                _bundle.putString(this.getArgPermissionKey(), permission);
                fragment.setArguments(_bundle);
                return fragment;
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Arguments are null when the fragment was built without newInstance; the permission
            // then stays null.
            @Nullable BaseBundle arg = this.getArguments();
            String _permission = null;
            if (arg != null) {
                _permission = arg.getString(getArgPermissionKey());
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message is set only when getContext() is non-null; otherwise the dialog shows just
            // the buttons.
            if (getContext() != null) {
                final String _message;
                if (_permission == null) {
                    _message = _permission + getString(R.string.permission_dialog_message);
                } else {
                    // The rationale is a string resource chosen by permission name, with a generic
                    // fallback for names PermissionHelper does not list, and it is formatted into
                    // the message resource.
                    _message = getString(R.string.permission_dialog_message,
                        PermissionHelper.INSTANCE.getRationale(requireContext(), _permission));
                }
                builder.setMessage(_message);
            }
            builder.setPositiveButton(R.string.open_settings, (dialog, which) -> {
                Log.d("Dialog", "Pos");
                final Intent intent = new Intent();
                // The settings screen is picked for this app by a package URI, "package:" followed
                // by the activity's package name.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                final Context context = getActivity();
                intent.setData(Uri.parse("package:" + (context != null ? context.getPackageName() : null)));
                // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS start settings in its own task,
                // drop it once the user leaves, and keep that task out of the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                final Context startContext = getActivity();
                // Launching is skipped when the fragment has no activity, but the dialog is still
                // dismissed.
                if (startContext != null) {
                    startContext.startActivity(intent);
                }
                dismiss();
            });

            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                Log.d("Dialog", "Neg");
                dismiss();
            });

            return builder.create();
        }
    }
}
