/*
 * Lets the user pick a client key pair from the system KeyChain for a host, reads its key and
 * chain in an AsyncTask, and wraps them in a TLS SSLContext that always presents that one
 * identity. getCertificate opens the system chooser; its callback hops to the UI thread to start
 * ReadCertificate, whose background step builds the context and whose onPostExecute hands the
 * result and a ClientCertificateError to the handler. The handler gets a ClientCertificate only
 * with Success; otherwise it gets null.
 */
package com.solvimex.devwrapper.utils;

import android.os.AsyncTask;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.v4.app.FragmentActivity;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

/**
 * The user's client certificate for a host, chosen through Android's KeyChain.
 */
public class ClientCertificate {

    /**
     * NoCertificateChosen when no alias comes back, KeyChainError when reading the key or building
     * the context fails.
     */
    public enum ClientCertificateError {
        Success, NoCertificateChosen, KeyChainError
    }

    public interface ClientCertificateRequestHandler {
        void requestFinished(ClientCertificate clientCertificate, ClientCertificateError clientCertificateError);
    }

    /**
     * Holds the key manager built for the chosen alias; sockets from its factories offer that
     * certificate.
     */
    private final SSLContext sslContext;

    private ClientCertificate(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }

    /**
     * Asks the user to choose a certificate for host. The key is read off the UI thread, as
     * KeyChain requires, and the handler is called on the UI thread.
     */
    public static void getCertificate(final FragmentActivity activity, String host, final ClientCertificateRequestHandler handler) {
        // The callback is not on the UI thread, and gets a null alias when nothing is chosen.
        KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
            @Override
            public void alias(final String alias) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // AsyncTask.execute must be called on the UI thread, which is why the
                        // alias is posted there first.
                        new ReadCertificate(activity, handler).execute(alias);
                    }
                });
            }
        }, null, null, host, -1, null);
    }

    private static class ReadCertificate extends AsyncTask<String, Void, ClientCertificate> {
        final FragmentActivity activity;
        final ClientCertificateRequestHandler handler;
        /**
         * Starts as NoCertificateChosen so the null-alias early return reports that value without
         * setting it.
         */
        ClientCertificateError error = ClientCertificateError.NoCertificateChosen;

        ReadCertificate(FragmentActivity activity, ClientCertificateRequestHandler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        @Override
        protected ClientCertificate doInBackground(String... aliases) {
            final String alias = aliases[0];
            // onPostExecute then passes null with NoCertificateChosen.
            if (alias == null) return null;
            try {
                // Both KeyChain reads block and must not run on the UI thread, so they run here.
                final PrivateKey key = KeyChain.getPrivateKey(activity, alias);
                final X509Certificate[] chain = KeyChain.getCertificateChain(activity, alias);
                // Treated like any other failure: the catch below turns it into KeyChainError.
                if (key == null || chain == null) throw new IllegalStateException("no key for " + alias);
                // Ignores key types and issuers: whatever the server asks for, the client offers
                // the chosen alias with its chain and key.
                X509KeyManager keyManager = new X509KeyManager() {
                    @Override
                    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                        return alias;
                    }

                    @Override
                    public String[] getClientAliases(String keyType, Principal[] issuers) {
                        return new String[]{alias};
                    }

                    @Override
                    public X509Certificate[] getCertificateChain(String a) {
                        return chain;
                    }

                    @Override
                    public PrivateKey getPrivateKey(String a) {
                        return key;
                    }

                    // Server-side lookups return null because this manager only serves the client
                    // side of a handshake.
                    @Override
                    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                        return null;
                    }

                    @Override
                    public String[] getServerAliases(String keyType, Principal[] issuers) {
                        return null;
                    }
                };
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null trust managers and random source make SSLContext use the platform defaults,
                // so server certificates are checked as usual.
                sslContext.init(new KeyManager[]{keyManager}, null, null);
                error = ClientCertificateError.Success;
                return new ClientCertificate(sslContext);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including the IllegalStateException above, ends with a null
                // result and KeyChainError.
                error = ClientCertificateError.KeyChainError;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ClientCertificate clientCertificate) {
            // Runs on the UI thread after doInBackground has set error.
            handler.requestFinished(clientCertificate, error);
        }
    }
}
