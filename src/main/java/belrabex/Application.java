package belrabex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the device applications: keeps the sessions each device holds, so that a device's
 * disconnection is reported once for every session still open on it.
 */
public abstract class Application implements SenderInterface {

    private Map<Long, String> sessions = new HashMap<Long, String>();

    protected void sessionAdd(String deviceId, long sessionId) {
        synchronized (sessions) {
            sessions.put(sessionId, deviceId);
        }
    }

    protected void sessionDelete(long sessionId) {
        synchronized (sessions) {
            sessions.remove(sessionId);
        }
    }

    protected abstract void sessionDisconnected(String deviceId, Long sessionId);

    @Override
    public void deviceDisconnected(String deviceId) {
        List<Long> disconnected = new ArrayList<Long>();
        synchronized (sessions) {
            for (Map.Entry<Long, String> entry : sessions.entrySet()) {
                if (entry.getValue().equals(deviceId)) {
                    disconnected.add(entry.getKey());
                }
            }
            sessions.keySet().removeAll(disconnected);
        }
        for (Long sessionId : disconnected) {
            sessionDisconnected(deviceId, sessionId);
        }
    }
}
