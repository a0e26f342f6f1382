package com.obsavik.billing_util;

/**
 * Stand-in for the billing helper's IabResult (com.obsavik.billing_util): the store's response
 * code of one billing operation, 0 being success.
 */
public class IabResult {
    private final int m_nResponse;

    IabResult(int nResponse) {
        m_nResponse = nResponse;
    }

    public boolean isSuccess() {
        return IabHelper.RESPONSE_OK == m_nResponse;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
