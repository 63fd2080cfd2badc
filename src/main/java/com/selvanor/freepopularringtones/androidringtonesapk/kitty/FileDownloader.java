package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over http(s) to the file TO_PATH, one request after the other. The data goes
 * to TO_PATH + ".part" first and is renamed when complete, so a file at TO_PATH is always whole:
 * without OVERWRITE an existing one counts as downloaded. Sends ACCEPT_HEADER as Accept and refuses
 * a response whose content type is in UNACCEPTABLE_MIME_TYPES. The CANCEL action stops the running
 * download of its FROM_URI. Broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.action.CANCEL";

    /**
     * URIs whose download is to stop. Filled on the main thread, read by the worker.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel must reach the download that is running, so it is noted here before it is queued
     * behind that download. When the worker reaches it, the download it was meant for is over
     * and the note is dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH");
        String accept = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ACCEPT_HEADER");
        boolean autoPlay = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.UNACCEPTABLE_MIME_TYPES");

        if (fromUri == null || toPath == null || toPath.length() == 0
                || !(fromUri.startsWith("http://") || fromUri.startsWith("https://"))) {
            broadcast("ERROR", fromUri, toPath, autoPlay, "Cannot download " + fromUri + " to " + toPath);
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !overwrite) {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            return;
        }
        broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                String baseType = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptable) {
                    if (baseType.equals(refused.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + baseType + " for " + fromUri);
                    }
                }
            }
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
                cancelled.remove(fromUri);
                broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcast("ERROR", fromUri, toPath, autoPlay, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String what, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH", toPath);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", autoPlay);
        if (errorMessage != null) {
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
