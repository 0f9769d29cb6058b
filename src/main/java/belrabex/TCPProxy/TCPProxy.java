/*
 * Carries TCP connections through a gateway device. connect opens a session, registers the owner's
 * response handler and an alive flag, then sends a connect frame. send buffers outgoing data per
 * session and sends at most one frame of up to 1188 bytes per call, and each zero device status
 * pulls the next frame. receivedData passes device frames to the handler, refreshes the alive
 * flag, and answers keepalives and, for device type 0, received data. A timer disconnects sessions
 * with no frame between two checks. The maps are each locked on themselves, and send and
 * sessionDisconnected also lock the instance.
 */
package belrabex.TCPProxy;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Aplikacja udostępniająca interfejs TCPProxy
 */
@Component("tcpProxy")
public class TCPProxy extends Application implements TCPProxyInterface
{
    /**
     * Largest payload of one send frame; a longer pending buffer goes out over several frames.
     */
    private static final int DATA_MAX_SIZE = 1188;

    private static Logger log = Logger.getLogger(TCPProxy.class);

    // Wartości identyfikatorów komunikatów
    final int TPCookie = 0x97;
    /**
     * Tags are compared after receivedData has mapped negative values into 0 to 255.
     */
    final int StatusTag = 0x00;
    final int TCPConnectTag = 0x80;
    final int TCPAcceptedTag = 0x81;
    final int TCPReceivedTag = 0x82;
    final int TCPSendTag = 0x83;
    final int TCPErrorTag = 0x84;
    final int TCPClosedTag = 0x85;
    final int TCPCloseTag = 0x86;
    final int TCPReceiveAck = 0x87;
    final int TCPKeepAlive = 0x88;
    final int TCPKeepAliveResp = 0x89;

    private GatewayDeviceConnectionInterface gatewayDeviceConnection;

    // Aktywne połączenia:
    // Klucz to identyfikator połączenia, wartość to odbiornik
    private Map<Long, TCPProxyResponseInterface> responseHandlerMap = new HashMap<Long, TCPProxyResponseInterface>();

    // Klucz to identyfikator połączenia, wartość to kontrola dostępności urządzenia (czy wysyłane są keepalive)
    private Map<Long, Boolean> keepaliveMap = new HashMap<Long, Boolean>();

    // Klucz to identyfikator połączenia, wartość to oczekujący pakiet danych
    private Map<Long, ByteBuffer> sessionData = new HashMap<Long, ByteBuffer>();

    // Połączenia zamknięte z naszej strony, oczekujące na wiadomość statusu
    private Set<Long> closedWaitingForStatus = new HashSet<Long>();

    // okresowo zamyka połączenia, w których nic nie przyszło od ostatniego sprawdzenia
    private Timer keepaliveCheckTimer = new Timer();

