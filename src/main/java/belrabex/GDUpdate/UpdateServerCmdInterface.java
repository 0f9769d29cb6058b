package belrabex.GDUpdate;

import java.nio.ByteBuffer;

/**
 * Answers the datagrams an UpdateServer receives; null sends no answer.
 */
public interface UpdateServerCmdInterface {

    ByteBuffer process(String ip, ByteBuffer data);
}
