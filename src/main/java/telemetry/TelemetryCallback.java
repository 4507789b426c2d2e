/*
 * Carries one TelemetryData item; when the API call runs against its connected client, it hands
 * the item to the client's service through zae, then completes the task with a null result. If zae
 * throws a RemoteException, the result is not set and the exception propagates.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.service.zai;
import com.google.android.gms.common.internal.service.zap;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall<zap, TaskCompletionSource<Void>> {
    public final TelemetryData data;

    public TelemetryCallback(TelemetryData telemetryData) {
        data = telemetryData;
    }

    @Override
    public final void accept(zap client, TaskCompletionSource<Void> completion) throws RemoteException {
        // Reading the field makes sure TelemetryClient is initialised
        int flags = TelemetryClient.DEFAULT_FLAGS;
        ((zai) client.getService()).zae(data);
        completion.setResult(null);
    }
}
