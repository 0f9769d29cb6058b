/*
 * Relays ICE negotiation between local receivers and gateway devices. createSession opens a
 * session through the connection object, stores the caller's receiver in sessionHandlers under the
 * session id and records the session with sessionAdd. send then checks that the id is registered
 * and sends one ICESTART frame with a binary payload built by preparePayload. Device frames come
 * back through receivedData, which finds the receiver and turns candidate, success, failure and
 * status-error frames into calls on it, deleting the session on an outcome that ends it.
 * sessionHandlers is shared between these threads and is locked on itself.
 */
package belrabex.ICETransport;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Główny interfejs łączący się z klientem do interfejsu urządzenia
 */
@Component
public class ICETransport extends Application implements ICETransportInterface
{
    // wartości identyfikatorów
    private static final int ICESTART_TAG = 32;
    /**
     * Tags compared in receivedData's switch: 33 carries candidates from the device, 36 reports
     * success and 37 failure; 32 is the tag used for outgoing frames in send.
     */
    private static final int ICECAND_TAG = 33;
    private static final int ICEOK_TAG = 36;
    private static final int ICEFAILED_TAG = 37;

    private static Logger log = Logger.getLogger(ICETransport.class);
    private GatewayDeviceConnectionInterface connection;
    // Aktywne połączenia
    private HashMap<Long, ICETransportReceiverInterface> sessionHandlers = new HashMap<Long, ICETransportReceiverInterface>();

    // konstruuje ICETransport z obiektem zarządzającym połączeniami
    @Autowired
    public ICETransport(GatewayDeviceConnectionInterface con)
    {
        connection = con;
    }

    @Override
    protected void sessionDisconnected(String deviceId, Long sessionId)
    {
        synchronized (sessionHandlers)
        {
            // The receiver is removed before it is told, so frames that still arrive for this
            // session find no receiver and are dropped in receivedData with a warning.
            ICETransportReceiverInterface receiver = sessionHandlers.remove(sessionId);
            if (receiver != null)
                receiver.deviceDisconnected();
        }
    }

    @Override
    public void receivedData(String deviceId, int tag, long sessionId, byte[] data)
    {
        ICETransportReceiverInterface response;
        synchronized (sessionHandlers)
        {
            // Only the lookup holds the lock; the receiver callbacks below run without it.
            response = sessionHandlers.get(sessionId);
        }

        // Status frames are handled before the missing-receiver check, so a status error still
        // deletes the session when no receiver is registered; a zero status byte is ignored.
        if (tag == GatewayDeviceConnection.StatusTag)
        {
            if (data[0] != 0)
            {
                log.info("ICETransport: got Status Error (" + data[0] + ") from GD.");
                // Zero ports with a null candidate string is the failure signal to the receiver,
                // the same one ICEFAILED gives.
                if (response != null)
                    response.received(0, 0, null);
                sessionDelete(sessionId);
            }
            return;
        }
        
        if(response == null)
        {
            log.warn("ICETransport: received response when session "+sessionId+" closed already");
            return;
        }

        switch (tag)
        {
            case ICECAND_TAG:
            {
                log.trace("Received ICECAND tag");
                // Frame layout: bytes 0 to 1 give the port range start, bytes 2 to 3 its end, and
                // the rest is ASCII candidate text; a 10-byte frame yields a 6-character string.
                int portStart = Utility.byteArrayToInt(data, 0, 2);
                log.trace("Received start port: "+portStart);
                int portEnd = Utility.byteArrayToInt(data, 2,2);
                log.trace("Received end port: "+portEnd);
                String localCand = Utility.byteArrayASCIIToString(data, 4);
                log.trace("Received local candidates: "+localCand);

                response.received(portStart, portEnd, localCand);
                break;
            }
            case ICEOK_TAG:
            {
                log.trace("Received ICEOK tag");
                // Success ends the session without any call on the receiver.
                sessionDelete(sessionId);
                break;
            }
            case ICEFAILED_TAG:
            {
                log.trace("Received ICEFAILED tag");
                response.received(0, 0, null);
                sessionDelete(sessionId);
                break;
            }
            default:
            {// Unknown tag
                log.warn("Received unknown identifier: " + tag + ".");
            }
        }
    }

