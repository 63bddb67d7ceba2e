package stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's GPS: Robolectric's LocationManager refuses GpsStatus listeners above
 * API 30, where a real device still serves this targetSdk-22 app. This one keeps them, and the
 * start and tests send GPS status events through sendGpsStatusEvent.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<GpsStatus.Listener>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Keeps every listener and returns true without the fine-location permission check a
        // device makes.
        listeners.add(listener);
        return true;
    }

    /**
     * @param event one of GpsStatus.GPS_EVENT_STARTED, _STOPPED, _FIRST_FIX, _SATELLITE_STATUS
     */
    public void sendGpsStatusEvent(int event) {
        for (GpsStatus.Listener listener : listeners) {
            listener.onGpsStatusChanged(event);
        }
    }
}