    // konstuuje TCPProxy za pomocą GatewayDeviceConnection implementującą GatewayDeviceConnectionInterface
    @Autowired
    public TCPProxy(GatewayDeviceConnectionInterface gdc)
    {
        gatewayDeviceConnection = gdc;

        // The first check runs after 30 s and then every 30 s. A silent session is disconnected at
        // the second check after its last frame, so after about 30 to 60 s.
        keepaliveCheckTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                removeDeadDevices();
            }
        },
                30000, 30000);
    }

    // Synchronized like send, whose pending buffer is dropped here.
    @Override
    protected synchronized void sessionDisconnected(String deviceId, Long sessionId)
    {
        synchronized (responseHandlerMap)
        {
            // The handler is told of the disconnect, and any data still waiting in the pending
            // buffer is dropped with it.
            TCPProxyResponseInterface resp = responseHandlerMap.remove(sessionId);
            if (resp != null)
                resp.deviceDisconnected(sessionId);

            sessionData.remove(sessionId);
        }
        synchronized (keepaliveMap)
        {
            keepaliveMap.remove(sessionId);
        }
    }

    @Override
    public void receivedData(String deviceId, int tag, long sessionId, byte[] data)
    {
        TCPProxyResponseInterface response;
        synchronized (responseHandlerMap)
        {
            response = responseHandlerMap.get(sessionId);
        }

        // A negative tag is moved up by 256, so -128 becomes 128, which is TCPConnectTag; without
        // this, the cases 0x80 to 0x89 would never match a negative value.
        if (tag < 0)
            tag += 256;

        if (response == null)
        {// gdy sesja nie jest już aktywna
            switch (tag)
            {
                case StatusTag:
                {// oczekiwane w wypadku zamykania połączenia

                    // sprawdza czy rzeczywiście na niego czekamy, zdejmuje z listy oczekujących
                    boolean waitingOnIt;
                    synchronized (closedWaitingForStatus)
                    {
                        // remove both checks that this session was closed by disconnect and clears
                        // that mark, so each close absorbs one status frame.
                        waitingOnIt = closedWaitingForStatus.remove(sessionId);
                    }
                    if (!waitingOnIt)
                        log.debug("TCPProxy: received StatusTag for session not waiting for one, from device: " + deviceId);
                    break;
                }
                case TCPClosedTag:
                {// może przyjść już po zamknięciu połączenia z naszej strony
                    break;
                }
                default:
                {
                    log.debug("TCPProxy: received response when session " + sessionId + " closed already, from device: " + deviceId);
                    log.debug("   tag = " + tag);
                    log.debug("   sessionid = " + sessionId);
                    log.debug("   data = [" + (data != null ? data.length : "-") + "] " + (data != null ? new String(data) : "<null>"));
                    break;
                }
            }
            return;
        }

        // Any frame for a live session counts as a sign of life for removeDeadDevices.
        updateAlive(sessionId);

        switch (tag)
        {
            case StatusTag:
            {// status; przy braku błędu wysyła zaległe dane
                // A non-zero status ends the session with an error. A zero status makes send,
                // called with null, send the next part of the pending buffer, if there is one.
                if (data[0] != 0)
                {
                    log.warn("TCPProxy: got Status Error from GD.");
                    response.error(sessionId);
                    synchronized (responseHandlerMap)
                    {
                        responseHandlerMap.remove(sessionId);
                    }
                }
                else
                    send(sessionId, null);
                break;
            }
            case TCPAcceptedTag:
            {
                response.accepted(sessionId);
                break;
            }
            case TCPReceivedTag:
            {// przesłany pakiet danych

                response.received(sessionId, data);

                // gdy urządzenie jest typu 0 wysyła potwierdzenie odbioru
                GatewayDevice gd = gatewayDeviceConnection.findBySessionId(sessionId);
                if (gd != null && gd.deviceType == 0)
                {
                    // The ack carries the received length in two bytes: for a 300-byte packet,
                    // bytes 2 and 3 of intToByteArray(300).
                    byte receivedLen[] = new byte[2];
                    // "+2" bo bierzemy tylko 2 ostatnie bajty
                    System.arraycopy(Utility.intToByteArray(data.length), 2, receivedLen, 0, 2);
                    gatewayDeviceConnection.send(TCPReceiveAck, sessionId, receivedLen);
                    log.debug("got message and sending ACK");
                }
                else
                    log.debug("got message and NOT sending ACK");
                break;
            }
            case TCPErrorTag:
            {
                response.error(sessionId);
                synchronized (responseHandlerMap)
                {
                    responseHandlerMap.remove(sessionId);
                }
                break;
            }
            case TCPClosedTag:
            {
                log.debug("TCPProxy received TCPClosedTag");
                response.closed(sessionId);
                synchronized (responseHandlerMap)
                {
                    responseHandlerMap.remove(sessionId);
                }
                break;
            }
            case TCPKeepAlive:
            {
                // A keepalive is answered at once with an empty response frame.
                gatewayDeviceConnection.send(TCPKeepAliveResp, sessionId, null);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Oznacza połączenie jako aktywne, np. po otrzymaniu wiadomości
     */
    private void updateAlive(long sessionId)
    {
        synchronized (keepaliveMap)
        {
            keepaliveMap.put(sessionId, true);
        }
    }

    // Synchronized: the client's data and the device's status frames come on different threads,
    // and both take parts of the same pending buffer, which must go out in order.
    @Override
    public synchronized GDErrorCode send(long sessionId, byte[] data)
    {
        log.trace("TCPProxy: send(sessionId=" + sessionId + ", data=" + (data == null ? "null" : data) + ")");
        log.debug("data size: " + (data == null ? "null" : data.length));
        synchronized (responseHandlerMap)
        {
            // Sessions that were closed, failed or disconnected have no handler, so their data is
            // refused here.
            if (!responseHandlerMap.containsKey(sessionId) || (sessionId == 0))
                return GDErrorCode.WrongSessionID;
        }

        // The pending buffer stays in write mode: its position is the count of bytes waiting. A
        // first packet is wrapped with its position at the end, so it has no spare room and the
        // next append grows it.
        ByteBuffer buffer = sessionData.get(sessionId);
        if (buffer == null)
        {
            if (data == null)
                return GDErrorCode.NoError;
            buffer = ByteBuffer.wrap(data);
            buffer.position(data.length);
            sessionData.put(sessionId, buffer);
        }
        else if (data != null)
        {
            if (buffer.remaining() < data.length)
            {// rozszerza tablicę gdy za mało
                buffer.flip();
                // After flip, remaining is the number of pending bytes. With 100 pending bytes in
                // a full buffer and 50 new ones, the new buffer holds 150, and the old bytes are
                // copied first so that order is kept.
                ByteBuffer newBuffer = ByteBuffer.allocate(buffer.remaining() + data.length);
                newBuffer.clear();
                newBuffer.put(buffer);
                buffer = newBuffer;
                sessionData.put(sessionId, buffer);
            }
            buffer.put(data);
        }

        // With nothing pending and no new data, no frame is sent.
        if (buffer.position() == 0 && data == null)
            return GDErrorCode.NoError;

        byte[] bucket = prepareDataBucket(buffer);
        log.debug("bucket size: " + (bucket == null ? "null" : bucket.length));
        if (bucket == null)
            return GDErrorCode.NoError;

        // One frame per call; what is left waits for the next send or a zero status frame.
        return gatewayDeviceConnection.send(TCPSendTag, sessionId, bucket);
    }

    /**
     * Przygotowuje odpowiedni rozmiar ramki danych
     */
    private byte[] prepareDataBucket(ByteBuffer buffer)
    {
        // Takes the smaller of the pending count and 1188. With 2000 pending bytes, 1188 are
        // taken, and compact leaves the other 812 at the front, back in write mode.
        byte[] part = new byte[buffer.position() > DATA_MAX_SIZE ? DATA_MAX_SIZE : buffer.position()];
        buffer.flip();
        buffer.get(part);
        buffer.compact();
        return part;
    }

    @Override
    public GDErrorCode disconnect(long sessionId)
    {
        log.debug("TCPProxy disconnect");
        // The alive flag is removed first, so the timer does not pick this session again.
        synchronized (keepaliveMap)
        {
            keepaliveMap.remove(sessionId);
        }
        synchronized (responseHandlerMap)
        {
            // An unknown or zero id returns WrongSessionID with no close frame sent.
            if (!responseHandlerMap.containsKey(sessionId) || (sessionId == 0))
                return GDErrorCode.WrongSessionID;
            responseHandlerMap.remove(sessionId);
        }

        synchronized (closedWaitingForStatus)
        {
            // Marks the session so that the device's status reply, which arrives after the handler
            // is gone, is absorbed quietly in receivedData.
            closedWaitingForStatus.add(sessionId);
        }
        return gatewayDeviceConnection.send(TCPCloseTag, sessionId, null);
    }

    @Override
    public long connect(String deviceId, String dstAddress, int dstPort, TCPProxyResponseInterface responseHandler)
    {
        long sessionId = gatewayDeviceConnection.createSession(deviceId, this);
        // A zero id means the device could not be reached; nothing is registered.
        if (sessionId == 0)
            return 0;

        // Registered before the connect frame goes out, so that an answer arriving at once finds
        // its handler.
        synchronized (responseHandlerMap)
        {
            responseHandlerMap.put(sessionId, responseHandler);
        }
        synchronized (keepaliveMap)
        {
            keepaliveMap.put(sessionId, true);
        }
        sessionAdd(deviceId, sessionId);

        GDErrorCode code;

        if (dstPort != 0)
        {
            String dstAddrSArray[] = dstAddress.split("\\.");
            byte connectPayload[] = new byte[6];
            for (int i = 0; i < 4; ++i)
                connectPayload[i] = (byte) Integer.parseInt(dstAddrSArray[i]);
            byte portArray[] = Utility.intToByteArray(dstPort);
            // "2+" bo bierzemy tylko 2 ostatnie bajty
            System.arraycopy(portArray, 2, connectPayload, 4, 2);

            code = gatewayDeviceConnection.send(TCPConnectTag, sessionId, connectPayload);
        }
        else
        {
            // With port 0, the payload is six zero bytes, the UTF-8 name and a closing zero;
            // "host" gives 11 bytes.
            byte dstAddressBytes[] = null;
            try
            {
                dstAddressBytes = dstAddress.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
            byte connectPayload[] = new byte[6 + dstAddressBytes.length + 1];
            for (int i = 0; i < 6; ++i)
                connectPayload[i] = 0;
            System.arraycopy(dstAddressBytes, 0, connectPayload, 6, dstAddressBytes.length);
            connectPayload[6 + dstAddressBytes.length] = 0;

            code = gatewayDeviceConnection.send(TCPConnectTag, sessionId, connectPayload);
        }

        // On failure the session is unregistered again and 0 is returned.
        if (code != GDErrorCode.NoError)
        {
            synchronized (responseHandlerMap)
            {
                responseHandlerMap.remove(sessionId);
            }
            synchronized (keepaliveMap)
            {
                keepaliveMap.remove(sessionId);
            }
            // Removes the session that sessionAdd recorded above.
            sessionDelete(sessionId);
            return 0;
        }
        return sessionId;
    }

    /**
     * Metoda wywoływana przez Timer. Sprawdza czy urządzenie po stronie GD jest aktywne
     */
    public void removeDeadDevices()
    {
        // Each run has two phases: a raised flag is lowered, and a flag that is still lowered from
        // the last run marks the session for disconnect.
        ArrayList<Long> to_false = new ArrayList<Long>();
        ArrayList<Long> to_disconnect = new ArrayList<Long>();
        synchronized (keepaliveMap)
        {
            // getting the devices to be disconnected
            Iterator<Map.Entry<Long, Boolean> > it = keepaliveMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<Long, Boolean> entry = it.next();
                if (entry.getValue() == true)
                    to_false.add(entry.getKey());
                else
                    to_disconnect.add(entry.getKey());
            }
            // lowering the flag of each device
            for (Long key : to_false)
                keepaliveMap.put(key, false);
        }
        // disconnecting the rest and telling each owner with an error, outside the keepalive lock:
        // an owner's error handling takes its own lock and then disconnects, which takes this one
        for (Long key : to_disconnect)
        {
            TCPProxyResponseInterface response;
            synchronized (responseHandlerMap)
            {
                response = responseHandlerMap.get(key);
            }
            // Sessions ended by an error or close frame keep their alive flag until disconnect
            // removes it here. For these, disconnect returns WrongSessionID and the owner is not
            // told a second time.
            if (disconnect(key) != GDErrorCode.WrongSessionID && response != null)
                response.error(key);
        }
    }
}
