/*
 * registerEventlog records one GCEventType event for a device id with url, res and message
 * strings; EventlogSource lists the possible sources.
 */
package com.weldenor.gdserver.service;

public interface EventlogService {

    enum GCEventType {
        CONNECT,
        DISCONNECT,
        ACTIVATE,
        ICESETUP,
        CLIENTICE,
        VIDEOSTREAM,
        UPNPSETUP
    }

    enum EventlogSource {
        GC,
        LD,
        VIEWER
    }

    void registerEventlog(GCEventType eventType, String deviceId, String url, String res, String message);

}
