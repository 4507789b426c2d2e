/*
 * Builds a two-column table of label and value rows from pairs of ring-buffer records, for
 * display. update parses one record into the inner Record by column position and reads a mode code
 * from the other. A mode change, or a record count that goes backwards, clears the table back to a
 * single Mode row. Otherwise a per-mode builder sets the shared label field and calls addRow,
 * which overwrites a row with that label or appends a new one. formatValue turns numeric text into
 * a five-character value with a scale prefix and unit, and most builders use it.
 */
package jp.co.dorsazo.KEW3127

import android.content.Context
import android.util.Log
import app.graph.ValueFormatter
import kotlin.math.abs
import kotlin.math.pow

class ModeDisplay(private val context: Context) {

    /**
     * Fields keep their defaults unless the row is non-null with status 1, so Record(null) is an
     * all-default placeholder.
     */
    inner class Record(private var row: app.ringbuffer.Record?) {

        var type = 0
            private set

        var recordCount = 0
            private set

        var dataCount = 0
            private set

        private var mode = ""

        private var rate = ""

        var unit = ""
            private set

        var lastData = ""
            private set

        var valueText = ""
            private set

        var timeText = ""
            private set

        var formattedValue = ""
            private set

        var stepCount = 0
            private set

        init {
            parseRow()
        }

        /**
         * Columns are matched by index 0 to 10; any column past 10 is ignored, and a shorter row
         * leaves the later fields at their defaults.
         */
        private fun parseRow() {
            val current = row ?: return
            if (1 != current.getStatus()) return

            val columnCount = current.getColumnCount()
            for (column in 0 until columnCount) {
                when (column) {
                    0 -> type = readInt(column)
                    1 -> recordCount = readInt(column)
                    2 -> dataCount = readInt(column)
                    3 -> mode = readString(column)
                    4 -> rate = readString(column)
                    5 -> unit = readString(column)
                    6 -> lastData = readString(column)
                    7 -> valueText = readString(column)
                    8 -> timeText = readString(column)
                    9 -> {
                        val rawData = readString(column)
                        // Text containing "----" is kept as is, which also covers an unreadable
                        // column, since readString returns "----" on failure; any other text goes
                        // through ValueFormatter and is shown to two decimals.
                        formattedValue = if (rawData.contains("----")) {
                            "----"
                        } else {
                            String.format("%.2f", ValueFormatter(rawData).getValue())
                        }
                    }

                    10 -> stepCount = readInt(column)
                }
            }
        }

        /**
         * An item that is not a String or not an integer yields 0 rather than throwing.
         */
        private fun readInt(column: Int): Int {
            return try {
                (row!!.getItem(column) as String).toInt()
            } catch (e: Exception) {
                0
            }
        }

        private fun readString(column: Int): String {
            return try {
                row!!.getItem(column) as String
            } catch (e: Exception) {
                "----"
            }
        }
    }

    private val modeNames = context.resources.getStringArray(R.array.MD)

    /**
     * Each entry is {label, value}; after resetRows the first entry is the Mode row.
     */
    var rows: MutableList<Array<String>> = ArrayList()
        private set

    /**
     * Set by the builders before each addRow call; while it is null, addRow does nothing.
     */
    private var label: String? = null

    /**
     * Record count from the last accepted update, compared against the next one to detect a
     * restart.
     */
    private var count = 0

    private var step = 0

    /**
     * -1 until an incoming record carries a known code; resetRows and update branch on this
     * grouped value.
     */
    private var mode = -1

    var record = Record(null)
        private set

    private fun applyMode(row: app.ringbuffer.Record) {
        // Codes 0 to 8 pass through and anything else becomes -1; a non-numeric item 6 makes toInt
        // throw NumberFormatException.
        mode = when ("${row.getItem(6)}".toInt()) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            5 -> 5
            6 -> 6
            7 -> 7
            8 -> 8
            else -> -1
        }

