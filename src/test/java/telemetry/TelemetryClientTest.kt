package telemetry

import android.os.Bundle
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.internal.TelemetryLoggingOptions
import com.google.android.gms.tasks.TaskCompletionSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Play services, the host that receives the data, is absent here: the call runs up to the
// connection, which fails, and the task reports that failure.
@RunWith(RobolectricTestRunner::class)
class TelemetryClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val options = TelemetryLoggingOptions.builder().build()

    @Test
    fun logReturnsATaskThatFailsWithoutPlayServices() {
        val task = TelemetryClient(context, options).log(TelemetryData(0, null))
        for (i in 0 until 100) {
            if (task.isComplete) break
            Thread.sleep(50)
        }
        assertTrue(task.isComplete)
        val e = task.exception as ApiException
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, e.statusCode)
        assertTrue(e.message!!.contains("ClientTelemetry.API"))
    }

    @Test
    fun callbackNeedsAConnectedServiceBeforeCompleting() {
        val callbacks = object : ConnectionCallbacks, OnConnectionFailedListener {
            override fun onConnected(hint: Bundle?) {}
            override fun onConnectionSuspended(cause: Int) {}
            override fun onConnectionFailed(result: ConnectionResult) {}
        }
        val client = TelemetryClientBuilder().buildClient(context, Looper.getMainLooper(),
            ClientSettings.createDefault(context), options, callbacks, callbacks)
        val completion = TaskCompletionSource<Void>()
        assertThrows(IllegalStateException::class.java) {
            TelemetryCallback(TelemetryData(0, null)).accept(client, completion)
        }
        assertFalse(completion.task.isComplete)
    }
}
