package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

/**
 * Stand-in for the AWS SDK's AmazonS3Client (com.amazonaws.services.s3): an S3 client with the
 * given credentials. The transfers themselves are TransferUtility's, in a local folder.
 */
public class AmazonS3Client implements AmazonS3 {
    public AmazonS3Client(CognitoCachingCredentialsProvider cCredentials) {
    }
}
