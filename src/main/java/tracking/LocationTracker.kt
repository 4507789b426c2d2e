package tracking

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the latest location fix and whether tracking is on. Turning tracking off drops the fix;
 * a recorded fix turns it on.
 */
class LocationTracker {

    data class Position(val latitude: Double, val longitude: Double)

    /**
     * loading: tracking is on and waits for its first fix.
     */
    data class Status(val enabled: Boolean, private val fixed: Boolean) {
        val loading: Boolean
            get() = enabled && !fixed

        fun isFixed() = fixed
    }

    private val statusFlow = MutableStateFlow(Status(enabled = false, fixed = false))

    val status: StateFlow<Status> = statusFlow.asStateFlow()

    private val positionData = MutableLiveData<Position>()

    val position: LiveData<Position> = positionData

    fun setEnabled(enabled: Boolean) {
        // The fix is kept only while tracking stays on. Turning it on again shows loading until
        // the next record.
        statusFlow.value = Status(enabled, enabled && statusFlow.value.isFixed())
    }

    fun record(longitude: Double, latitude: Double) {
        // Position takes latitude first and record takes longitude first, so the arguments are
        // swapped into place. setValue must run on the main thread.
        positionData.value = Position(latitude, longitude)
        statusFlow.value = Status(enabled = true, fixed = true)
    }
}
