/*
 * Opens HTTP(S) connections, sends an optional JSON or gzip body, and returns the status code with
 * the response stream; a reader turns that stream into text. openHttpsConnection is the main path.
 * It installs a process-wide hostname check, attaches the backend session key from the shared
 * profile, picks the method from whether a body is present, and exposes the stream only for status
 * 200. Caught I/O failures become code -1 with a null stream, which readFromHttpStandardOutput
 * turns into an empty string.
 */
package pl.tormedor.killbo.http;

import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import pl.tormedor.killbo.LocalConfiguration;
import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.MyFrapServerError;

public class HttpHelper {
    /**
     * Read timeout in milliseconds, which is 10 seconds. The convenience overload, the legacy
     * variants and the gzip variant use it.
     */
    public static final int DEFAULT_READ_TIMEOUT = 10000;
    /**
     * Passing this as readTimeout skips setReadTimeout, leaving the connection's own default in
     * place.
     */
    public static final int NO_READ_TIMEOUT = 0;
    /**
     * Captured when the class loads, before acceptOnlyAllowedHosts replaces the default. The
     * custom verifier delegates to it; reading the default inside verify would return the custom
     * verifier itself and recurse.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Reads the stream as UTF-8, line by line, and closes it through try-with-resources. A null
     * stream gives an empty string, and a read error gives the text read before the failure.
     */
    public static String readFromHttpStandardOutput(InputStream is) {
        // Buffer the result into a string
        String s = "";
        if(is != null) {
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    // readLine drops CR/LF terminators and each line is re-terminated with a
                    // newline. A body of a CR LF b therefore becomes "a\nb\n", and any nonempty
                    // result ends in a newline.
                    s +=  line+"\n";
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Accept only servers from the allowed host suffixes whose certificates the platform verifies
     */
    private static void acceptOnlyAllowedHosts() {
        // This sets the default verifier for the whole process, so it also covers
        // HttpsURLConnections created elsewhere that do not set their own. Each call installs a
        // fresh but equivalent verifier.
        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    String[] allowedHosts = LocalConfiguration.AllowedSSLHostSuffixes;
                    boolean urlOK = false;
                    for (String validHost : allowedHosts) {
                        // The loop stops at the first configured suffix that ends the hostname.
                        if (hostname.endsWith(validHost)) {
                            urlOK = true;
                            break;
                        }
                    }

                    if (urlOK) {
                        // A suffix match alone is not enough: the platform verifier must also
                        // accept the session's certificate for this hostname.
                        urlOK = PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
                    }

                    if (!urlOK) {
                        // Each rejection queues a report through SendErrorToServerTask that names
                        // the rejected hostname.
                        new SendErrorToServerTask(null, "0101010101",  "na",new MyFrapServerError("SSL: cannot verify:" + hostname, "Android_XX", "SSLVerify")).execute();
                    }

                    return urlOK;
                }});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static HttpConnectionResult openHttpsConnection(String address) {
        // With no body, the general overload picks GET and uses the default read timeout.
        return openHttpsConnection(address, null, DEFAULT_READ_TIMEOUT);
    }

    @Nullable
    public static HttpConnectionResult openHttpsConnection(String address, JSONObject postObj, int readTimeout) {
        // A non-null body is sent with PUT.
        return openHttpsConnection(address, postObj, "PUT", readTimeout);
    }

