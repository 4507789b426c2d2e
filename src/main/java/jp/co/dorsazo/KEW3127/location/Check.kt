/*
 * Ties fused location tracking to an activity's lifecycle: as a lifecycle observer it starts
 * tracking on resume and stops it on pause. Starting checks, in order, that a location permission
 * is held and that the location setting is on, and only then requests updates. A missing
 * permission launches a request whose answer calls back into startTracking. A disabled setting
 * goes through the Play services and location-settings checks instead. Fixes from the fused
 * provider and the last known location, plus on/off signals from the LocationReceiver, all land in
 * one LocationTracker, which getLocationTracker exposes.
 */
package jp.co.dorsazo.KEW3127.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import permission.PermissionDialogLauncher
import tracking.LocationTracker
import java.io.Closeable

/**
 * Must be constructed before the activity reaches STARTED, because the registerForActivityResult
 * call in a property initializer throws once the activity has started.
 */
class Check(private val ctx: AppCompatActivity):
    LocationCallback(),
    LocationReceiver.LocationListener,
    DefaultLifecycleObserver,
    ActivityResultCallback<Map<String, Boolean>>,
    ActivityCompat.OnRequestPermissionsResultCallback,
    Closeable {

    private val locationClient =
        LocationServices.getFusedLocationProviderClient(ctx)

    /**
     * Because this object is the callback, the launcher's answers come back to onActivityResult.
     */
    private val permissionLauncher = ctx.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), this
    )

    private var state = PRIORITY_HIGH_ACCURACY

    private val locationTracker = LocationTracker()

    private var dialogShown = false

    /**
     * priority and interval (60 000 ms, one minute) feed both the update request and the settings
     * check, so both always describe the same request.
     */
    private var priority = PRIORITY_BALANCED

    private var interval = 60_000L

    private lateinit var receiver: LocationReceiver

    init {
        // With the observer added, onResume and onPause drive startTracking and stopTracking. If
        // the activity is already resumed, the lifecycle replays the missed events and tracking
        // starts at once.
        ctx.lifecycle.addObserver(this)
        // Each Check has its own receiver, registered with its own ctx.
        receiver = LocationReceiver().apply {
            start(ctx)
        }
        receiver.setListener(this)
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        // Only PERMISSIONS[1], coarse location, is checked here. Without it, no updates are
        // requested and nothing is reported to the caller.
        if(PackageManager.PERMISSION_GRANTED != PermissionChecker
            .checkSelfPermission(ctx, PERMISSIONS[1])
        ) return

        // Updates are delivered on the main looper to onLocationResult and onLocationAvailability
        // of this object.
        locationClient.requestLocationUpdates(
            LocationRequest.Builder(priority, interval).build(),
            this, ctx.mainLooper)
    }

    /**
     * Returns true only when Play services are available. On every other path it returns false,
     * and state becomes PRIORITY_NO_POWER, either at once or when a DialogFragment is later
     * destroyed.
     */
    private fun checkPlayServices() : Boolean {
        //Google Play Servicesが利用可能かチェック
        val apiAvailability = GoogleApiAvailability.getInstance()
        val code = apiAvailability.isGooglePlayServicesAvailable(ctx)
        if(ConnectionResult.SUCCESS == code) return true

        if(apiAvailability.isUserResolvableError(code) &&
            apiAvailability
                .showErrorDialogFragment(ctx, code, REQUEST_PLAY_SERVICES)
        ) {
            dialogShown = true
            ctx.supportFragmentManager
                .registerFragmentLifecycleCallbacks(
                    object : FragmentManager.FragmentLifecycleCallbacks() {
                        override fun onFragmentDestroyed(
                            fm: FragmentManager,
                            f: Fragment
                        ) {
                            // The callback sees every fragment of the activity, so the
                            // DialogFragment test and the dialogShown flag pick out the dismissal
                            // of the error dialog.
                            if(dialogShown && f is DialogFragment) setState(
                                PRIORITY_NO_POWER
                            )
                        }
                    }, false
                )
        } else {
            setState(PRIORITY_NO_POWER)
        }

        return false
    }

    private fun shouldShowPermissionRationale() : Boolean {
        return PERMISSIONS.map {
            ActivityCompat.shouldShowRequestPermissionRationale(ctx, it)
        }.any { it }
    }

    private fun setState(newState: Int) {
        // State changes are dropped while the activity is finishing.
        if(ctx.isFinishing) return

        state = newState
    }

    private fun isLocationEnabled() : Boolean {
        val lm = ctx
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // On API 28 and lower the compat helper is used; newer releases read the flag directly
        // from LocationManager.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            LocationManagerCompat.isLocationEnabled(lm)
        else lm.isLocationEnabled
    }

    /**
     * True when either permission is granted; for example, coarse granted and fine denied gives
     * true.
     */
    private fun hasLocationPermission() = PERMISSIONS.map {
        PackageManager.PERMISSION_GRANTED == ContextCompat
            .checkSelfPermission(ctx, it)
    }.any { it }

    @SuppressLint("MissingPermission")
    fun startTracking() {
        if(!hasLocationPermission()) {

            // From API 23 the registered launcher is used and its answer arrives in
            // onActivityResult. Below that, REQUEST_PERMISSIONS routes the answer to
            // onRequestPermissionsResult.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                permissionLauncher.launch(PERMISSIONS.toTypedArray())

            } else ActivityCompat
                .requestPermissions(ctx, PERMISSIONS.toTypedArray(), REQUEST_PERMISSIONS)

            // Tracking is not started here; it resumes only through the permission callbacks or
            // the next onResume.
            return
        }

        @Suppress("SENSELESS_COMPARISON")
        if(!isLocationEnabled()) {
            // On this path only requestLocationUpdates may run later, so setEnabled and the
            // last-location read below are skipped. Availability then comes from
            // onLocationAvailability.
            checkLocationSettings()
            return
        }

        // 位置情報の追跡は許可されています
        requestLocationUpdates()

        locationTracker.setEnabled(true)

        // The last known location can be null when no fix exists yet, and then nothing is
        // recorded. record takes longitude before latitude.
        locationClient.lastLocation
            .addOnSuccessListener {
                it?.let { location ->
                    locationTracker.record(location.longitude, location.latitude)
                }
            }

        // Restarts the receiver that stopTracking stopped on the previous pause.
        receiver.start(ctx)
    }

    fun stopTracking() {
        // The receiver and the updates that startTracking began with permission are removed.
        if(hasLocationPermission()) {
            receiver.stop(ctx)
            // Removing by the same callback object cancels the updates registered in
            // requestLocationUpdates.
            locationClient.removeLocationUpdates(this)
        }
    }

    private fun checkLocationSettings() {
        // Without Play services the settings check is skipped entirely.
        if(!checkPlayServices()) return
        //位置情報取得・取得設定が許可されているかチェック
        LocationServices.getSettingsClient(ctx).checkLocationSettings(
            LocationSettingsRequest.Builder()
                .setAlwaysShow(true)
                .addLocationRequest(
                    LocationRequest.Builder(interval)
                        .setPriority(priority)
                        .build())
                .build())
            .addOnCompleteListener {
                try {
                    // A non-successful task throws here as ApiException; only RESOLUTION_REQUIRED
                    // starts the system resolution dialog, here unless the failure listener below
                    // starts it from a ResolvableApiException.
                    it.getResult(ApiException::class.java)
                } catch (e: ApiException) {
                    // Status codes other than RESOLUTION_REQUIRED are ignored here.
                    when (e.statusCode) {
                        LocationSettingsStatusCodes
                            .RESOLUTION_REQUIRED -> if (e !is ResolvableApiException) {
                            try {
                                // The plain ApiException is wrapped in a ResolvableApiException
                                // built from its Status so that it can launch the system dialog.
                                // The dialog's answer goes to the activity with
                                // REQUEST_RESOLUTION.
                                ResolvableApiException(e.status)
                                    .startResolutionForResult(
                                        ctx,
                                        REQUEST_RESOLUTION)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }.addOnSuccessListener{
                // Settings already satisfy the request, so updates are requested straight away.
                requestLocationUpdates()
            }.addOnFailureListener {
                Log.d("KEW3127", it.localizedMessage)
                when (it) {
                    is ResolvableApiException -> {
                        try {
                            // startResolutionForResult returns Unit, so the let block runs right
                            // after the dialog is launched, before the user answers it.
                            it.startResolutionForResult(ctx,
                                REQUEST_RESOLUTION)
                                .let {
                                    Log.d("KEW3127", "startResolutionForResult.let")
                                    requestLocationUpdates()
                                }
                        } catch (sendEx: IntentSender.SendIntentException) {
                            Log.d("KEW3127", sendEx.localizedMessage)
                        }
                    }
                }
            }
    }

    fun getLocationTracker() = locationTracker

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        startTracking()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        stopTracking()
    }

    override fun close() {
        TODO("Not yet implemented")
    }

    /**
     * Availability reported by the fused provider switches the tracker on or off.
     */
    override fun onLocationAvailability(availability: LocationAvailability) {
        locationTracker.setEnabled(availability.isLocationAvailable)
    }

    /**
     * Only the newest location in a batch is recorded.
     */
    override fun onLocationResult(result: LocationResult) {
        result.lastLocation?.let { location ->
            locationTracker.record(location.longitude, location.latitude)
        }
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 1
        private const val REQUEST_RESOLUTION = 2
        private const val REQUEST_PLAY_SERVICES = 3

        private const val PRIORITY_HIGH_ACCURACY = 100
        private const val STATE_DENIED = 101
        private const val PRIORITY_BALANCED = 102
        private const val PRIORITY_LOW_POWER = 103
        private const val PRIORITY_NO_POWER = 104

        /**
         * Index 0 is fine location and index 1 is coarse. hasLocationPermission accepts either
         * one, requestLocationUpdates needs index 1, and the permission dialog is shown for index
         * 0.
         */
        private val PERMISSIONS = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * The receiver's location on/off signal also switches the tracker, so the last of the two
     * sources to report wins.
     */
    override fun onLocationEnabled(enabled: Boolean) {
        locationTracker.setEnabled(enabled)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray
    ) {
        Log.d("KEW3127", "onRequestPermissionsResult")
        Log.d("KEW3127", permissions[0])
        // Only answers to REQUEST_PERMISSIONS, the pre-API 23 path of startTracking, are handled.
        when(requestCode) {
            REQUEST_PERMISSIONS -> {
                if (grantResults.isNotEmpty() &&
                    permissions.isNotEmpty() &&
                    grantResults.size == permissions.size
                ) {
                    // Each denied entry sets STATE_DENIED. Then, if neither permission is held and
                    // no rationale would be shown, PermissionDialogLauncher shows its dialog for
                    // fine location.
                    grantResults.forEach {
                        if (PackageManager.PERMISSION_GRANTED != it)
                            setState(STATE_DENIED)
                    }

                    if (!hasLocationPermission() && !shouldShowPermissionRationale())
                        PermissionDialogLauncher().showDialog(
                            ctx.supportFragmentManager, Check.PERMISSIONS[0])
                }
            }
        }
    }

    override fun onActivityResult(result: Map<String, Boolean>) {
        Log.d("KEW3127", "onActivityResult")
        // Example: {FINE=false, COARSE=true} leaves one granted entry, so startTracking runs again
        // and passes its permission check. If every entry is false and no rationale would be
        // shown, the PermissionDialogLauncher dialog opens instead.
        val granted = result.filter { it.value }
        if(granted.size > 0) startTracking()
        else if (!shouldShowPermissionRationale())
            PermissionDialogLauncher().showDialog(
                ctx.supportFragmentManager, PERMISSIONS[0])
    }
}
