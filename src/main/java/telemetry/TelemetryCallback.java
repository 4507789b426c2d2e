package telemetry;

import i1.h_2;

import s0.i_2;

import t0.s_2;

public final class TelemetryCallback implements i_2<TelemetryServiceClient, h_2<Void>> {
    public final s_2 data;

    public TelemetryCallback(s_2 telemetryData) {
        data = telemetryData;
    }

    @Override
    public final void accept(TelemetryServiceClient client, h_2<Void> completion) {
        // Reading the field makes sure TelemetryClient is initialised
        int flags = TelemetryClient.DEFAULT_FLAGS;
        ((TelemetryService) client.C()).logTelemetryData(data);
        // The completion is set only after logTelemetryData returns, so a throw there leaves the
        // task without a result from this call.
        completion.c(null);
    }
}
