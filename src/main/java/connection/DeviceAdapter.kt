package connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Spinner rows of found devices, each shown by its name; a device whose name can't be read shows
 * the name filter it was found by.
 */
@SuppressLint("MissingPermission")
class DeviceAdapter(context: Context, private val nameFilter: String) :
    ArrayAdapter<BluetoothDevice>(context, android.R.layout.simple_spinner_item) {

    init {
        // The open list uses the platform's drop-down row, and the closed spinner uses the plain
        // item row.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    fun getDeviceName(device: BluetoothDevice): String {
        // A device with no readable name is labelled with the filter it matched, so a row is never
        // blank.
        return device.name ?: nameFilter
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return (super.getView(position, convertView, parent) as TextView).also {
            // The closed spinner and its list show the same label.
            it.text = getDeviceName(getItem(position)!!)
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return (super.getDropDownView(position, convertView, parent) as TextView).also {
            it.text = getDeviceName(getItem(position)!!)
        }
    }
}
