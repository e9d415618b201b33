/*
 * Receives connection events for one Api and forwards each to the ConnectionHelper set through
 * attachHelper, adding the Api and its optional flag when a connection fails.
 */
package client.connect;

import android.os.Bundle;

import common.ConnectionResult;
import api.Api;
import api.ConnectionEvents;
import internal.Checks;

public final class ClientCallbacks implements ConnectionEvents.ConnectionCallbacks, ConnectionEvents.ConnectionFailedListener {

    private final boolean optional;
    public final Api api;
    private ConnectionHelper connectionHelper;

    public ClientCallbacks(Api api, boolean optional)
    {
        this.api = api;
        this.optional = optional;
    }

    private final void requireHelper() {
        // Every forwarding method runs this check first, so attachHelper must be called before the
        // client connects; ConnectionCoordinator's constructor does this for each callback it
        // receives.
        Checks.require(this.connectionHelper, "Callbacks must be attached to a ClientConnectionHelper instance before connecting the client.");
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        this.requireHelper();
        this.connectionHelper.onResultReady(result, this.api, this.optional);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.requireHelper();
        this.connectionHelper.onConnectionSuspended(cause);
    }

    public final void attachHelper(ConnectionHelper helper) {
        this.connectionHelper = helper;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.requireHelper();
        this.connectionHelper.onConnected(bundle);
    }

}
