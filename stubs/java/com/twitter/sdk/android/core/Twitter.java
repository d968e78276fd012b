/*
 * Stand-in for Twitter Kit's Twitter (a discontinued sign-in SDK that is not served here):
 * initialises the SDK for the process.
 */
package com.twitter.sdk.android.core;

/**
 * SDK entry point.
 */
public class Twitter {

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        TwitterCore.init(twitterConfig);
        if (twitterConfig.debug) {
            twitterConfig.logger.d("Twitter", "Twitter Kit initialized"
                    + (twitterConfig.twitterAuthConfig != null ? " for consumer key " + twitterConfig.twitterAuthConfig.getConsumerKey() : ""));
        }
    }
}
