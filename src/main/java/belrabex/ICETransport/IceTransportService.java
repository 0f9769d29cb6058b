package belrabex.ICETransport;

import belrabex.GDErrorCode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype-scoped service that asks a device for ICE candidates
 * and waits for the answer.
 */
@Service
@Scope("prototype")
public class IceTransportService implements ICETransportReceiverInterface
{
    private static Logger log = Logger.getLogger(IceTransportService.class);

    private ICETransportInterface iceTransport;
    private CountDownLatch latch;
    private Candidates foundCandidates = null;

    @Autowired
    public IceTransportService(ICETransportInterface iceTransport)
    {
        this.iceTransport = iceTransport;
    }

    /**
     * Blocks for up to 30 seconds. Returns null if the device is not connected, sending fails,
     * nothing arrives in time, or the device reports failure or disconnects. Latch and result are
     * instance fields, so each call needs its own prototype instance.
     */
    public Candidates execute(String deviceId, String stunAddr, Integer stunPort, String turnAddr, Integer turnPort, String turnUser, String turnPass, String candidates)
    {

        log.trace("start IceTransportService[" + this + "].execute(deviceId=" + deviceId + ", stunAddr=" + stunAddr + ", stunPort=" + stunPort + ", turnAddr=" + turnAddr + ", turnPort="
                + turnPort + ", turnUser=" + turnUser + ", turnPass=***, candidates=" + candidates + ")");

        foundCandidates = null;
        // The latch must exist before createSession, because a disconnect can call
        // deviceDisconnected, and the reply received, on another thread before send returns.
        latch = new CountDownLatch(1);
        long sessionID = iceTransport.createSession(deviceId, this);
        if (sessionID == 0)
        {
            log.debug("SearchCandidatesService.execute(" + deviceId + ") failed because device is not connected");
            return null;
        }

        GDErrorCode errorCode = iceTransport.send(sessionID, stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates);
        if (errorCode != GDErrorCode.NoError)
        {
            log.info(
                    "Failed to search for candidates for deviceId=" + deviceId + ", stunAddr=" + stunAddr + ", stunPort=" + stunPort + ", turnAddr=" + turnAddr + ", turnPort=" + turnPort
                            + ", turnUser=" + turnUser + ", turnPass=***, candidates=" + candidates + " cause: " + errorCode);
            return null;
        }
        try
        {
            // The timeout is not told apart from a reply: whatever foundCandidates holds is
            // returned, which is null if nothing arrived. An interrupt also falls through to the
            // same return, with the thread's interrupt flag set again for the caller.
            latch.await(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        log.debug("end searchCandidates: " + foundCandidates);
        return foundCandidates;
    }

    @Override
    public void received(int startPort, int endPort, String candidates)
    {
        // ICETransport passes null candidates to signal failure.
        if (candidates != null)
        {
            foundCandidates = new Candidates();
            foundCandidates.setPortRangeStart(startPort);
            foundCandidates.setPortRangeEnd(endPort);
            foundCandidates.setCandidates(candidates);
        }
        else
            foundCandidates = null;
        latch.countDown();
    }

    @Override
    public void deviceDisconnected()
    {
        // A disconnect releases the waiting caller with a null result.
        foundCandidates = null;
        latch.countDown();
    }
}
