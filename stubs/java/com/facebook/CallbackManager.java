/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service that is replaced by a local
 * stand-in here): routes activity results with the SDK's request codes to the registered
 * callbacks.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Forward onActivityResult here; results of the SDK's own request codes go to their callbacks.
 */
public interface CallbackManager {

    /** @return true when the request code belonged to a registered SDK callback */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Makes callback managers.
     */
    class Factory {

        public static CallbackManager create() {
            return new Impl();
        }
    }

    /**
     * Handlers by request code.
     */
    final class Impl implements CallbackManager {

        /** Handles an activity result of one request code. */
        public interface Handler {
            void onActivityResult(int resultCode, Intent data);
        }

        private final Map<Integer, Handler> handlers = new HashMap<>();

        private Impl() {
        }

        /** Used by LoginManager to receive results of its login request code. */
        public synchronized void registerHandler(int requestCode, Handler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Handler handler;
            synchronized (this) {
                handler = handlers.get(requestCode);
            }
            if (handler == null) {
                return false;
            }
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }
}
