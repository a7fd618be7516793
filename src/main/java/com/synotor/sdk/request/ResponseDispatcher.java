package com.synotor.sdk.request;

import com.google.gson.Gson;
import com.synotor.sdk.handler.Run;
import com.synotor.sdk.handler.runable.Action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class ResponseDispatcher<R> {

    private ResponseListener<R> listener;
    private Type type;

    public ResponseDispatcher(ResponseListener<R> listener, Type type) {
        this.listener = listener;
        this.type = type;
    }


    private String readStream(InputStream in) throws IOException {
        byte [] buffer = new byte[1024];
        // Collect raw bytes first so multi-byte characters split across reads decode correctly
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int len = -1;
        while ((len = in.read(buffer)) != -1) {
            result.write(buffer, 0, len);
        }
        // Decodes the collected bytes with the platform default charset. A read error fails the
        // request: neither a partial nor an empty body reaches Gson.
        return result.toString();
    }

    private R parseResponse(InputStream responseStream) throws IOException {
        String json = readStream(responseStream);
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }


    /**
     * Both values are final so the anonymous Action can capture them; the listener call is handed
     * to Run.onUiSync.
     */
    void onFailure(final int code, final String msg){
        Run.onUiSync(new Action() {
            @Override
            public void call() {
                listener.onFailure(code, msg);
            }
        });
    }

    void onSuccess(InputStream stream) throws IOException {
        // Parsing runs on the calling thread; only the listener call is handed to Run.onUiSync.
        final R result = parseResponse(stream);
        Run.onUiSync(new Action() {
            @Override
            public void call() {
                listener.onSuccess(result);
            }
        });
    }
}
