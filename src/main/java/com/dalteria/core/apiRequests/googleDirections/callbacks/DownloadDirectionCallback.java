/*
 * Reports the end of a directions download: the response body, or a failure with no detail.
 */
package com.dalteria.core.apiRequests.googleDirections.callbacks;

public interface DownloadDirectionCallback {
    void OnDownloadDirectionCallbackSuccess(String downloadDir);
    void OnDownloadDirectionCallbackFailure();
}//Call back class DownloadDirectionCallback
