package device.le

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.bluetooth.BluetoothPeerSession
import app.bluetooth.ServiceUuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

@SuppressLint("MissingPermission")
class LEDevice(ctx:AppCompatActivity, name:String, addr: String):
    BluetoothPeerSession(ctx, name, addr) {

    companion object{
        private val TAG= javaClass.simpleName
        private val serviceUuids = arrayOf(
            arrayOf(
                ServiceUuid.Zeal_Service.uuid,
                ServiceUuid.Zeal_Notify.uuid,
                ServiceUuid.Zeal_Write.uuid
            ),
            arrayOf(
                ServiceUuid.Nordic_Service.uuid,
                ServiceUuid.Nordic_Notify.uuid,
                ServiceUuid.Nordic_Write.uuid,
            ),
        )
        // Client Characteristic Configuration descriptor, written to turn notifications on.
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private var callback = GattCallback()
    private var gatt:BluetoothGatt? = null
    private var service: BluetoothGattService? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    private var stateJob: Job? = null
    private var dataJob: Job? = null

    init{
        setDevice(getAdapter().getRemoteDevice(getAddress()))
    }


    override fun disconnect() {
        try{
            // With no GATT client there is nothing to tear down, so the state is left unchanged.
            gatt?:return
            setState(3) // disconnecting
            // Disconnect comes before close. Every reference is then cleared so the next
            // connect call builds a fresh GATT client.
            gatt!!.disconnect()
            gatt!!.close()
            gatt = null
            service = null
            characteristic = null
            setState(0) // idle
        }catch (e:Exception){
        }
    }

    override fun connect():Boolean{
        if(getDevice()==null){
            setDevice(getAdapter().getRemoteDevice(getAddress()))
        } else if(!getDevice()!!.address.contentEquals(getAddress()))
            setDevice(null)
        getDevice()?:return false

        if(gatt!=null) {
            // reconnect failed, the caller has to open the connection again.
            if(!gatt!!.connect()) {
                gatt!!.close()
                gatt = null
                return false
            }
        } else {
            // Each new GATT client gets its own callback, so the flows collected below belong to
            // this connection.
            callback = GattCallback()
            gatt = getDevice()!!.connectGatt(getContext(), false, callback)
            if(gatt==null) return false
        }
        // The buffer is cleared before entering state 1, so bytes from an earlier link are not
        // mixed in.
        getBuffer().clear()
        setState(1) // connecting
        gatt!!.discoverServices()

        // The collectors of an earlier call are cancelled first, so a reconnect of the same GATT
        // client takes each state change and data chunk once.
        stateJob?.cancel()
        stateJob = getContext().lifecycleScope.launch {
            callback.flows().stateFlow.collect {
                setState(it)
            }
        }
        dataJob?.cancel()
        dataJob = getContext().lifecycleScope.launch {
            callback.flows().dataFlow.collect {
                getBuffer().append(it, 1000)
            }
        }
        return true
    }

    override fun sendFrame(cmd: String, bs: ByteArray?) {
        val frame = this.buildFrame(cmd, bs)
        this.callback.write(frame)
    }


    class Flows(val stateFlow: StateFlow<Int>, val dataFlow: SharedFlow<ByteArray>)

    /**
     * GATT events of one connection: once connected it discovers the services, takes the first
     * known serial service, turns its notifications on and then reports state 2; notified bytes go
     * out through dataFlow, and write sends a frame to the service's write characteristic.
     */
    @Suppress("DEPRECATION")
    inner class GattCallback : BluetoothGattCallback() {
        private val state = MutableStateFlow(1) // connecting
        private val data = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)

        fun flows(): Flows {
            return Flows(state.asStateFlow(), data.asSharedFlow())
        }

        fun write(frame: ByteArray) {
            val c = characteristic ?: return
            c.value = frame
            gatt?.writeCharacteristic(c)
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices()
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) state.value = 0 // idle
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            for (uuids in serviceUuids) {
                val s = g.getService(uuids[0]) ?: continue
                val notify = s.getCharacteristic(uuids[1]) ?: continue
                val write = s.getCharacteristic(uuids[2]) ?: continue
                service = s
                characteristic = write
                g.setCharacteristicNotification(notify, true)
                val cccd = notify.getDescriptor(CCCD)
                if (cccd == null) {
                    state.value = 2 // connected
                } else {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(cccd)
                }
                return
            }
            // No known serial service: nothing to talk to.
            g.disconnect()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) state.value = 2 // connected
            else g.disconnect()
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            data.tryEmit(c.value)
        }
    }
}
