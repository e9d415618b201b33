/*
 * Connects a set of API clients together and collects one ConnectionResult per client. The
 * constructor wraps each client in a ClientConnector keyed by its client key and works out whether
 * the clients' sign-in needs are mixed. connect asks the shared InstanceManager to connect all
 * connectors and hands the outcome to a ConnectCallback; the results held in clientResults are
 * read by getResultForApi, isConnected and getBestResult. Shared fields are guarded by the lock,
 * and disconnect clears the results and signals connectionCondition.
 */
package client.connect;

import android.content.Context;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import common.Availability;
import common.ConnectionResult;
import api.Api;
import api.ClientHandle;
import internal.ClientSettings;
import handler.ResultHandler;

public final class MultiClientConnector implements ConnectionManager {

    final Map clientMap;
    /**
     * True only when at least one client needs sign-in, at least one does not, and every sign-in
     * client's Api is flagged true in requiredFlags.
     */
    final boolean signInMixedAndRequired;
    final ClientManager clientManager;
    boolean connecting;
    final Lock lock;
    final Condition connectionCondition;
    private final Availability availability;
    Map clientResults;
    ConnectionResult failureResult;
    private final Looper looper;
    private final Map requiredFlags;
    private final Map clientsRequiringConnection;
    private final ClientSettings clientSettings;
    Map pendingResults;
    private final boolean signInRequired;
    private final InstanceManager instanceManager;
    private final Queue pendingOperations;

    public MultiClientConnector(Context context, Lock lock, Looper looper,
                                Availability availability, Map clients,
                                ClientSettings clientSettings, Map requiredFlags,
                                Api.ClientBuilder clientBuilder, ArrayList callbacks,
                                ClientManager clientManager, boolean signInRequired) {
        this.clientMap = new HashMap<>();
        this.clientsRequiringConnection = new HashMap<>();
        this.pendingOperations = new LinkedList();
        this.lock = lock;
        this.looper = looper;
        this.connectionCondition = lock.newCondition();
        this.availability = availability;
        this.clientManager = clientManager;
        this.requiredFlags = requiredFlags;
        this.clientSettings = clientSettings;
        this.signInRequired = signInRequired;
        Map apisByKey = new HashMap();
        Map callbacksByApi = new HashMap();
        // Client keys are mapped back to their Api through the keys of requiredFlags, so each
        // client key must belong to an Api there that has a Boolean flag.
        Iterator apiIterator = requiredFlags.keySet().iterator();

        while(apiIterator.hasNext()) {
            Api api = (Api)apiIterator.next();
            apisByKey.put(api.getClientKey(), api);
        }

        int callbackCount = callbacks.size();

        for(int i = 0; i < callbackCount; ++i) {
            ClientCallbacks clientCallbacks = (ClientCallbacks)callbacks.get(i);
            callbacksByApi.put(clientCallbacks.api, clientCallbacks);
        }

        boolean anySignIn = false;
        boolean allSignIn = true;
        boolean anyUnflagged = false;
        Iterator entries = clients.entrySet().iterator();

        while(entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            Api api = (Api)apisByKey.get(entry.getKey());
            Api.Client client = (Api.Client)entry.getValue();
            if(client.requiresSignIn()) {
                anySignIn = true;
                // Example: clients A and B need sign-in with flags true and C does not, so the
                // result is true; with B flagged false, or with C also needing sign-in, it is
                // false.
                if(!((Boolean)this.requiredFlags.get(api)).booleanValue()) {
                    anyUnflagged = true;
                }
            } else {
                allSignIn = false;
            }

            // An Api with no matching ClientCallbacks gets a null callbacks argument here.
            ClientCallbacks clientCallbacks = (ClientCallbacks)callbacksByApi.get(api);
            ClientConnector connector = new ClientConnector(context, api, looper, client, clientCallbacks, clientSettings, clientBuilder);
            this.clientMap.put((Api.ClientKey)entry.getKey(), connector);
            // Clients needing a connection are also kept in clientsRequiringConnection, sharing
            // the same connector object.
            if(client.requiresConnection()) {
                this.clientsRequiringConnection.put((Api.ClientKey)entry.getKey(), connector);
            }
        }

        this.signInMixedAndRequired = anySignIn && !allSignIn && !anyUnflagged;
        this.instanceManager = InstanceManager.getInstance();
    }

    final boolean isConnectable(ClientConnector connector, ConnectionResult result) {
        // True only when the result is neither an error nor a success, the Api's flag is true, the
        // connector's options are enabled and availability calls the error code resolvable.
        return !result.isError() && !result.isSuccess() && ((Boolean)this.requiredFlags.get(connector.getApi())).booleanValue() && connector.getOptions().isEnabled() && this.availability.isResolvable(result.getErrorCode());
    }

