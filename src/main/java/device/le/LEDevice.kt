package device.le

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.bluetooth.BluetoothPeerSession
import app.bluetooth.ServiceUuid
import kotlinx.coroutines.launch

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
    }

    private var callback = GattCallback()
    private var gatt:BluetoothGatt? = null
    private var service: BluetoothGattService? = null
    private var characteristic: BluetoothGattCharacteristic? = null

    init{
        this.device = adapter.getRemoteDevice(this.address)
    }


    override fun open() {
        try{
            // With no GATT client there is nothing to tear down, so the state is left unchanged.
            gatt?:return
            setState(3) // disconnecting
            // Disconnect comes before close. Every reference is then cleared so the next
            // isConnected call builds a fresh GATT client.
            gatt!!.disconnect()
            gatt!!.close()
            gatt = null
            service = null
            characteristic = null
            setState(0) // idle
        }catch (e:Exception){
            e.localizedMessage
        }
    }

    override fun isConnected():Boolean{
        if(this.device==null){
            this.device = adapter.getRemoteDevice(this.address)
        } else if(!this.device!!.address.contentEquals(this.address))
            this.device = null
        this.device?:return false

        if(gatt!=null) {
            // reconnect failed, the caller has to open the connection again.
            if(!gatt!!.connect()) {
                gatt = null
                return false
            }
        } else {
            // Each new GATT client gets its own callback, so the flows collected below belong to
            // this connection.
            callback = GattCallback()
            gatt = this.device!!.connectGatt(this.context, false, callback)
            if(gatt==null) return false
        }
        // The buffer is cleared before entering state 1, so bytes from an earlier link are not
        // mixed in.
        buffer.reset()
        setState(1) // connecting
        gatt!!.discoverServices()

        context.lifecycleScope.launch {
            callback.flows().stateFlow.collect {
                setState(it)
            }
        }
        context.lifecycleScope.launch {
            callback.flows().dataFlow.collect {
                buffer.append(it, 1000)
            }
        }
        return true
    }

    override fun sendFrame(cmd: String, bs: ByteArray?) {
        val frame = if(bs == null)
            this.buildFrame(cmd, null)
            else this.buildFrame(cmd, bs)
        this.callback.write(frame)
    }

}
