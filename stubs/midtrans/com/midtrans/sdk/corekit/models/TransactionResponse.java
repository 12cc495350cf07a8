// Stand-in for Midtrans corekit's TransactionResponse: Midtrans is a payment service that isn't served here.
package com.midtrans.sdk.corekit.models;

public class TransactionResponse {

    private final String deeplinkUrl;

    public TransactionResponse(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }
}
