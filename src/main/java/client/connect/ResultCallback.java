/*
 * Receives either a result object or a failure signal.
 */
package client.connect;

public interface ResultCallback {

    void onResult(Object result);
    void onFailure();

}
