/*
 * Callbacks by which an HTTP request reports the headers it received and then its outcome:
 * completion, HTTP error, refused access or failure.
 */
package belrabex.HTTPClient;

import java.util.Map;

/**
 * Outcome of one HTTPClient request.
 */
public interface HTTPClientResult {

    void onGotHeaders(Map<String, String> headers);

    void onRequestComplete(int statusCode, byte[] body);

    void onHttpError(int statusCode, byte[] body);

    void onNoAccessError();

    void onError(byte[] body);
}
