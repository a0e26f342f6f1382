package com.amazonaws.regions;

/**
 * Stand-in for the AWS SDK's Regions (com.amazonaws.regions): the region that the game's
 * Cognito pool and S3 bucket are in.
 */
public enum Regions {
    US_EAST_1
}
