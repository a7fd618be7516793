/*
 * Runs HttpRequest.get against a local JDK HttpServer with three routes: a JSON record, a body cut
 * off midway, and HTML. A shared listener records the result and the thread it ran on.
 * awaitListener drains the Robolectric main looper until the listener fires and then checks that
 * it ran on the main thread. One more test floods TaskExecutor with blocked tasks and expects all
 * 40 to run.
 */
package com.synotor.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.synotor.sdk.db.OpenDoorRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;
    private OpenDoorRecord parsed;
    /**
     * Null means onFailure has not run.
     */
    private Integer failure;
    /**
     * Set and read on the same thread, because looper idling runs the listener on the test's own
     * main thread.
     */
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
        // Port 0 lets the system choose a free port, which base reads back afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/record", exchange -> {
            byte[] body = "{\"devSn\":\"A1\",\"uploadResult\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            // A length of 0 makes the server send a chunked body, so the client only learns the
            // body is short when the connection drops.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"devSn\":".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            // Drops the connection before the rest of the chunked body.
            throw new IOException("connection lost");
        });
        server.createContext("/html", exchange -> {
            // A valid 200 with a fixed length whose body is not JSON, so only the parse step can
            // fail.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes(StandardCharsets.UTF_8));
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
        // No route matches /missing, so the JDK server answers 404.
        HttpRequest.get(base + "/missing", OpenDoorRecord.class, listener);
        awaitListener();
        assertEquals(Integer.valueOf(404), failure);
        assertNull(parsed);
    }

    @Test
    public void brokenBodiesReachOnFailure() throws Exception {
        for (String path : new String[] {"/cut", "/html"}) {
            // Reset for each path, so awaitListener waits for this request's callback and not the
            // previous one's.
            listenerThread = null;
            failure = null;
            HttpRequest.get(base + path, OpenDoorRecord.class, listener);
            awaitListener();
            assertEquals(Integer.valueOf(-1), failure);
            assertNull(parsed);
        }
    }

    @Test
    public void fullQueuesStillRunEveryTask() throws Exception {
        // release holds every task until the test lets go; done counts the tasks that finish.
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(40);
        // A task that ends up running on the enqueuing thread blocks that thread on release, so
        // the enqueuing cannot happen on the test's thread.
        Thread caller = new Thread(() -> {
            for (int i = 0; i < 40; i++) {
                TaskExecutor.getInstance().enqueue(new FutureTask<Void>(() -> {
                    release.await();
                    done.countDown();
                    return null;
                }));
            }
        });
        caller.start();
        // The pool takes 19 of them; the rest wait in the task queue or go round it.
        Thread.sleep(500);
        release.countDown();
        // All 40 must finish within ten seconds of release, so none may be lost when the queues
        // are full.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void awaitListener() throws InterruptedException {
        // The 20-second cap turns a listener that never fires into a failed assertion instead of a
        // hung test.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (listenerThread == null && System.nanoTime() < deadline) {
            // idle runs the messages posted to the main looper, which is how the dispatcher's call
            // reaches the listener here; the sleep gives the worker time to get there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails both when time ran out, leaving null, and when the listener ran on some other
        // thread.
        assertSame(Looper.getMainLooper().getThread(), listenerThread);
    }
}
