package permission;

public interface PermissionListener {
    /**
     * @return true to stop handling the remaining results
     */
    boolean onPermissionResult(String aPermission, boolean isGranted);
    /**
     * Called from request() with only the first added permission when every added permission wants
     * a rationale.
     */
    void onShowRationale(String aPermission, boolean isGranted);
}
