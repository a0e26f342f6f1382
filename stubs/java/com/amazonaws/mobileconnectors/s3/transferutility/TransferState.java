package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Stand-in for the AWS SDK's TransferState (com.amazonaws.mobileconnectors.s3.transferutility):
 * the state that a TransferListener hears; a failed transfer is told through onError instead.
 */
public enum TransferState {
    COMPLETED
}
