package com.dalteria.core.apiRequests.googleDirections;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalteria.core.apiRequests.googleDirections.callbacks.DownloadDirectionCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the directions URL on a background thread and hands the raw response text to the
 * callback; the String params passed to execute are ignored.
 */
public class DownloadDirectionsTask extends AsyncTask<String, Void, String> {

    private String TAG = "DIRECTIONS";


    //to esnure we ony success/error listener just ounce as there can be several success
    private boolean listenerNotified = false;

    //context
    private Context _context;

    //Callback to notify listeners when download finish or error happens
    private DownloadDirectionCallback listener;

    //our google url to get directions from googleDirection
    private String googleUrl;

    @SuppressWarnings("WeakerAccess")
    public DownloadDirectionsTask(Context context, String googleUrl, DownloadDirectionCallback callback) {
        this._context = context;
        this.listener = callback;
        this.googleUrl = googleUrl;
    }//Close constructor//

    //The three types correspond to the three parameter types of the asynctask.
    // The first declared parameter type corresponds to the parameter type
    //accepted by doInBackground
    // The second type corresponds to the parameter type of onProgressUpdate,
    // and the third corresponds to the result type of doInBackground
    @Override
    protected String doInBackground(String... params) {
        // For storing data from web service
        String data = "";

        // Obtaining data
        try {
            // Fetching the data from web service
            data = downloadUrl(googleUrl);
        } catch (Exception e) {
            // A null result tells onPostExecute, on the main thread, to report the failure.
            data = null;
            Log.d("Background Task", e.toString());
        }//Close try

        return data;
    }//method doInBackground

    //It invoked by the thread after doInBackground completed
    @Override
    protected void onPostExecute(String d) {
        super.onPostExecute(d);
        // A failed download (null) gets the failure callback only, never a success.
        if (d == null) {
            notifyFailure();
        } else {
            listener.OnDownloadDirectionCallbackSuccess(d);
        }
    }//method onPostExecute

    /**
     * Returns the whole body joined without line breaks, or null when any step fails.
     */
    private String downloadUrl(String strUrl) throws IOException {
        //serve para armazenar os dados lidos
        String data = "";
        //conexão em si
        HttpURLConnection urlConnection = null;
        //possibilita a leitura de stream de dados
        InputStream iStream = null;

        // Exceptions here are caught and turned into a null result, so the IOException in the
        // signature can only come from closing the stream.
        try {
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            //pega os dados da conexão
            iStream = urlConnection.getInputStream();

            //faz a leitura
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            // Lines are appended without separators; JSON parsing does not depend on the newlines.
            StringBuffer sb = new StringBuffer();

            String line = "";

            //aqui estarão os dados após a leitura
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }//Close while

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            data = null;
            Log.d("Ex while down url", e.toString());
        } finally {
            // Closing the stream and then disconnecting releases the connection even when reading
            // failed.
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }//Close try

        return data;
    }//Method downloadUrl

    /**
     * Guards so that the failure callback runs at most once per task.
     */
    private void notifyFailure() {
        if (listener != null && !listenerNotified) {
            this.listenerNotified = true;
            listener.OnDownloadDirectionCallbackFailure();
        }//If statement
    }//method notifyFailure
}//class DownloadDirectionsTask
