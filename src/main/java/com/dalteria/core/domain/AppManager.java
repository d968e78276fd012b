/*
 * Declares the startup check, plus the exception that managers raise when the server answers HTTP
 * 412.
 */
package com.dalteria.core.domain;

import io.reactivex.Single;

public interface AppManager {

    Single<Boolean> startupCheck();

    class PreconFailedException extends RuntimeException {
    }

}
