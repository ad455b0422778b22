/*
 * Wraps an OkHttp asynchronous Callback so that each finished call, whether it failed or got a
 * response, is reported to OkHttp3Instrumentation with the Timer passed in before the wrapped
 * callback sees the same outcome.
 */
package com.conviva.instrumentation.tracker;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class OkHttp3CallbackInstrumentation implements Callback {

    private final Callback callback;
    private final Timer timer;


    public OkHttp3CallbackInstrumentation(Callback callback, Timer timer){
        this.callback = callback;
        this.timer = timer;
    }


    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        Request request = call.request();
        // A failure has no response, so this passes null for it and passes the exception message
        // as the error text.
        OkHttp3Instrumentation.parseRequestResponseAndBroadcast(request, null, timer, e.getMessage());
        this.callback.onFailure(call, e);
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        Request request = call.request();
        OkHttp3Instrumentation.parseRequestResponseAndBroadcast(request, response, timer, null);
        this.callback.onResponse(call, response);
    }

}
