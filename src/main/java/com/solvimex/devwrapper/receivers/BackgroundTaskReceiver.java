/*
 * Broadcast receiver that, on each broadcast, fetches a script named backgroundTask.js located
 * beside the page loaded in a web view and runs it there. The URL is read on the main thread in
 * onPreExecute, and the script is loaded in the background from the app's assets or over the
 * network. onPostExecute then sets window.backgroundTaskStatus to 1 before evaluating the script.
 * Because the web view comes through the constructor, the receiver has to be created in code.
 */
package com.solvimex.devwrapper.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class BackgroundTaskReceiver extends BroadcastReceiver {
    Context context;
    WebView webView;
    GetBGTask getBGTask;
    static final String BG_SCRIPT = "backgroundTask.js";
    public static final String BG_ACTION = "cysator.backgroungTask.ACTION";
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3600000.
     */
    public static final int DEFAULT_INTERVAL =60*60*1000;
    public BackgroundTaskReceiver(WebView wv){
        webView = wv;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for the nested task, which opens assets through it.
        this.context = context;
        getBGTask = new GetBGTask(webView);
        getBGTask.execute();
    }
    class GetBGTask extends AsyncTask<Void,Void,String> {
        WebView wv;
        Uri uri;
        public GetBGTask(WebView wv){
            this.wv = wv;
        }
        @Override
        protected void onPreExecute() {
            try {
                // WebView methods must be called on the UI thread, so the URL is captured here
                // before the background step; a failure leaves uri null, and the later load then
                // returns null.
                uri = Uri.parse(wv.getUrl());
            } catch (Exception e){}
        }


        @Override
        protected String doInBackground(Void... voids) {
            return getBackgroundScript();
        }

        @Override
        protected void onPostExecute(String script){
           // A null script means loading failed, so nothing is run in the page.
           if(script != null) {
                wv.evaluateJavascript("window.backgroundTaskStatus = 1;", null);
               wv.evaluateJavascript(script, null);
           }
        }

        private String getBackgroundScript() {
            StringBuilder script=new StringBuilder();
            InputStream stream;
            Uri.Builder b = new Uri.Builder();
            try {
                List<String> path_seg = uri.getPathSegments();
                // Pages under /android_asset/ read the script from the root of the app's assets,
                // not from the page's folder.
                if(path_seg.size() > 0 && path_seg.get(0).equalsIgnoreCase("android_asset")){
                    stream = context.getAssets().open(BG_SCRIPT);

                }else{
                    b.scheme(uri.getScheme());
                    b.encodedAuthority(uri.getEncodedAuthority());
                    // The page's folder: a path ending in '/' is a folder itself.
                    int folder = path_seg.size() - (uri.getPath().endsWith("/") ? 0 : 1);
                    for(int i=0; i<folder; i++){
                        b.appendPath(path_seg.get(i));
                    }
                    b.appendPath(BG_SCRIPT);

                    URL url = new URL(b.build().toString());

                    URLConnection conn = url.openConnection();
                    // A plain GET; no request body is sent.
                    conn.setDoOutput(false);
                    conn.connect();
                    stream = conn.getInputStream();
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with '\n', so the returned script ends with a newline.
                    script.append(line).append('\n');
                }
                br.close();
            } catch (Exception  e) {
                // Any failure, from the network, the assets or a null uri, yields null.
                e.printStackTrace();
                return null;
            }
            return script.toString();
        }
    }
}
