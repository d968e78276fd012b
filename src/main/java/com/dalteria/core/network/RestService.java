package com.dalteria.core.network;

/**
 * Interface for creating REST service instances from Retrofit interface definitions.
 * Provides a centralized method for generating service implementations.
 */
public interface RestService {
	
	/**
	 * Creates a new service implementation for the specified API interface.
	 *
	 * @param serviceClass the interface class for the REST API
	 * @param <T> the type of the service interface
	 * @return a service instance for executing REST calls
	 */
	<T> T createRestService(Class<T> serviceClass);
}
