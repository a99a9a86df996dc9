/*
 * Wraps one store response code as an exception that the billing callbacks receive even on
 * success. isSuccess compares it with InAppBillingStore.RESULT_OK.
 */
package com.renvezo.radiobox.billing;

import com.android.vending.billing.InAppBillingStore;

/**
 * The store's response code of one request.
 */
public class BillingException extends Exception {
    private final int response;

    BillingException(int response) {
        super("billing response " + response);
        this.response = response;
    }

    public boolean isSuccess() {
        return response == InAppBillingStore.RESULT_OK;
    }
}
