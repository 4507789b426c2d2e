// Stand-in for Play services' fused location provider (a service of the phone): its client serves
// the fixes of Android's GPS provider, where ShadowLocationManager.simulateLocation puts them.
package stubs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(context);
    }

    /**
     * A client with only requestLocationUpdates(request, callback, looper),
     * removeLocationUpdates(callback) and getLastLocation(); each fix reaches the callback as a
     * LocationResult.
     */
    @SuppressLint("MissingPermission")
    private static FusedLocationProviderClient client(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    Class<?>[] types = method.getParameterTypes();
                    switch (method.getName()) {
                        case "requestLocationUpdates":
                            if (types.length != 3 || types[1] != LocationCallback.class) break;
                            LocationCallback callback = (LocationCallback) args[1];
                            LocationListener listener = location ->
                                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                            listeners.put(callback, listener);
                            // Only the request's interval reaches the GPS provider, with a minimum
                            // distance of 0. The real fused client also honours the request's
                            // priority and minimum update distance, and it mixes location sources
                            // other than GPS.
                            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    ((LocationRequest) args[0]).getIntervalMillis(), 0, listener, (Looper) args[2]);
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            if (types[0] != LocationCallback.class) break;
                            LocationListener removed = listeners.remove(args[0]);
                            if (removed != null) manager.removeUpdates(removed);
                            return Tasks.forResult(null);
                        case "getLastLocation":
                            if (types.length != 0) break;
                            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                    }
                    // Every other member throws here, including the Executor and PendingIntent
                    // overloads of requestLocationUpdates, which the real client serves.
                    throw new UnsupportedOperationException(method.toString());
                });
    }
}
