/*
 * Opens a session on a device and sends it the STUN and TURN servers, the TURN credentials and the
 * candidates.
 */
package belrabex.ICETransport;

import belrabex.GDErrorCode;

/**
 * Asks a device for its ICE candidates.
 */
public interface ICETransportInterface {

    long createSession(String deviceID, ICETransportReceiverInterface receiver);

    GDErrorCode send(long sessionID, String stunAddr, int stunPort, String turnAddr, int turnPort, String turnUser, String turnPass, String candidates);
}
