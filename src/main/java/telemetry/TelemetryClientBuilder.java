/*
 * Supplies the factory that Play services calls to create the client for this API: buildClient
 * hands its context, looper, settings, telemetry logging options and both connection callbacks
 * unchanged to a new zap.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.service.zap;

/**
 * Builds the Play services client that TelemetryClient's calls run on.
 */
public final class TelemetryClientBuilder extends Api.AbstractClientBuilder<zap, TelemetryLoggingOptions> {
    @Override
    public final zap buildClient(Context context, Looper looper, ClientSettings settings, TelemetryLoggingOptions options,
                                 ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        // A new client on every call; nothing is kept here.
        return new zap(context, looper, settings, options, callbacks, listener);
    }
}
