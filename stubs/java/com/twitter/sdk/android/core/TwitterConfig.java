/*
 * Stand-in for Twitter Kit's TwitterConfig (a discontinued sign-in SDK that is not served here).
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

/**
 * Settings for Twitter.initialize.
 */
public class TwitterConfig {

    final Context context;
    final Logger logger;
    final TwitterAuthConfig twitterAuthConfig;
    final boolean debug;

    private TwitterConfig(Context context, Logger logger, TwitterAuthConfig twitterAuthConfig, boolean debug) {
        this.context = context;
        this.logger = logger;
        this.twitterAuthConfig = twitterAuthConfig;
        this.debug = debug;
    }

    /**
     * Builds a config; without a logger it logs from Log.DEBUG on.
     */
    public static class Builder {
        private final Context context;
        private Logger logger;
        private TwitterAuthConfig twitterAuthConfig;
        private boolean debug;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder logger(Logger logger) {
            if (logger == null) {
                throw new IllegalArgumentException("Logger must not be null.");
            }
            this.logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            if (authConfig == null) {
                throw new IllegalArgumentException("TwitterAuthConfig must not be null.");
            }
            this.twitterAuthConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Unlike Twitter Kit, whose Builder also takes an executorService, this stub's Builder has
         * no executor setting.
         */
        public TwitterConfig build() {
            return new TwitterConfig(context, logger != null ? logger : new DefaultLogger(Log.DEBUG), twitterAuthConfig, debug);
        }
    }
}
