package client.connect;

import api.ClientHandle;

/**
 * Pairs an API call with the id and handle of the client it targets.
 */
public final class ConnectionSlot {

    /* Fields */
    public final int clientId;
    public final ApiCall handler;
    public final ClientHandle client;

    public ConnectionSlot(ApiCall handler, int id, ClientHandle client)
    {
        this.handler = handler;
        this.clientId = id;
        this.client = client;
    }
}
