/*
 * Runs MetadataTask against a local HTTP server that answers /7.html with the page field and
 * records the request's User-Agent. lookUp executes the task on a ".../stream;" URL, waits with
 * get, then idles the main looper so the callbacks run. onDownloadComplete stores the result, and
 * onDownloadStatus appends "code:response" to status, which stays empty when nothing is reported.
 * The first test's User-Agent check holds only if the task fetches /7.html from the stream URL's
 * host.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;
    private String page;
    private String userAgent;
    private DownloadResult result;
    private String status = "";

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Each test sets page before lookUp; the body length is sent as the content length.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void lookUp() throws Exception {
        MetadataTask task = new MetadataTask(new MetadataTask.DownloadCallback() {
            @Override
            public void onDownloadComplete(DownloadResult r) {
                result = r;
            }

            @Override
            public void onDownloadStatus(String response, int code) {
                status += code + ":" + response;
            }
        });
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream;");
        // get waits for the background part; the callbacks are posted to the main looper, hence
        // the idle.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheStatusPageOfTheStreamsServer() throws Exception {
        // Fields in order: current, online, peak, max, unique listeners and bitrate; the rest,
        // commas included, is the title with &amp; decoded to &.
        page = "<html><body>3,1,9,100,5,128,Artist - Song, live &amp; loud</body></html>";
        lookUp();
        assertEquals("", status);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(9, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live & loud", result.getSongTitle());
        assertEquals(true, userAgent.startsWith("Mozilla/"));
    }

    @Test
    public void reportsAPageNotInTheStatusFormatWithCodeMinus3() throws Exception {
        page = "<html><body>Not found</body></html>";
        lookUp();
        assertEquals("-3:http://127.0.0.1:" + server.getAddress().getPort() + "/stream;", status);
        // assertSame: a page in the wrong format yields the one shared empty result, not a new
        // object.
        assertSame(DownloadResult.empty(), result);
    }
}
