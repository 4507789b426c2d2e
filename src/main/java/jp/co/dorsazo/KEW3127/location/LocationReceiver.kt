package jp.co.dorsazo.KEW3127.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

/**
 * Tells its listener when the location providers are switched on or off.
 */
class LocationReceiver : BroadcastReceiver() {

    interface LocationListener {
        fun onLocationEnabled(enabled: Boolean)
    }

    /**
     * Without a listener, changes are received and ignored.
     */
    private var listener: LocationListener? = null

    private var registered = false

    fun setListener(listener: LocationListener) {
        this.listener = listener
    }

    // Registering twice would deliver each change twice, so a registered receiver stays as it is.
    fun start(ctx: Context) {
        if (registered) return
        ctx.registerReceiver(this, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        registered = true
    }

    fun stop(ctx: Context) {
        if (!registered) return
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        ctx.unregisterReceiver(this)
        registered = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The broadcast fires for any provider change, so the listener gets the overall on/off
        // state, which may not have changed.
        listener?.onLocationEnabled(LocationManagerCompat.isLocationEnabled(lm))
    }
}
