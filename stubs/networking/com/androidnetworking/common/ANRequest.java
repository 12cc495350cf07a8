// Stand-in for Fast Android Networking (com.androidnetworking.common.ANRequest): runs one request through OkHttp and hands the JSON answer to a listener on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A built request. It is sent when getAsJSONObject or getAsJSONArray is called, on the calling
 * thread, and the listener is then called on the main thread. The type parameter only lets
 * callers name the type as ANRequest<*>.
 */
public class ANRequest<T> {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Request request;
    private final long timeoutMillis;

    private ANRequest(Request request, long timeoutMillis) {
        this.request = request;
        this.timeoutMillis = timeoutMillis;
    }

    /** The answer must be a JSON object; anything else reaches onError. */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        try {
            final Answer answer = execute();
            final JSONObject response;
            try {
                response = new JSONObject(answer.body);
            } catch (JSONException e) {
                deliverError(listener, new ANError(answer.code, answer.body, "parseError: " + e.getMessage()));
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response);
                }
            });
        } catch (ANError error) {
            deliverError(listener, error);
        }
    }

    /** The answer must be a JSON array; anything else reaches onError. */
    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        try {
            final Answer answer = execute();
            final JSONArray response;
            try {
                response = new JSONArray(answer.body);
            } catch (JSONException e) {
                deliverError(listener, new ANError(answer.code, answer.body, "parseError: " + e.getMessage()));
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response);
                }
            });
        } catch (ANError error) {
            deliverError(listener, error);
        }
    }

    private void deliverError(final JSONObjectRequestListener listener, final ANError error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private void deliverError(final JSONArrayRequestListener listener, final ANError error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Posted behind what the main thread has queued by the time it gets there, so an answer to a
     * request made while a screen starts arrives after the screen's first frame, as a network
     * answer does.
     */
    private static void deliver(final Runnable callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                main.post(callback);
            }
        });
    }

    /**
     * Sends the request. A status of 400 or more becomes an ANError with that status and the
     * body; no answer at all becomes an ANError with code 0 and no body.
     */
    private Answer execute() throws ANError {
        OkHttpClient client = AndroidNetworking.getClient();
        if (timeoutMillis > 0) {
            client = client.newBuilder()
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .build();
        }
        Response response = null;
        try {
            response = client.newCall(request).execute();
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            if (response.code() >= 400) {
                throw new ANError(response.code(), text, "responseFromServerError: HTTP " + response.code());
            }
            return new Answer(response.code(), text);
        } catch (IOException e) {
            throw new ANError(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private static final class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** A POST whose body is a JSON object (an empty object when none is added). */
    public static class PostRequestBuilder {

        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private JSONObject body = new JSONObject();
        private long timeoutMillis;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.add(key, value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            body = jsonObject;
            return this;
        }

        /**
         * Requests are sent one at a time, in the order their answers are asked for, so there is
         * nothing for a priority to reorder.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        /** Connect, write and read timeout of this request; otherwise the shared client's. */
        public PostRequestBuilder setTimeout(long timeout, TimeUnit unit) {
            timeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public ANRequest<PostRequestBuilder> build() {
            Request request = new Request.Builder()
                    .url(HttpUrl.get(url))
                    .headers(headers.build())
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            return new ANRequest<>(request, timeoutMillis);
        }
    }

    /** A GET whose parameters travel in the query string. */
    public static class GetRequestBuilder {

        private final HttpUrl.Builder url;
        private final Headers.Builder headers = new Headers.Builder();
        private long timeoutMillis;

        public GetRequestBuilder(String url) {
            this.url = HttpUrl.get(url).newBuilder();
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            headers.add(key, value);
            return this;
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            url.addQueryParameter(key, value);
            return this;
        }

        public GetRequestBuilder setTimeout(long timeout, TimeUnit unit) {
            timeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public ANRequest<GetRequestBuilder> build() {
            Request request = new Request.Builder()
                    .url(url.build())
                    .headers(headers.build())
                    .get()
                    .build();
            return new ANRequest<>(request, timeoutMillis);
        }
    }
}
