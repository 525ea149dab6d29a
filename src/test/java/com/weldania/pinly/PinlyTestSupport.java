/*
 * What the tests share: the host's part of the start (a known system WebView, then Robolectric
 * launching MainActivity), the web app's part of a plugin call, a worker run the way WorkManager
 * starts one, and a local HTTP server on 127.0.0.1 that records the requests it answers.
 */
package com.weldania.pinly;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;


import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

final class PinlyTestSupport {
    static final Executor SYNC = Runnable::run;

    private PinlyTestSupport() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as its host does; WorkManager runs on the test thread with an in-memory database. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Configuration config = new Configuration.Builder().setExecutor(SYNC).setTaskExecutor(SYNC).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context(), config, new WorkManagerTaskExecutor(SYNC), true));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Calls a plugin method as the web app does and returns {success, data} or {success, error}. */
    static JSObject call(MainActivity activity, String pluginId, String method, JSObject data) throws Exception {
        JSObject[] result = new JSObject[1];
        MessageHandler handler = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                JSObject ret = new JSObject();
                ret.put("success", error == null);
                try {
                    if (success != null) ret.put("data", new JSObject(success.toString()));
                    if (error != null) ret.put("error", new JSObject(error.toString()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                result[0] = ret;
            }
        };
        activity.getBridge().getPlugin(pluginId).invoke(method, new PluginCall(handler, pluginId, "1", method, data));
        return result[0];
    }

    /** Creates the worker through WorkManager's default factory and runs startWork as WorkManager does. */
    static ListenableWorker.Result runWorker(Class<? extends ListenableWorker> worker) throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, SYNC, new WorkManagerTaskExecutor(SYNC),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(context(), worker.getName(), params)
                .startWork().get();
    }

    /** A server on 127.0.0.1 that answers every request with the given status and body. */
    static final class TestServer implements AutoCloseable {
        final List<String> requests = new ArrayList<>();
        final List<String> authorizations = new ArrayList<>();
        final HttpServer server;

        TestServer(int status, byte[] body) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().toString());
                authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        TestServer(int status, String body) throws Exception {
            this(status, body.getBytes(StandardCharsets.UTF_8));
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
