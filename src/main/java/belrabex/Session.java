package belrabex;

/**
 * A session opened on a device connection; frames carrying its id go to the sender.
 */
public class Session {
    String deviceId;
    SenderInterface sender;

    public Session(String deviceId, SenderInterface sender) {
        this.deviceId = deviceId;
        this.sender = sender;
    }
}
