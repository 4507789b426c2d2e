/*
 * A GoogleApi client for the client-telemetry API that sends TelemetryData items. The static block
 * builds the Api descriptor from the client builder and key before any instance exists, and each
 * constructor passes it with default settings to GoogleApi. log wraps one item in a
 * TelemetryCallback inside a TaskApiCall requiring the features in zaf.zaa, and submits it as a
 * best-effort write, returning its Task.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.service.zap;
import com.google.android.gms.internal.base.zaf;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {

    public static final int DEFAULT_FLAGS;
    private static final Api.ClientKey<zap> CLIENT_KEY = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder<zap, TelemetryLoggingOptions> CLIENT_BUILDER;
    private static final Api<TelemetryLoggingOptions> API;

    static {
        DEFAULT_FLAGS = 0;
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new Api<>("ClientTelemetry.API", TelemetryClient.CLIENT_BUILDER, TelemetryClient.CLIENT_KEY);
    }

    public TelemetryClient(final Context context, final TelemetryLoggingOptions options) {
        super(context, TelemetryClient.API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(final TelemetryData data) {
        // A fresh builder per call keeps separate log calls from sharing any call state.
        final TaskApiCall.Builder b = TaskApiCall.builder();
        b.setFeatures(zaf.zaa);
        b.setAutoResolveMissingFeatures(false);
        // Auto-resolving missing features is off, so a service lacking the features in zaf.zaa fails
        // the call instead of prompting an update.
        b.run(new TelemetryCallback(data));
        return this.doBestEffortWrite(b.build());
    }
}
