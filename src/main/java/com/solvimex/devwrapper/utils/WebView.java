/*
 * Configures an embedded browser at construction and saves its downloads to the public Downloads
 * folder. Each constructor calls init, which sets the user agent and web settings and installs a
 * download listener. That listener looks up a client certificate for the download host, then opens
 * a connection carrying the page's cookies and, when a certificate was found, its TLS socket
 * factory. With storage permission held, DownloadFile copies the stream on a background thread to
 * a free file name, then on the UI thread posts a notification and asks whether to open the file.
 */
package com.solvimex.devwrapper.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebViewFragment;
import android.widget.Toast;

import com.solvimex.devwrapper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WebView extends android.webkit.WebView {

    private static final String TAG = WebView.class.getSimpleName();
    public static final String JAVASCRIPT_INTERFACE_NAME = "webapp";
    private WebViewFragment fragment;

    public WebView(Context context) {
        super(context);
        init();
    }

    /**
     * AsyncTask whose single argument is the target file name; both setters return this so they
     * chain, and they must be called before execute because doInBackground reads the connection.
     */
    private class DownloadFile extends AsyncTask<String, Void, File> {

        HttpURLConnection urlConnection;
        String mimetype;

        public DownloadFile setUrlConnection(HttpURLConnection urlConnection) {
            this.urlConnection = urlConnection;
            return this;
        }

        public DownloadFile setMimetype(String mimetype) {
            this.mimetype = mimetype;
            return this;
        }


        @Override
        protected File doInBackground(String... strings) {
            File f = null;
            try {

                // The network request happens here, on the background thread, because
                // openConnection only built the connection object.
                InputStream in = urlConnection.getInputStream();
                String name = strings[0];
                f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
                int i = 0;
                // Append "(n)" before the extension until the name is free
                while (f.exists()) {

                    i++;
                    // Extension and stem come from the original name each time, so numbers never
                    // stack: with report.pdf and report(1).pdf present, the loop tries
                    // report(1).pdf, then picks report(2).pdf.
                    String ext = strings[0].substring(strings[0].lastIndexOf("."));
                    String filename = strings[0].substring(0, strings[0].lastIndexOf("."));
                    name = filename + "(" + i + ")" + ext;
                    f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);

                }


                FileOutputStream fout = new FileOutputStream(f);

                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    fout.write(buffer, 0, length);
                }
                fout.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial file is not kept. A null result makes onPostExecute show nothing for a
                // failed download.
                if (f != null) f.delete();
                f = null;
            }

            return f;
        }

        @Override
        protected void onPostExecute(final File f) {
            // Runs on the UI thread; nothing is shown when the download failed or no mimetype was
            // given.
            if (f != null && mimetype != null) {
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getContext())
                                .setSmallIcon(R.mipmap.ic_launcher)

                                .setSound(sound)
                                .setContentTitle("File saved")
                                .setContentText(f.getName());


                final Intent resultIntent = new Intent();
                resultIntent.setAction(android.content.Intent.ACTION_VIEW);
                // The view intent carries the saved file and the server's mimetype; the
                // notification and the dialog both use it.
                resultIntent.setDataAndType(Uri.fromFile(f), mimetype);

                // Tapping the notification opens a chooser for that intent, wrapped in a
                // PendingIntent with request code 0.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0, Intent.createChooser(resultIntent, "File"), 0);

                mBuilder.setContentIntent(resultPendingIntent);

                // A fixed id, so each new download notification replaces the previous one instead
                // of stacking.
                int mNotificationId = 100;

                NotificationManager mNotifyMgr =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(mNotificationId, mBuilder.build());


                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setMessage(getContext().getResources().getString(R.string.show_download) + " " + f.getName())
                        .setPositiveButton(getContext().getResources().getString(R.string.show_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = Intent.createChooser(resultIntent, "Select Application");
                                        try {
                                            // The chooser lets the user pick a viewer; if no
                                            // activity can be started, a toast reports the error.
                                            getContext().startActivity(intent);
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.show_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                        .setNegativeButton(getContext().getResources().getString(R.string.show_no),
                                new DialogInterface.OnClickListener() {
                                    // Dialog buttons dismiss the dialog by default, so declining
                                    // needs no code.
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                AlertDialog alert = dialogBuilder.create();

                alert.show();

            }
        }


    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    @SuppressLint("JavascriptInterface")
    public void init() {
        WebSettings webSettings = getSettings();
        // The suffix is added only when both the base agent and the resource string are non-empty,
        // giving "<base> <suffix>/1.0".
        StringBuilder userAgent = new StringBuilder(webSettings.getUserAgentString());
        String appName = getContext().getString(R.string.user_agent_suffixe);
        if (userAgent.length() > 0 && !appName.isEmpty()) {
            userAgent.append(" ").append(appName).append("/1.0");
            webSettings.setUserAgentString(userAgent.toString());
        }

        // JavaScript and DOM storage are on so pages run their scripts and keep local storage.
        webSettings.setJavaScriptEnabled(true);
        // File URLs may still be loaded, but scripts in them cannot read other files or reach
        // other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // setMixedContentMode exists from API 21; compatibility mode lets an HTTPS page load some
        // HTTP content such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                try {
                    String fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype);

                    // A malformed URL ends in the catch below, and nothing is downloaded.
                    final URL url = new URL(downloadUrl);
                    // The view's context must be a FragmentActivity, or this cast throws
                    // ClassCastException; the download continues in the callback.
                    ClientCertificate.getCertificate((FragmentActivity) getContext(), url.getHost(), new ClientCertificate.ClientCertificateRequestHandler() {

                        @Override
                        public void requestFinished(ClientCertificate clientCertificate, ClientCertificate.ClientCertificateError clientCertificateError) {
                            try {
                                final HttpURLConnection urlConnection;

                                urlConnection = (HttpURLConnection) url.openConnection();
                                // Sending the WebView's cookies for this URL lets the download use
                                // the same session as the page.
                                final String cookie = CookieManager.getInstance().getCookie(url.toString());

                                urlConnection.setRequestProperty("Cookie", cookie);


                                // Any other certificate result still downloads, only without a
                                // client certificate; plain HTTP connections never get one.
                                if (clientCertificateError == ClientCertificate.ClientCertificateError.Success) {
                                    if (urlConnection instanceof HttpsURLConnection) {
                                        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(clientCertificate.getSSLContext().getSocketFactory());
                                    }
                                }

                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {


                                    // A new task for each download, since an AsyncTask instance
                                    // can execute only once.
                                    new DownloadFile()
                                            .setMimetype(mimetype)
                                            .setUrlConnection(urlConnection)
                                            .execute(fileName);


                                    Toast.makeText(getContext().getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
                                } else {
                                    // Without permission, only the request is made, with code 0,
                                    // and this call starts no download.
                                    ActivityCompat.requestPermissions((FragmentActivity) getContext(),
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            0);

                                }
                            } catch (IOException e) {
                                // An I/O error while opening the connection is only logged; no
                                // download or toast follows.
                                e.printStackTrace();
                            }

                        }
                    });


                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
