package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/**
 * Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (com.amazonaws.auth): the
 * credentials of an identity pool. The local bucket of TransferUtility needs none.
 */
public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context cContext, String szIdentityPoolID, Regions eRegion) {
    }
}