    final void updateRequiredScopes() {
        if(this.clientSettings == null) {
            // Without client settings no scopes are required.
            this.clientManager.requiredScopes = Collections.emptySet();
        } else {
            // The settings' scopes are copied into a new set before being published on
            // clientManager, with each settings Api's result looked up on the way.
            HashSet scopes = new HashSet(this.clientSettings.getScopes());
            Map settingsClients = this.clientSettings.getClientMap();
            Iterator iterator = settingsClients.keySet().iterator();

            while(iterator.hasNext()) {
                Api api = (Api)iterator.next();
                ConnectionResult result = this.getResultForApi(api);
                if(result != null && result.isError()) {
                    android.support.v4.media.session.b_2.a(settingsClients.get(api));
                    throw null;
                }
            }

            this.clientManager.requiredScopes = scopes;
        }
    }

    final void flushPendingOperations() {
        while(!this.pendingOperations.isEmpty()) {
            android.support.v4.media.session.b_2.a(this.pendingOperations.remove());
            this.enqueue(null);
        }

        this.clientManager.notifyFlushed(null);
    }

    final ConnectionResult getBestResult() {
        Iterator iterator = this.clientMap.values().iterator();
        ConnectionResult bestResult = null;
        ConnectionResult bestSignInResult = null;
        int bestPriority = 0;
        int bestSignInPriority = 0;

        while(iterator.hasNext()) {
            ClientHandle handle = (ClientConnector)iterator.next();
            Api api = handle.getApi();
            ConnectionKey key = handle.getKey();
            ConnectionResult result = (ConnectionResult)this.clientResults.get(key);
            // A result is a candidate when it is not an error and its Api is either not flagged,
            // successful, or has a resolvable error code.
            if(!result.isError() && (!((Boolean)this.requiredFlags.get(api)).booleanValue() || result.isSuccess() || this.availability.isResolvable(result.getErrorCode()))) {
                // Sign-in failures are ranked separately when sign-in is required
                if(result.getErrorCode() == 4 && this.signInRequired) {
                    // Among code 4 results only the one with the lowest priority value is kept; on
                    // a tie the first one seen stays, because the <= test skips later ones.
                    int priority = api.getSpec().getPriority();
                    if(bestSignInResult != null && bestSignInPriority <= priority) {
                        continue;
                    }
                    bestSignInResult = result;
                    bestSignInPriority = priority;
                    continue;
                }
                // The same lowest-priority rule picks among all other candidates.
                int priority = api.getSpec().getPriority();
                if(bestResult != null && bestPriority <= priority) {
                    continue;
                }
                bestResult = result;
                bestPriority = priority;
            }
        }

        // Example: a general candidate at priority 3 and a code 4 candidate at priority 1 return
        // the code 4 one; with the general candidate at priority 0 instead, the general one wins.
        if(bestResult != null && bestSignInResult != null && bestPriority > bestSignInPriority) {
            return bestSignInResult;
        }
        return bestResult;
    }

    private final ConnectionResult getResultForClient(Api.ClientKey clientKey) {
        this.lock.lock();

        try {
            ClientHandle connector = (ClientConnector)this.clientMap.get(clientKey);
            // Null before any results exist or for a client key with no connector; results are
            // keyed by the connector's key, not the client key.
            if(this.clientResults == null || connector == null) {
                return null;
            }

            return (ConnectionResult)this.clientResults.get(connector.getKey());
        } finally {
            this.lock.unlock();
        }
    }

    public final ConnectionResult getResultForApi(Api api) {
        return this.getResultForClient(api.getClientKey());
    }

    @Override
    public final boolean isConnected() {
        this.lock.lock();

        try {
            // Connected once results are stored and no failure result is recorded.
            if(this.clientResults == null || this.failureResult != null) {
                return false;
            }

            return true;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void disconnect() {
        this.lock.lock();

        try {
            // All results and the failure are dropped, so the next connect starts clean.
            this.connecting = false;
            this.clientResults = null;
            this.pendingResults = null;
            this.failureResult = null;

            if(!this.pendingOperations.isEmpty()) {
                android.support.v4.media.session.b_2.a(this.pendingOperations.remove());
                throw null;
            }

            this.connectionCondition.signalAll();
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    public final void connect() {
        this.lock.lock();

        try {
            // Set here and cleared only by disconnect, so a connect while one is already running
            // returns at once.
            if(this.connecting) {
                return;
            }

            this.connecting = true;
            this.clientResults = null;
            this.pendingResults = null;
            this.failureResult = null;
            // The InstanceManager is readied first, then asked to connect every connector; its
            // outcome goes to a ConnectCallback for this object, run via a ResultHandler built on
            // the stored looper.
            this.instanceManager.ensureReady();
            instanceManager.connectAll(this.clientMap.values()).addCallback(new ResultHandler(this.looper), new ConnectCallback(this));
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    public final ApiPendingResult enqueue(ApiPendingResult result) {
        throw null;
    }
}
