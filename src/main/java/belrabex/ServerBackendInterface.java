package belrabex;

/**
 * Low level transport to the devices' sockets, addressed by socket id.
 */
public interface ServerBackendInterface {

    void send(String id, byte[] data);

    void close(String id);

    /**
     * Renames a socket's temporary id to the verified device id.
     */
    void deviceVerified(String oldId, String newId);
}
