/*
 * Abstract base for a call that runs against a ClientProxy and then either receives its result or
 * fails with a Status; the constructor stores a status code per call.
 */
package client.connect;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.Status;

import platform.BuildInfo;

public abstract class ApiCall {

    private int statusCode;

    public ApiCall(int statusCode) {

        this.statusCode = statusCode;

    }

    public abstract void execute(ClientProxy executor) throws DeadObjectException;

    public abstract void handleResult(ResultHolder holder, boolean b);

    public abstract void fail(Status status);

    // Converts a remote failure into an internal-error status (code 8)
    static Status toStatus(RemoteException exception) {
        // The message is the exception's localized message; in debug builds a
        // TransactionTooLargeException gets "TransactionTooLargeException: " in front of it.
        StringBuilder builder = new StringBuilder();
        if(BuildInfo.isDebugBuild() && exception instanceof TransactionTooLargeException) {
            builder.append("TransactionTooLargeException: ");
        }

        builder.append(exception.getLocalizedMessage());
        return new Status(8, builder.toString());
    }

}
