/*
 * Abstract pending-result type for this package that adds nothing to BasePendingResult.
 */
package client.connect;

import com.google.android.gms.common.api.internal.BasePendingResult;

public abstract class ApiPendingResult extends BasePendingResult {

}
