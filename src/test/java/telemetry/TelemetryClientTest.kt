/*
 * Logs one TelemetryData through TelemetryClient, then checks that the returned task succeeded and
 * that TelemetryService received that data.
 */
package telemetry

import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.internal.TelemetryLoggingOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TelemetryService

@RunWith(RobolectricTestRunner::class)
class TelemetryClientTest {
    @Test
    fun logHandsTheDataToTheServiceAndSucceeds() {
        val client = TelemetryClient(RuntimeEnvironment.getApplication(), TelemetryLoggingOptions.builder().build())
        val task = client.log(TelemetryData(7, null))
        assertTrue(task.isSuccessful)
        // single() fails unless exactly one item was received.
        assertEquals(7, TelemetryService.received.single().zaa())
    }
}
