package com.synotor.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.synotor.sdk.db.OpenDoorRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;
    private OpenDoorRecord parsed;
    private Integer failure;
    private Thread listenerThread;

    private final ResponseListener<OpenDoorRecord> listener = new ResponseListener<OpenDoorRecord>() {
        @Override
        public void onSuccess(OpenDoorRecord response) {
            listenerThread = Thread.currentThread();
            parsed = response;
        }

        @Override
        public void onFailure(int code, String msg) {
            listenerThread = Thread.currentThread();
            failure = code;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/record", exchange -> {
            byte[] body = "{\"devSn\":\"A1\",\"uploadResult\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void jsonReachesOnSuccessOnMainThread() throws Exception {
        HttpRequest.get(base + "/record", OpenDoorRecord.class, listener);
        awaitListener();
        assertEquals("A1", parsed.getDevSn());
        assertEquals(1, parsed.getUploadResult());
        assertNull(failure);
    }

    @Test
    public void notFoundReachesOnFailure() throws Exception {
        HttpRequest.get(base + "/missing", OpenDoorRecord.class, listener);
        awaitListener();
        assertEquals(Integer.valueOf(404), failure);
        assertNull(parsed);
    }

    private void awaitListener() throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (listenerThread == null && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(Looper.getMainLooper().getThread(), listenerThread);
    }
}
