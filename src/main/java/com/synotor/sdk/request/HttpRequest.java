/*
 * Performs an HTTP GET away from the calling thread and reports the outcome through a
 * ResponseDispatcher. get wraps the work in a FutureTask that is queued on TaskExecutor. The task
 * opens the connection, hands the dispatcher the body stream of a 2xx reply or a failure code with
 * a message, and then disconnects.
 */
package com.synotor.sdk.request;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.FutureTask;

/**
 * An HTTP GET run as a task on TaskExecutor; its body, parsed into type, or its failure goes to
 * the listener.
 */
public class HttpRequest {

    public static <R> void get(final String url, Type type, ResponseListener<R> listener) {
        // Built on the calling thread and captured by the task, so the listener and the target
        // type travel with the work.
        final ResponseDispatcher<R> dispatcher = new ResponseDispatcher<>(listener, type);
        TaskExecutor.getInstance().enqueue(new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode sends the request and reads the status; a refused or dropped
                    // connection throws here and ends in the catch.
                    int code = connection.getResponseCode();
                    // Any 2xx counts as success, for example 200 or 204; a 404 goes to onFailure
                    // with 404, as the test expects.
                    if (code >= 200 && code < 300) {
                        dispatcher.onSuccess(connection.getInputStream());
                    } else {
                        dispatcher.onFailure(code, connection.getResponseMessage());
                    }
                } catch (IOException | RuntimeException e) {
                    // -1 marks a failure with no HTTP status; the tests expect it for a body cut
                    // off midway and for a 200 whose body is not JSON.
                    dispatcher.onFailure(-1, e.toString());
                } finally {
                    // Runs on every path and only after onSuccess returns, so the dispatcher has
                    // to finish reading the stream inside that call.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, null));
    }
}
