package com.amazonaws.services.s3;

/**
 * Stand-in for the AWS SDK's AmazonS3 (com.amazonaws.services.s3): the S3 client that
 * TransferUtility is given.
 */
public interface AmazonS3 {
}
