// Stand-in for Play services' telemetry service (a service of the phone): GoogleApi's best-effort
// writes run at once on the client, whose service is a Binder here that keeps what it is sent.
package stubs

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.internal.TelemetryLoggingOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import telemetry.TelemetryClientBuilder
import java.lang.reflect.InvocationTargetException
import java.util.Collections

/** The service: it reads each TelemetryData it is sent and keeps it. */
object TelemetryService : Binder() {
    private const val DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService"

    val received: MutableList<TelemetryData> = Collections.synchronizedList(ArrayList())

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(DESCRIPTOR)
        if (data.readInt() != 0) received.add(TelemetryData.CREATOR.createFromParcel(data))
        return true
    }
}

/** A best-effort write runs its call at once on a client that TelemetryClientBuilder builds. */
@Implements(GoogleApi::class)
class ShadowGoogleApi {
    @RealObject
    private lateinit var api: GoogleApi<*>

    /**
     * The call runs at once, on the caller's thread and on a new client each time, where GoogleApi
     * hands it to its connection manager and completes the task later.
     */
    @Implementation
    fun <TResult, A : Api.AnyClient> doBestEffortWrite(call: TaskApiCall<A, TResult>): Task<TResult> {
        val context = api.applicationContext
        val callbacks = object : ConnectionCallbacks, OnConnectionFailedListener {
            override fun onConnected(hint: Bundle?) {}
            override fun onConnectionSuspended(cause: Int) {}
            override fun onConnectionFailed(result: ConnectionResult) {}
        }
        val client = TelemetryClientBuilder().buildClient(context, api.looper,
            ClientSettings.createDefault(context), api.apiOptions as TelemetryLoggingOptions, callbacks, callbacks)
        val source = TaskCompletionSource<TResult>()
        try {
            TaskApiCall::class.java.getDeclaredMethod("doExecute", Api.AnyClient::class.java, TaskCompletionSource::class.java)
                .apply { isAccessible = true }.invoke(call, client, source)
        } catch (e: InvocationTargetException) {
            source.trySetException(e.cause as Exception)
        }
        return source.task
    }
}

/** A client's service is its own interface on TelemetryService. */
@Implements(BaseGmsClient::class)
class ShadowGmsClient {
    @RealObject
    private lateinit var client: BaseGmsClient<*>

    @Implementation
    fun getService(): IInterface = BaseGmsClient::class.java.getDeclaredMethod("createServiceInterface", IBinder::class.java)
        .apply { isAccessible = true }.invoke(client, TelemetryService) as IInterface
}
