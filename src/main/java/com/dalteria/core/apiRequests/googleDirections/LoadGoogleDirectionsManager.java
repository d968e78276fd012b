/*
 * Fetches a directions response from a URL and turns it into map polylines, reporting every
 * outcome through one callback. Constructing the manager starts the work. A download task runs in
 * the background, and its success hands the body to a parse task. Each result of either task is
 * forwarded to the same listener on the main thread.
 */
package com.dalteria.core.apiRequests.googleDirections;

import android.content.Context;

import com.google.android.gms.maps.model.PolylineOptions;
import com.dalteria.core.apiRequests.googleDirections.callbacks.DownloadDirectionCallback;
import com.dalteria.core.apiRequests.googleDirections.callbacks.LoadGoogleDirectionsManagerCallback;
import com.dalteria.core.apiRequests.googleDirections.callbacks.ParseGoogleDirResponseCallback;

public class LoadGoogleDirectionsManager {

    private String TAG = "DIRECTIONS";

    //context
    private Context _context;

    //Callback to notify listeners when load finish or error happens
    private LoadGoogleDirectionsManagerCallback listener;

    //our google url to get directions from googleDirection
    private String googleDirectionUrl;


    public LoadGoogleDirectionsManager(Context context, String googleDirectionUrl, LoadGoogleDirectionsManagerCallback callback) {
        this._context = context;
        this.listener = callback;
        this.googleDirectionUrl = googleDirectionUrl;

        // Starting the download here means no separate call is needed, and the listener must be
        // ready before construction, since results arrive later on the main thread.
        downloadDirections();
    }//Close constructor//

    private void downloadDirections() {
        new DownloadDirectionsTask(
            _context,
            googleDirectionUrl,
            new DownloadDirectionCallback() {
                @Override
                public void OnDownloadDirectionCallbackSuccess(String downloadDir) {
                    // Only a non-null body reaches here, because a failed download goes to the
                    // failure branch instead.
                    parseResponse(downloadDir);
                }//Method OnDownloadDirectionCallbackSuccess

                @Override
                public void OnDownloadDirectionCallbackFailure() {
                    // Download and parse failures share one listener method, so the listener
                    // cannot tell them apart.
                    listener.OnLoadGoogleDirectionsFailure();
                }//Method OnDownloadDirectionCallbackFailure
            }

        ).execute();
    }//method downloadDirections

    private void parseResponse(String googleResponse) {
            new ParseGoogleDirectionsResponseTask(
                _context,
                googleResponse,
                new ParseGoogleDirResponseCallback() {
                    @Override
                    public void OnParseGoogleDirResponseSuccess(PolylineOptions options) {
                        // The parse task calls this once per route, so the listener can receive
                        // several polylines for one request.
                        listener.OnLoadGoogleDirectionsSuccess(options);
                    }//Method OnParseGoogleDirResponseSuccess

                    @Override
                    public void OnParseGoogleDirResponseFailure() {
                        listener.OnLoadGoogleDirectionsFailure();
                    }//Method OnParseGoogleDirResponseFailure

                    @Override
                    public void OnParseGoogleDirResponseNoPoints() {
                        // Reached when the response parsed but held zero routes.
                        listener.OnLoadGoogleDirectionsNoPoints();
                    }//Method OnParseGoogleDirResponseNoPoints

                    @Override
                    public void OnParseGoogleDirResponseError(String statusMessage) {
                        listener.OnLoadGoogleDirectionsError(statusMessage);
                    }
                }

        ).execute();
    }//method parseResponse
}//class LoadGoogleDirectionsManager
