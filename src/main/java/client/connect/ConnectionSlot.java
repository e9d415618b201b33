/*
 * Immutable holder pairing an ApiCall with a client id and the ClientHandle it targets.
 */
package client.connect;

import api.ClientHandle;

public final class ConnectionSlot {

    /* Fields */
    public final int clientId;
    public final ApiCall call;
    public final ClientHandle client;

    public ConnectionSlot(ApiCall call, int id, ClientHandle client)
    {
        this.call = call;
        this.clientId = id;
        this.client = client;
    }
}
