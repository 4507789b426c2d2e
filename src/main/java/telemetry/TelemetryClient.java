package telemetry;

import android.content.Context;

import b1.f_2;

import com.google.android.gms.common.api.internal.TaskApiCall;

import i1.g_2;

import t0.s_2;
import t0.u_2;
import t0.v_2;

public final class TelemetryClient extends r0.e_2 implements u_2 {

    public static final int DEFAULT_FLAGS;
    private static final r0.a_2.g_2<TelemetryServiceClient> CLIENT_KEY = new r0.a_2.g_2<>();
    private static final r0.a_2.a_3<TelemetryServiceClient, v_2> CLIENT_BUILDER;
    private static final r0.a_2<v_2> API;

    static {
        DEFAULT_FLAGS = 0;
        CLIENT_BUILDER = new TelemetryClientBuilder();
        // Initialisation order matters: CLIENT_BUILDER must be set before API is built from it,
        // and CLIENT_KEY is initialised at its declaration, which comes earlier.
        API = new r0.a_2<>("ClientTelemetry.API", TelemetryClient.CLIENT_BUILDER, TelemetryClient.CLIENT_KEY);
    }

    public TelemetryClient(final Context context, final v_2 options) {
        super(context, TelemetryClient.API, options, r0.e_2.a_2.c);
    }

    @Override
    public final g_2<Void> c(final s_2 data) {
        final TaskApiCall.Builder b = TaskApiCall.builder();
        b.setFeatures(f_2.a);
        b.setAutoResolveMissingFeatures(false);
        // Auto-resolving missing features is off, so a service lacking the features in f_2.a fails
        // the call instead of prompting an update.
        b.run(new TelemetryCallback(data));
        return this.g(b.build());
    }
}
