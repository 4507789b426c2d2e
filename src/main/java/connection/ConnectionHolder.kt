package connection

import androidx.lifecycle.MutableLiveData
import app.bluetooth.BluetoothPeerSession

/**
 * The chosen device's session, and the two streams its readings come through: the G0 settings
 * payload (settings) and the H2 reading payload (readings).
 */
class ConnectionHolder {

    /**
     * The mutable objects themselves are handed out, so any holder can post to them; each keeps
     * only its latest value.
     */
    private val session = MutableLiveData<BluetoothPeerSession>()
    private val settings = MutableLiveData<String>()
    private val readings = MutableLiveData<String>()

    fun session(): MutableLiveData<BluetoothPeerSession> {
        return session
    }

    fun settings(): MutableLiveData<String> {
        return settings
    }

    fun readings(): MutableLiveData<String> {
        return readings
    }
}
