package belrabex;

/**
 * One protocol frame: cookie | tag | length(2) | sessionId(4) | data.
 */
class Message {
    byte tag;
    int length;
    long sessionId;
    byte[] data;
}
