/*
 * Phase interface: the coordinator forwards connect, disconnect and client callbacks to whichever
 * implementation is current.
 */
package client.connect;

import android.os.Bundle;

import common.ConnectionResult;
import api.Api;

public interface ConnectionState {

    void connect();
    boolean isConnected();
    void disconnect();
    void onConnectionSuspended(int cause);
    void onConnected(Bundle bundle);
    void onResultReady(ConnectionResult result, Api api, boolean optional);

}
