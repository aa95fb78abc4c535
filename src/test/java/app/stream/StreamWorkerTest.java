/*
 * Checks that StreamWorker builds a ping URL from its parameters and logs nothing on 204, the
 * response code on other codes, and the exception message when the connection fails. A
 * process-wide URL handler answers https requests with the code held in a system property, so ping
 * sets the property, clears the logs, runs the worker and returns what was logged under
 * HttpUrlPinger.
 */
package app.stream;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StreamWorkerTest {
    // The ad server's stand-in answers https with the code in this property (0 = cannot connect).
    // The factory can be set once per JVM and outlives this class's loader, so it reads a property.
    static {
        // setURLStreamHandlerFactory throws an Error when a factory is already installed; the
        // catch ignores it so a later load of this class still runs.
        try {
            // Only https gets the custom handler; returning null leaves other protocols to the
            // default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new HttpURLConnection(url) {
                        @Override
                        public int getResponseCode() throws IOException {
                            // A code of 0 raises IOException, which drives the worker's error
                            // path.
                            int code = Integer.getInteger("test.ping.code", 0);
                            if (code == 0) throw new IOException("refused");
                            return code;
                        }

                        @Override public void connect() {}
                        @Override public void disconnect() {}
                        @Override public boolean usingProxy() { return false; }
                    };
                }
            });
        } catch (Error alreadySet) {
        }
    }

    private static List<ShadowLog.LogItem> ping(int code) throws Exception {
        System.setProperty("test.ping.code", String.valueOf(code));
        ShadowLog.clear();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        // The space in x y is sent percent-encoded as %20, after a=1 in insertion order.
        params.put("b", "x y");
        new StreamWorker(params).run();
        return ShadowLog.getLogsForTag("HttpUrlPinger");
    }

    @Test
    public void pingReportsOutcome() throws Exception {
        String url = "https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps&a=1&b=x%20y";
        assertTrue(ping(204).isEmpty());
        assertEquals("Received non-success response code 404 from pinging URL: " + url, ping(404).get(0).msg);
        assertEquals("Error while pinging URL: " + url + ". refused", ping(0).get(0).msg);
    }
}
