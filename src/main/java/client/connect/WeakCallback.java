/*
 * Callback holding its ClientManager weakly so it does not keep the manager alive; when run, it
 * calls onCallbackTimeout only if the manager still exists.
 */
package client.connect;

import java.lang.ref.WeakReference;

final class WeakCallback extends ApiCallback {

    private WeakReference<ClientManager> owner;

    WeakCallback(ClientManager ownerClient) {
        owner = new WeakReference(ownerClient);
    }

    @Override
    public final void run() {
        ClientManager ownerClient = owner.get();
        if(ownerClient == null) {
            return;
        } else {
            ownerClient.onCallbackTimeout();
        }

    }

}
