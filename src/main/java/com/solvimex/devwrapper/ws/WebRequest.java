/*
 * Runs one HTTP request off the main thread and hands its JSON reply to a listener. The
 * constructor used picks GET or POST, and setWsResponse and setToken must be called before the
 * task is executed. doInBackground stores the status, parsed body or exception in fields.
 * onPostExecute then reads those fields on the main thread and calls either wsResult or wsError.
 */
package com.solvimex.devwrapper.ws;

import android.os.AsyncTask;
import android.support.annotation.StringRes;
import android.util.Log;

import com.solvimex.devwrapper.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WebRequest extends AsyncTask<String, Void, Object>  {
    static String LOG_LABEL = "WebService";

    /**
     * Each constant holds a string resource id, but only name() is sent as the request method.
     */
    public enum RequestMethod {
        GET (R.string.web_get),
        POST (R.string.web_post);
        @StringRes
        public int res;
        RequestMethod(@StringRes int i){
            res = i;
        }
    };
    RequestMethod rm;

    String stringUrl = "";
    String stringJsonData;
    JSONObject response;
    Exception exception = null;
    Integer responseCode;

    private WSResponse wsResponse;
    String token = null;

    /**
     * No body is set here, and only the POST branch writes one.
     */
    public WebRequest(String url){
        rm = RequestMethod.GET;
        stringUrl = url;
    }

    public WebRequest(String url, String data) {
        this.rm = RequestMethod.POST;
        this.stringJsonData = data;
        stringUrl = url;
    }

    public void setWsResponse (WSResponse ws){
        this.wsResponse = ws;
    }

    /**
     * The token is attached only to POST requests, as an application-authorization header.
     */
    public void setToken (String token){
        this.token = token;
    }

    public interface WSResponse {
        void wsResult(Integer responseCode, JSONObject response);
        void wsError (Exception e);
    }

    /**
     * The varargs are ignored and null is returned; results reach onPostExecute through fields.
     */
    @Override
    protected Object doInBackground(String... strings) {
        Log.d(LOG_LABEL, stringUrl);
        try {
            URL url = new URL(stringUrl);

            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            int responseCode;

            // A GET request relies on the connection's default method and sends no extra headers.
            if (rm == RequestMethod.GET){
                Log.d(LOG_LABEL, String.valueOf(rm));
            }
            else{
                client.setRequestMethod(RequestMethod.POST.name());
                client.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                client.setRequestProperty("Content-Type", "application/json");
                if (token != null)
                    client.setRequestProperty("application-authorization", token);

                // setDoOutput must come before getOutputStream, or the body cannot be written.
                client.setDoOutput(true);

                OutputStream outputPost = new BufferedOutputStream(client.getOutputStream());
                outputPost.write(stringJsonData.getBytes());
                outputPost.flush();
                outputPost.close();
            }

            // Stored before the body is read, so the status survives even if reading fails below.
            responseCode = client.getResponseCode();

            this.responseCode = responseCode;

            // For error statuses this throws, which leaves response null and exception set.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // A reply that is not a JSON object, such as an empty body, throws and lands in
            // exception.
            this.response = new JSONObject(response.toString());
        }
        catch (Exception e){
            exception = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (wsResponse != null) {
            if (exception == null || exception.toString() == "") {
                wsResponse.wsResult(responseCode, response);
            } else {
                // A null code means the request failed before any status arrived, for example a
                // bad URL or no connection.
                if (responseCode != null) {
                    // Client errors 400-405 are reported as a result without body
                    if (400 <= responseCode && responseCode <= 405) {
                        wsResponse.wsResult(responseCode, null);
                    } else {
                        // For example, a 500 status, or a 200 reply with an unparsable body, is
                        // reported as an error.
                        wsResponse.wsError(exception);
                    }
                } else {
                    wsResponse.wsError(exception);
                }
            }
        }
    }
}
