/*
 * Shows a full-screen, cancelable dialog with device setting values read from a Record data table.
 * It can also show up to six mode label and value rows when a status Record reports status 1. The
 * companion's create stores its three inputs in static fields and then returns a new instance, so
 * every dialog reads whatever the most recent create call supplied. onCreateDialog sets up the
 * window and then calls populateDialog, which fills each TextView through helpers. Each helper
 * turns one column into text and falls back to the None string when the column is absent or cannot
 * be parsed.
 */
package app.settings

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.ringbuffer.Record
import jp.co.dorsazo.KEW3127.ModeDisplay
import jp.co.dorsazo.KEW3127.R

/**
 * The dialog reads its data only from the companion fields, so create, not the bare constructor,
 * is what supplies it.
 */
class SettingsDialog : DialogFragment(){
    companion object {
        private var dataTable: Record? = null
        private var statusTable: Record? = null
        private var modeItems: ModeDisplay? = null

        /**
         * Because the fields are static, a later create call also replaces the values seen by any
         * instance that populates afterwards.
         */
        fun create(dataTable: Record?, statusTable: Record?, modeItems: ModeDisplay?): SettingsDialog {
            this.dataTable = dataTable
            this.statusTable = statusTable
            this.modeItems = modeItems
            return SettingsDialog()
        }
    }

    /**
     * Uses the cell as an index into the Mode string array, so a cell of 2 yields the third entry.
     * A value at or past the array size gives None, and a non-numeric or negative value throws
     * inside the try and also gives None.
     */
    private fun getModeText(dataIndex: Int): String {
        if (dataTable?.columnCount?.let { it > dataIndex } == true) {
            return try {
                val dataTableValue = dataTable!!.getItem(dataIndex).toString().toInt()
                val modeArray = resources.getStringArray(R.array.Mode)
                if (dataTableValue < modeArray.size) {
                    modeArray[dataTableValue]
                } else {
                    getString(R.string.None)
                }
            } catch (e: Exception) {
                getString(R.string.None)
            }
        }
        return getString(R.string.None)
    }

    /**
     * Same lookup as getModeText, but against the Range array.
     */
    private fun getRangeText(dataIndex: Int): String {
        if (dataTable?.columnCount?.let { it > dataIndex } == true) {
            return try {
                val dataTableValue = dataTable!!.getItem(dataIndex).toString().toInt()
                val rangeArray = resources.getStringArray(R.array.Range)
                if (dataTableValue < rangeArray.size) {
                    rangeArray[dataTableValue]
                } else {
                    getString(R.string.None)
                }
            } catch (e: Exception) {
                getString(R.string.None)
            }
        }
        return getString(R.string.None)
    }

    /**
     * Expects a string of at least four characters and turns its first four into HH:MM, so 0930
     * becomes 09:30. There is no try here, so a non-string or shorter cell throws out of
     * populateDialog.
     */
    private fun formatTime(dataIndex: Int): String {
        if (dataTable?.columnCount?.let { it > dataIndex } == true) {
            val timeValue = dataTable!!.getItem(dataIndex) as String
            return "${timeValue.substring(0, 2)}:${timeValue.substring(2, 4)}"
        }
        return getString(R.string.None)
    }

    /**
     * Appends V to the parsed integer, so 120 gives 120V and leading zeros drop, so 0050 gives
     * 50V.
     */
    private fun formatVoltage(dataIndex: Int): String {
        if (dataTable?.columnCount?.let { it > dataIndex } == true) {
            val voltageStr = dataTable!!.getItem(dataIndex) as String
            return try {
                "${voltageStr.toInt()}V"
            } catch (e: Exception) {
                getString(R.string.None)
            }
        }
        return getString(R.string.None)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle(R.string.CONFIG)
        // requestFeature has to come before setContentView, because Android rejects feature
        // requests once content is set.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.setval)
        // insetsController exists only from API 30, so on older versions the status bar stays
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialog.window?.insetsController?.hide(WindowInsets.Type.statusBars())
        }
        // Makes the dialog fill the screen instead of wrapping its layout.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(true)
        populateDialog(dialog)
        return dialog
    }

    fun populateDialog(dialog: Dialog) {
        // Mode rows are filled only when the status table has columns, its status is 1 and
        // modeItems has rows. Otherwise the mode views keep their layout text. modeItems must be
        // non-null here or the !! throws.
        if (statusTable?.columnCount?.let { it > 0 } == true) {
            modeItems!!.let { modeDisplay ->
                if (modeDisplay.rows.size > 0 && statusTable!!.status == 1) {
                    // The mode column must be numeric; a bad value throws here
                    dataTable!!.getItem(6).toString().toInt()
                    // The row index picks one of six fixed view pairs, with column 0 as the label
                    // and column 1 as the value. Rows past the sixth are ignored.
                    for ((index, rowData) in modeDisplay.rows.withIndex()) {
                        when (index) {
                            0 -> {
                                dialog.findViewById<TextView>(R.id.mModeT1).text = rowData[0]
                                dialog.findViewById<TextView>(R.id.mModeV1).text = rowData[1]
                            }
                            1 -> {
                                dialog.findViewById<TextView>(R.id.mModeT2).text = rowData[0]
                                dialog.findViewById<TextView>(R.id.mModeV2).text = rowData[1]
                            }
                            2 -> {
                                dialog.findViewById<TextView>(R.id.mModeT3).text = rowData[0]
                                dialog.findViewById<TextView>(R.id.mModeV3).text = rowData[1]
                            }
                            3 -> {
                                dialog.findViewById<TextView>(R.id.mModeT4).text = rowData[0]
                                dialog.findViewById<TextView>(R.id.mModeV4).text = rowData[1]
                            }
                            4 -> {
                                dialog.findViewById<TextView>(R.id.mModeT5).text = rowData[0]
                                dialog.findViewById<TextView>(R.id.mModeV5).text = rowData[1]
                            }
                            5 -> {
                                dialog.findViewById<TextView>(R.id.mModeT6).text = rowData[0]
                                dialog.findViewById<TextView>(R.id.mModeV6).text = rowData[1]
                            }
                        }
                    }
                }
            }
        }

        // Setting values taken from the data table columns
        dialog.findViewById<TextView>(R.id.mIRV1).text = formatTime(9)
        // Each view reads a fixed column: columns 0 to 5, 9 and 10 as times, 7 and 8 as voltages,
        // 6 as the mode and 11 as the range.
        dialog.findViewById<TextView>(R.id.mPIV1).text = formatTime(0)
        dialog.findViewById<TextView>(R.id.mPIV2).text = formatTime(1)
        dialog.findViewById<TextView>(R.id.mDARV1).text = formatTime(2)
        dialog.findViewById<TextView>(R.id.mDARV2).text = formatTime(3)
        dialog.findViewById<TextView>(R.id.mDDV1).text = formatTime(4)
        dialog.findViewById<TextView>(R.id.mSVV1).text = formatTime(5)
        dialog.findViewById<TextView>(R.id.mRAMPV1).text = formatVoltage(8)
        dialog.findViewById<TextView>(R.id.mRAMPV2).text = formatTime(10)
        dialog.findViewById<TextView>(R.id.mSETV1).text = getModeText(6)
        dialog.findViewById<TextView>(R.id.mSETV2).text = formatVoltage(7)
        dialog.findViewById<TextView>(R.id.mSETV3).text = getRangeText(11)
    }
}
