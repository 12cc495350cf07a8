// Stand-in for Midtrans corekit's TransactionCallback: Midtrans is a payment service that isn't served here.
package com.midtrans.sdk.corekit.callback;

import com.midtrans.sdk.corekit.models.TransactionResponse;

public interface TransactionCallback {
    void onSuccess(TransactionResponse response);

    void onFailure(TransactionResponse response, String reason);

    void onError(Throwable error);
}
