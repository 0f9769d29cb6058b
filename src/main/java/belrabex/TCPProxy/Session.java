package belrabex.TCPProxy;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A local client of a TCPProxyApp and its proxy session.
 */
class Session {
    long id;
    boolean accepted;
    List<ByteBuffer> buffers;
    boolean closeRequested;
}
