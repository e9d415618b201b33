/*
 * Coordinates the connection of several API clients by handing every request and client event to
 * the current ConnectionState object, starting with a DisconnectedState. Its constructor attaches
 * itself as helper to each ClientCallbacks, so client events arrive here and are passed to the
 * state while the shared lock is held. The transition methods replace the state under that lock
 * and signal connectionCondition so waiting threads recheck. Results and failures go to a
 * ConnectionHandler on the given looper as messages with codes 1 and 2.
 */
package client.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import common.Availability;
import common.ConnectionResult;
import api.Api;
import internal.ClientSettings;

public final class ConnectionCoordinator implements ConnectionManager, ConnectionHelper {

    final Lock lock;
    private final Availability availability;
    private final Condition connectionCondition;
    /**
     * Results held while connected; disconnect clears them only when the state reports it is
     * connected.
     */
    final Map bufferedResults;
    final Map clientsByKey;
    int pendingCallCount;
    private ClientSettings clientSettings;
    private Map apiFlags;
    private final Context context;
    final ClientManager clientManager;
    final OwnerCoordinator ownerCoordinator;
    /**
     * Volatile so isConnected and connect, which read it without the lock, see the latest state
     * set under the lock.
     */
    volatile ConnectionState connectionState;
    private Api.ClientBuilder clientBuilder;
    private ConnectionResult connectionResult;
    private final ConnectionHandler handler;

    public ConnectionCoordinator(Context context,
            ClientManager clientManager, Lock lock,
            Looper looper, Availability availability, Map clientsByKey,
            ClientSettings clientSettings, Map flags,
            Api.ClientBuilder clientBuilder, ArrayList listeners,
            OwnerCoordinator ownerCoordinator) {
        this.connectionResult = null;
        this.bufferedResults = new HashMap();
        this.context = context;
        this.lock = lock;
        this.availability = availability;
        this.clientsByKey = clientsByKey;
        this.clientSettings = clientSettings;
        this.apiFlags = flags;
        this.clientBuilder = clientBuilder;
        this.clientManager = clientManager;
        this.ownerCoordinator = ownerCoordinator;
        int size = listeners.size();

        // Each listener must be a ClientCallbacks, or the cast fails.
        for(int i = 0; i < size; i++) {
            ((ClientCallbacks)listeners.get(i)).attachHelper(this);
        }

        this.handler = new ConnectionHandler(this, looper);
        this.connectionCondition = lock.newCondition();
        this.connectionState = new DisconnectedState(this);
    }

    @Override
    public final boolean isConnected() {
        // Connected only while the state object is a ConnectedState; the state's own isConnected
        // is not consulted here.
        return this.connectionState instanceof ConnectedState;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.lock.lock();

        try {
            this.connectionState.onConnectionSuspended(cause);
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    public final void disconnect() {
        this.lock.lock();

        try {
            if (this.connectionState.isConnected()) {
                this.bufferedResults.clear();
            }
            this.connectionState.disconnect();
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    public final void connect() {
        this.connectionState.connect();
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.lock.lock();

        try {
            this.connectionState.onConnected(bundle);
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        String innerPrefix = String.valueOf(prefix).concat("  ");
        writer.append(prefix).append("mState=").println(this.connectionState);
        // Prints one block per Api in apiFlags; each of them needs a client in clientsByKey under
        // its client key, since the looked-up client is dumped directly.
        Iterator iterator = this.apiFlags.keySet().iterator();

        while(iterator.hasNext()) {
            Api api = (Api)iterator.next();
            writer.append(prefix).append(api.getName()).println(":");
            Api.Client client = (Api.Client)this.clientsByKey.get(api.getClientKey());
            client.dump(innerPrefix, fd, writer, args);
        }

    }

    @Override
    public final void onResultReady(ConnectionResult result, Api api, boolean optional) {
        this.lock.lock();

        try {
            this.connectionState.onResultReady(result, api, optional);
        } finally {
            this.lock.unlock();
        }

    }

    final void postResult(CallbackEvent event) {
        // Delivery happens later on the handler's looper, not on the calling thread.
        Message message = this.handler.obtainMessage(1, event);
        this.handler.sendMessage(message);
    }

    final void startConnecting() {
        this.lock.lock();

        try {
            // Installs a fresh ConnectingState built from the stored settings, flags,
            // availability, builder, lock and context.
            this.connectionState = new ConnectingState(this, this.clientSettings, this.apiFlags, this.availability, this.clientBuilder, this.lock, this.context);
            this.connectionState.disconnect();
            this.connectionCondition.signalAll();
        } finally {
            this.lock.unlock();
        }

    }

    final void disconnectFromClients() {
        this.lock.lock();

        try {
            // clientManager.onDisconnected runs before a ConnectedState is installed.
            this.clientManager.onDisconnected();
            this.connectionState = new ConnectedState(this);
            this.connectionState.disconnect();
            this.connectionCondition.signalAll();
        } finally {
            this.lock.unlock();
        }

    }

    final void postFailure(RuntimeException exception) {
        // Uses message code 2, so the handler can tell failures from the code 1 results of
        // postResult.
        Message message = this.handler.obtainMessage(2, exception);
        this.handler.sendMessage(message);
    }

    final void setFailure(ConnectionResult result) {
        this.lock.lock();

        try {
            // The failing result is kept and the state goes back to a new DisconnectedState.
            this.connectionResult = result;
            this.connectionState = new DisconnectedState(this);
            this.connectionState.disconnect();
            this.connectionCondition.signalAll();
        } finally {
            this.lock.unlock();
        }

    }
}
