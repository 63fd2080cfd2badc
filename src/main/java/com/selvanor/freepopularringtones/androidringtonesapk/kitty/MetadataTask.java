/*
 * Builds the stream host's /7.html address from the stream URL, fetches it off the main thread,
 * strips its HTML tags and parses the seven-field status line into a DownloadResult.
 * doInBackground notes a failed URL and its code in badStreamUrl and badCode, and onPostExecute
 * reads them on the main thread. The callback gets onDownloadStatus first when a code is set, then
 * onDownloadComplete. That second call gets the shared empty result on every failure.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a live stream is playing from its Shoutcast status page, 7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class MetadataTask extends TrackInfoTask<String, DownloadResult> {

    /**
     * Receives the result on the main thread.
     */
    public interface DownloadCallback {
        void onDownloadComplete(DownloadResult result);

        /**
         * A bad page of the stream at url: code -1 for no or an empty response, -3 for a body not
         * in the 7.html format.
         */
        default void onDownloadStatus(String url, int code) {
        }
    }

    /** Shoutcast v1 answers 7.html only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * The size check runs before each read, so the body can reach MAX_BODY plus up to 4095 bytes.
     */
    private static final int MAX_BODY = 64 * 1024;

    private final DownloadCallback callback;
    private String badStreamUrl;
    private int badCode;

    public MetadataTask(DownloadCallback cb) {
        callback = cb;
    }

    @Override
    protected DownloadResult doInBackground(String... streamUrls) {
        String body = null;
        try {
            body = download(streamUrls[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A non-200 answer returns null from download and an IOException leaves body null, so both
        // get code -1.
        if (body == null || body.trim().length() == 0) {
            badStreamUrl = streamUrls[0];
            badCode = -1;
            return DownloadResult.empty();
        }
        // Stripping tags leaves the status line that 7.html wraps in markup; (?s) lets a tag span
        // lines.
        DownloadResult result = parse(body.replaceAll("(?s)<[^>]*>", "").trim());
        if (result == null) {
            badStreamUrl = streamUrls[0];
            badCode = -3;
            return DownloadResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // badCode stays 0 on success, because only the two failure paths set it, and both set it
        // non-zero.
        if (badCode != 0) {
            callback.onDownloadStatus(badStreamUrl, badCode);
        }
        callback.onDownloadComplete(result);
    }

    private String download(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
        URL page = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A cancelled task stops reading and decodes only what it already has.
            while (!isCancelled() && bytes.size() < MAX_BODY && (n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The status line, or null when the text is not one. The song title is the rest of the line,
     * commas included.
     */
    private static DownloadResult parse(String text) {
        // The limit of 7 keeps later commas in the title: "5,1,10,100,4,128,A, B" gives fields[6]
        // = "A, B".
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        result.songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return result;
    }
}