        // Pairs of codes share a group, so code 3 becomes 1 and code 7 becomes 5.
        mode = when (mode) {
            0, 1 -> 0
            2, 3 -> 1
            4, 5 -> 2
            6 -> 4
            7 -> 5
            8 -> 6
            else -> -1
        }
    }

    /**
     * Every row with a matching label is overwritten; a new row is appended only if none matched
     * and the label is not the None string.
     */
    private fun addRow(value: String) {
        val currentLabel = label ?: return
        var isNew = true

        for (row in rows) {
            if (row[0] == currentLabel) {
                row[1] = value
                isNew = false
            }
        }

        if (isNew && currentLabel != context.getString(R.string.None)) {
            rows.add(arrayOf(currentLabel, value))
        }
    }

    private fun addDetailRows() {
        // Rows are added only for step 3 of a type-2 record.
        if (record.stepCount != 3) return

        if (record.type == 2) {
            label = context.getString(R.string.F)
            addRow(record.formattedValue)
            addRow(formatValue(record.timeText, label!!))
            label = context.getString(R.string.A)
            addRow(formatValue(record.valueText, label!!))
        }
    }

    private fun addSimpleRows() {
        // Any other step keeps the label already set, so the value overwrites that row, which
        // after a reset is the mode-name row.
        when (record.stepCount) {
            1 -> label = context.getString(R.string.PI)
            2 -> label = context.getString(R.string.DAR)
        }
        addRow(record.formattedValue)
    }

    private fun addBurnBreakRows(row: app.ringbuffer.Record) {
        // Steps 4 and 5 are the only ones that add a row, using item 9 of the parsed row with the
        // V unit.
        when (record.stepCount) {
            5 -> label = context.getString(R.string.Burn)
            4 -> label = context.getString(R.string.Break)
            else -> return
        }
        addRow(formatValue(row.getItem(9) as String?, context.getString(R.string.V)))
    }

    private fun addTimeRows(row: app.ringbuffer.Record) {
        val timeText = row.getItem(5) as String
        // Item 5 is read as four digits, minutes then seconds, so "0130" is 90 seconds; "0000"
        // gives zero seconds, which picks no step.
        val minutes = timeText.substring(0, 2).toInt()
        val seconds = timeText.substring(2, 4).toInt()
        val elapsedSeconds = seconds + minutes * 60

        // A record count of 0 or 9999, or a step time of zero, adds no step row.
        if (record.recordCount == 9999 || record.recordCount == 0 || elapsedSeconds == 0) return

        // Integer division selects the step: 250 data over 90 seconds gives 2, so the label is SV
        // followed by "3"; a result of 5 or more adds nothing.
        val dividend = record.dataCount / elapsedSeconds
        if (dividend >= 5) return

        step = dividend
        label = context.getString(R.string.SV) + String.format("%1d", dividend + 1)
        Log.d(
            "KEW3127",
            String.format(
                "reccnt = %d, sec = %d, cnt = %d, step = %d, data = %s",
                record.dataCount,
                elapsedSeconds,
                dividend,
                step,
                record.lastData
            )
        )
        addRow(formatValue(record.lastData, context.getString(R.string.V)))
    }

    /**
     * Setting label to the mode name lets a later addRow with no other label update that row;
     * modes 6 and -1 fall through to None.
     */
    private fun resetRows() {
        rows = ArrayList()
        count = 0
        step = 0
        val modeName = when (mode) {
            0 -> context.getString(R.string.IR)
            1 -> context.getString(R.string.SV)
            2 -> context.getString(R.string.DD)
            4 -> context.getString(R.string.Break)
            5 -> context.getString(R.string.Burn)
            else -> context.getString(R.string.None)
        }
        label = modeName
        rows.add(arrayOf(context.getString(R.string.Mode), modeName))
    }

    /**
     * Null text, or text containing the None string or "OL", returns the None string with no
     * suffix, as does a NumberFormatException from parsing.
     */
    fun formatValue(rawValue: String?, unitSuffix: String): String {
        var result: String? = null
        var suffix = ""

        if (rawValue != null) {
            val noneText = context.getString(R.string.None)
            if (!rawValue.contains(noneText) && !rawValue.contains("OL")) {
                try {
                    val formatter = ValueFormatter(rawValue)
                    val prefixes = if (formatter.isPositive()) {
                        ValueFormatter.upperPrefixes
                    } else {
                        ValueFormatter.lowerPrefixes
                    }
                    val signPrefix = if (formatter.getValue() < 0.0) "-" else " "
                    var magnitude = abs(formatter.getValue())
                    var exponent = 0

                    // When isPositive() is true, 12345 is divided once to 12.345 with exponent 1;
                    // otherwise the magnitude is multiplied by 1000 until it exceeds 1. Either way
                    // the exponent stops at the last prefix index.
                    if (formatter.isPositive()) {
                        val scaleThreshold = 1000.0
                        while (exponent < prefixes.size - 1 && !(magnitude < scaleThreshold)) {
                            magnitude /= 1000.0
                            exponent++
                        }
                    } else {
                        while (exponent < prefixes.size - 1 && !(magnitude > 1.0)) {
                            magnitude *= 1000.0
                            exponent++
                        }
                    }

                    val rounding = 10.0.pow(3.0)
                    val roundedValue = Math.round(magnitude * rounding) / rounding
                    var valueText = roundedValue.toString()
                    // Short results are padded so the five-character cut always has enough
                    // characters: 1.5 becomes "1.500", and 12.345 is cut to "12.34".
                    if (valueText.length <= 4) {
                        valueText += "0000000000"
                    }

                    result = signPrefix + valueText.substring(0, 5)
                    suffix = prefixes[exponent].toString() + unitSuffix
                } catch (_: NumberFormatException) {
                }
            }
        }

        if (result == null) {
            result = context.getString(R.string.None)
        }
        return result + suffix
    }

    /**
     * Formats the unit column with no unit suffix.
     */
    fun getStatusText(): String = formatValue(record.unit, "")

    /**
     * Returns false only when the table was reset, and then adds nothing for this record; null
     * input returns true without changing anything.
     */
    fun update(row: app.ringbuffer.Record?, incoming: app.ringbuffer.Record?): Boolean {
        if (row == null || incoming == null) return true

        val previousMode = mode
        applyMode(incoming)
        record = Record(row)

        // The first valid record always resets, because mode moves from -1 to a known group.
        if (previousMode != mode || count > record.recordCount) {
            resetRows()
            return false
        }

        count = record.recordCount
        // modeNames is indexed by stepCount; when that entry is None, addRow can only update an
        // existing None row and never appends one.
        if (modeNames[record.stepCount] == context.getString(R.string.None)) {
            label = context.getString(R.string.None)
        }

        // Group 6 and -1 have no builder and add no rows.
        when (mode) {
            0 -> addSimpleRows()
            1 -> addTimeRows(incoming)
            2 -> addDetailRows()
            5, 4 -> addBurnBreakRows(row)
        }
        return true
    }
}
