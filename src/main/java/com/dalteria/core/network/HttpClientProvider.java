package com.dalteria.core.network;

import okhttp3.OkHttpClient;

/**
 * Provides an OkHttpClient instance.
 */
public interface HttpClientProvider {
	
	/**
	 * Returns a configured OkHttpClient instance.
	 *
	 * @return OkHttpClient instance
	 */
	OkHttpClient getHttpClient();

	/**
	 * Timeouts in milliseconds: 10000L is 10 seconds each for read, write and connect.
	 */
	long COMMON_READ_TIMEOUT = 10000L;
	long COMMON_WRITE_TIMEOUT = 10000L;
	long COMMON_CONNECT_TIMEOUT = 10000L;
}