    public static @Nullable HttpConnectionResult  openHttpsConnection(String address, JSONObject postObj, String httpMethod, int readTimeout) {
        InputStream is = null;
        int code = -1;
        try {
            // Installed before the URL is opened, so the check is in force for this connection's
            // handshake.
            acceptOnlyAllowedHosts();
            URL url = new URL(address);
            URLConnection conn = url.openConnection();
            if( conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection)conn;

                byte[] outputInBytes = null;
                httpsConn.setRequestProperty("Content-Type", "application/json");
                httpsConn.setRequestProperty("x-session", MapsActivityHelper.myProfile.getBackendSessionKey());

                httpsConn.setAllowUserInteraction(false);
                httpsConn.setInstanceFollowRedirects(true);
                httpsConn.setUseCaches(false);
                // Zero or negative values leave the read timeout unset; no connect timeout is set
                // anywhere in this method.
                if(readTimeout > 0)
                    httpsConn.setReadTimeout(readTimeout);

                // getBytes() uses the platform charset, which is UTF-8 on Android. Content-Length
                // is the byte count, so "é" counts as 2.
                if(postObj != null)
                    outputInBytes = (postObj.toString()).getBytes();
                if(outputInBytes != null) {
                    httpsConn.setRequestMethod(httpMethod);
                    httpsConn.setDoOutput( true );
                    httpsConn.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

                    // Send request
                    try(DataOutputStream wr = new DataOutputStream(httpsConn.getOutputStream())) {
                        // Getting the output stream already connects and starts the request, so
                        // the later connect() call has no further effect.
                        wr.write(outputInBytes);
                    }
                }
                else{ //no body: HTTP DELETE or GET
                    // Without a body, only DELETE is honoured; any other method name, PUT
                    // included, falls back to GET.
                    if(httpMethod.equals("DELETE"))
                        httpsConn.setRequestMethod("DELETE");
                    else
                        httpsConn.setRequestMethod("GET");
                }

                httpsConn.connect();
                code = httpsConn.getResponseCode();

                // Only status 200 exposes the body. Codes such as 201, 204 or 401 leave the stream
                // null, and callers then read an empty string.
                if (code == 200) {
                    is = httpsConn.getInputStream();
                }
            } else {
                throw new IOException("URL is not an Https URL");
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new HttpConnectionResult(code, is);
    }

    @Nullable
    public static HttpConnectionResult  openHttpConnection_legacy(String address) {
        return openHttpConnection_legacy(address, null);
    }

    @Nullable
    public static HttpConnectionResult  openHttpConnection_legacy(String address, JSONObject postObj){
        return openHttpConnection_legacy(address, postObj, "PUT");
    }

    @Nullable
    public static HttpConnectionResult openHttpConnection_legacy(String address, JSONObject postObj, String httpMethod) {
        InputStream is = null;
        int code = -1;

        try {
            URL url = new URL(address);
            URLConnection conn = url.openConnection();
            if( conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection)conn;

                byte[] outputInBytes = null;
                httpConn.setRequestProperty("Content-Type", "application/json");
                httpConn.setRequestProperty("x-session", MapsActivityHelper.myProfile.getBackendSessionKey());

                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setUseCaches(false);
                // The read timeout is fixed here; there is no per-call override.
                httpConn.setReadTimeout(DEFAULT_READ_TIMEOUT);
                if(postObj != null)
                    outputInBytes = (postObj.toString()).getBytes();
                if(outputInBytes != null) {
                    httpConn.setRequestMethod(httpMethod);
                    httpConn.setDoOutput( true );
                    httpConn.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

                    // Send request
                    try(DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                        wr.write(outputInBytes);
                    }
                }
                else{ //HTTP GET
                    // Without a body every request is a GET; there is no DELETE branch here.
                    httpConn.setRequestMethod("GET");
                }

                httpConn.connect();
                code = httpConn.getResponseCode();

                if (code == 200) {
                    is = httpConn.getInputStream();
                }
            } else {
                throw new IOException("URL is not an Http URL");
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new HttpConnectionResult(code, is);
    }

    /**
     * POSTs the bytes as application/octet-stream, gzip-compressing them while writing. It returns
     * the response stream on status 200 and null otherwise. Unlike the other helpers, it sends no
     * session header and returns no status code.
     */
    @Nullable
    public static InputStream openHttpConnectionGZIP(String address, byte[] gzcompressedData) {
        InputStream is = null;

        try {
            URL url = new URL(address);
            URLConnection conn = url.openConnection();
            if( conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection)conn;

                httpConn.setRequestProperty("Content-Type", "application/octet-stream");

                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setUseCaches(false);
                httpConn.setReadTimeout(DEFAULT_READ_TIMEOUT);

                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput( true );

                // Send request
                try (OutputStream os = new GZIPOutputStream(new BufferedOutputStream(httpConn.getOutputStream()))) {
                    // flush() alone does not finish the gzip stream. Closing it at the end of the
                    // try block writes the remaining compressed data and the trailer, which
                    // completes the body.
                    os.write(gzcompressedData);
                    os.flush();
                }

                httpConn.connect();
                int code = httpConn.getResponseCode();

                if (code == 200) {
                    is = httpConn.getInputStream();
                }
            } else {
                throw new IOException("URL is not an Http URL");
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * Builds a TLS socket factory that trusts only the single X.509 certificate read from
     * server.crt, a path resolved against the process working directory. The factory is set on the
     * given connection alone. Any failure is printed and leaves the connection's factory
     * unchanged.
     */
    private static void configureSocketFactory(HttpsURLConnection conn) {
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = new BufferedInputStream(new FileInputStream("server.crt"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initializes an empty keystore; without it, setCertificateEntry
            // throws KeyStoreException.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            // The trust manager is built from this keystore only, so the system CA set plays no
            // part in these connections.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            // Tell the URLConnection to use a SocketFactory from our SSLContext
            conn.setSSLSocketFactory(context.getSocketFactory());

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

    }
}