    @Override
    public long createSession(String deviceID, ICETransportReceiverInterface receiver)
    {
        // A zero id means no session was opened; it is returned as is and nothing is registered.
        long sessionID = connection.createSession(deviceID, this);

        if (sessionID != 0)
        {
            synchronized (sessionHandlers)
            {
                // The receiver is stored before the caller can call send, whose check needs the
                // entry, and before replies can arrive.
                sessionHandlers.put(sessionID, receiver);
            }
            sessionAdd(deviceID, sessionID);
        }

        return sessionID;
    }

    @Override
    public GDErrorCode send(long sessionID, String stunAddr, int stunPort, String turnAddr, int turnPort, String turnUser, String turnPass, String candidates)
    {
        log.trace("start send(sessionID="+sessionID+", stunAddr="+stunAddr+", stunPort="+stunPort+", trunAddr="+turnAddr+", turnPort="+turnPort+", turnUser="+turnUser+", turnPass=***, candidates="+candidates+")");
        synchronized (sessionHandlers)
        {
            // Ids from a failed createSession are never stored, so only ids from a successful
            // createSession pass.
            if (!sessionHandlers.containsKey(sessionID) || (sessionID == 0))
            {
                log.warn("No device connected");
                return GDErrorCode.WrongSessionID;
            }
        }

        byte[] payload = preparePayload(stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates);
        log.trace("sending payload");
        GDErrorCode status = connection.send(ICESTART_TAG, sessionID, payload);
        log.trace("send status: "+status);

        return status;
    }

    /**
     * Przygotowuje tablicę zawierającą dane wysyłane do urządzenia
     */
    private byte[] preparePayload(String stunAddr, int stunPort, String turnAddr, int turnPort, String turnUser,
            String turnPass, String candidates)
    {
        // The 44 fixed bytes are 4 for the STUN address, 2 for its port, 4 for the TURN address, 2
        // for its port, 16 for the user and 16 for the password; candidates "abc" give a 47-byte
        // array.
        byte[] data = new byte[candidates.length() + 44];
        int offset = 0;

        byte[] stunAddrArray = Utility.ipAddressToByteArray(stunAddr);
        for (int i = 0; i < 4; i++)
            data[offset++] = stunAddrArray[i];

        byte[] stunPortArray = Utility.intToByteArray(stunPort);
        // Only bytes 2 and 3 of the four that intToByteArray returns are copied, so each port
        // takes two bytes.
        for (int i = 2; i < 4; i++)
            data[offset++] = stunPortArray[i];

        byte[] turnAddrArray = Utility.ipAddressToByteArray(turnAddr);
        for (int i = 0; i < 4; i++)
            data[offset++] = turnAddrArray[i];

        byte[] turnPortArray = Utility.intToByteArray(turnPort);
        for (int i = 2; i < 4; i++)
            data[offset++] = turnPortArray[i];

        // The user name fills exactly 16 bytes: a longer one is cut to its first 16, and a 5-byte
        // name is followed by 11 zero bytes.
        byte[] turnUserArray = Utility.stringToByteArray(turnUser);
        if (turnUserArray.length > 16)
        {
            log.warn("Turn user name is longer than 16 bytes!");
            turnUserArray = subArray(turnUserArray, 16);
        }
        for (int i = 0; i < turnUserArray.length; i++)
            data[offset++] = turnUserArray[i];
        if (turnUserArray.length < 16)
        {
            int diff = 16 - turnUserArray.length;
            for (int i = 0; i < diff; i++)
                data[offset++] = 0;
        }

        // The password gets the same fixed 16-byte field as the user name.
        byte[] turnPassArray = Utility.stringToByteArray(turnPass);
        if (turnPassArray.length > 16)
        {
            log.warn("Turn password is longer than 16 bytes!");
            turnPassArray = subArray(turnPassArray, 16);
        }
        for (int i = 0; i < turnPassArray.length; i++)
            data[offset++] = turnPassArray[i];
        if (turnPassArray.length < 16)
        {
            int diff = 16 - turnPassArray.length;
            for (int i = 0; i < diff; i++)
                data[offset++] = 0;
        }

        // The candidate text follows with no length field and ends the array.
        byte[] candArray = candidates.getBytes();
        for (int i = 0; i < candArray.length; i++)
            data[offset++] = candArray[i];

        return data;
    }

    /**
     * Copies the first length bytes of src; the callers only pass arrays longer than length.
     */
    private byte[] subArray(byte[] src, int length)
    {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++)
            result[i] = src[i];
        return result;
    }

}
