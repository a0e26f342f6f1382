package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: whether a call succeeded.
 */
public class Status {
    private final boolean m_bSuccess;

    public Status(boolean bSuccess) {
        m_bSuccess = bSuccess;
    }

    public boolean isSuccess() {
        return m_bSuccess;
    }
}
