package connection

import androidx.lifecycle.MutableLiveData
import app.bluetooth.BluetoothPeerSession

/**
 * The chosen device's session, and the two streams its readings come through: the G0 settings
 * payload (deviceNames) and the H2 reading payload (readings).
 */
class ConnectionHolder {

    private val session = MutableLiveData<BluetoothPeerSession>()
    private val deviceNames = MutableLiveData<String>()
    private val readings = MutableLiveData<String>()

    fun session(): MutableLiveData<BluetoothPeerSession> {
        return session
    }

    fun deviceNames(): MutableLiveData<String> {
        return deviceNames
    }

    fun readings(): MutableLiveData<String> {
        return readings
    }
}
