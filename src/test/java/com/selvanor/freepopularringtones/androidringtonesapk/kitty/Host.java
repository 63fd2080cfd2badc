package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the device's part that Robolectric leaves undone: binds the app's services and hands each
 * started intent to the real service; serves HTTP from this machine. Used by the start runner and the tests.
 */
final class Host {
    private final Application app;
    private final Map<String, Service> running = new HashMap<>();

    /** Every track lasts a second; Robolectric reads no real audio file. */
    Host(Application app) {
        this.app = app;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Creates the real service and makes bindService, with an intent of the class and one of the
     * given actions, hand its binder to the caller.
     */
    <T extends Service> T bind(Class<T> type, String... actions) {
        T service = Robolectric.buildService(type).create().get();
        running.put(type.getName(), service);
        IBinder binder = service.onBind(new Intent(app, type));
        ComponentName component = new ComponentName(app, type);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), component, binder);
        }
        return service;
    }

    /** Runs every started service intent, and what they start in turn, then delivers the broadcasts. */
    void run() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(type.getName());
            if (service == null && IntentService.class.isAssignableFrom(type)) {
                service = Robolectric.buildService(type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    /** Serves body at path from 127.0.0.1 with the given content type; the caller stops the server. */
    static HttpServer serve(String path, String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
