package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

/**
 * Stand-in for the AWS SDK's CognitoSyncManager (com.amazonaws.mobileconnectors.cognito): the
 * game makes one and calls nothing on it.
 */
public class CognitoSyncManager {
    public CognitoSyncManager(Context cContext, Regions eRegion, CognitoCachingCredentialsProvider cProvider) {
    }
}
