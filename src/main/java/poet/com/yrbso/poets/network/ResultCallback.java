package poet.com.yrbso.poets.network;

/**
 * Receives the server's reply body for a request, with the tag the request was started with.
 */
public interface ResultCallback {
    void onResult(String result, String tag, String... extra);
}
