package pl.tormedor.killbo;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The host's part of a phone's HTTP stack that Robolectric lacks: Android's HttpURLConnection sends
 * a GET as a GET even when chunked streaming is asked for, while the JDK's, which Robolectric
 * uses, refuses to read a GET in that mode. The Facebook SDK asks for it on every Graph request,
 * so its connections are opened here as on a phone, without that mode.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(GraphRequest.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
