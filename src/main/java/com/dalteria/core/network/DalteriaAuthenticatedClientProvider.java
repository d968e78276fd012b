package com.dalteria.core.network;

/**
 * Provides the HTTP client for authenticated Dalteria API requests.
 */
public interface DalteriaAuthenticatedClientProvider extends HttpClientProvider {
}
