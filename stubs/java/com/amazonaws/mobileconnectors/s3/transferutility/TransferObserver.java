package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AWS SDK's TransferObserver (com.amazonaws.mobileconnectors.s3.transferutility):
 * one transfer of TransferUtility. Its listener hears, on the main thread, the progress and
 * COMPLETED, or onError; a listener set after the transfer has ended still hears how it ended.
 */
public class TransferObserver {
    private final int m_nID;
    private TransferListener m_cListener = null;
    private boolean m_bEnded = false;
    private long m_lBytes = 0;
    private Exception m_cError = null;

    TransferObserver(int nID) {
        m_nID = nID;
    }

    public synchronized void setTransferListener(TransferListener cListener) {
        m_cListener = cListener;
        if (m_bEnded)
            Tell(cListener);
    }

    synchronized void End(long lBytes, Exception cError) {
        m_bEnded = true;
        m_lBytes = lBytes;
        m_cError = cError;
        if (m_cListener != null)
            Tell(m_cListener);
    }

    private void Tell(final TransferListener cListener) {
        final long lBytes = m_lBytes;
        final Exception cError = m_cError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (cError != null) {
                    cListener.onError(m_nID, cError);
                } else {
                    cListener.onProgressChanged(m_nID, lBytes, lBytes);
                    cListener.onStateChanged(m_nID, TransferState.COMPLETED);
                }
            }
        });
    }
}
