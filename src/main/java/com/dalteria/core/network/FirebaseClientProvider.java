package com.dalteria.core.network;

/**
 * Provides the HTTP client for Firebase API requests.
 */
public interface FirebaseClientProvider extends HttpClientProvider {
}
