/*
 * Builds and sends every API call. Callers chain params and headers and then call execute once
 * with an ApiCallback. builder chooses the body type, and execute adds the headers and enqueues
 * the call on the shared client. The OkHttp callback converts the body on its own thread and then
 * posts onSuccess or onError to the main looper. The client's interceptor sends requests whose
 * host is listed in routes to another base URL.
 */
package androidx.base;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A POST request with form params (multipart when a file is added); the reply is converted by the
 * callback off the main thread and delivered on the main thread.
 */
public class ApiRequest<T> {
    /** Outside hosts sent elsewhere: host -> base URL that takes the request's path and query. */
    public static final Map<String, String> routes = new ConcurrentHashMap<>();
    /**
     * One client is shared by all requests, so its connection pool and timeouts are shared too; a
     * read may wait longer than a connect.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS)
            .addInterceptor(chain -> {
                Request request = chain.request();
                String base = routes.get(request.url().host());
                if (base == null) return chain.proceed(request);
                String query = request.url().encodedQuery();
                HttpUrl url = HttpUrl.get(base + request.url().encodedPath() + (query == null ? "" : "?" + query));
                return chain.proceed(request.newBuilder().url(url).build());
            }).build();
    /**
     * A handler on the main looper, so callbacks may touch views.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    public final String url;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, File> files = new LinkedHashMap<>();
    public final Map<String, String> headers = new LinkedHashMap<>();

    public ApiRequest(String url) {
        this.url = url;
    }

    /**
     * A null value is skipped instead of sent; a repeated key replaces the earlier value but keeps
     * that key's first position.
     */
    public ApiRequest<T> params(String key, String value, boolean... isReplace) {
        if (value != null) params.put(key, value);
        return this;
    }

    /**
     * Numbers are sent as decimal text.
     */
    public ApiRequest<T> params(String key, int value, boolean... isReplace) {
        return params(key, String.valueOf(value));
    }

    public ApiRequest<T> params(String key, long value, boolean... isReplace) {
        return params(key, String.valueOf(value));
    }

    public ApiRequest<T> params(String key, File file) {
        files.put(key, file);
        return this;
    }

    public ApiRequest<T> headers(Map<String, String> values) {
        headers.putAll(values);
        return this;
    }

    protected Request.Builder builder() {
        Request.Builder builder = new Request.Builder().url(url);
        // A single file switches the whole body to multipart, and all text params then go as form
        // parts as well.
        if (!files.isEmpty()) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : params.entrySet()) body.addFormDataPart(e.getKey(), e.getValue());
            for (Map.Entry<String, File> e : files.entrySet()) {
                // Each file part takes the file's own name and a generic binary media type.
                body.addFormDataPart(e.getKey(), e.getValue().getName(),
                        RequestBody.create(e.getValue(), MediaType.parse("application/octet-stream")));
            }
            builder.post(body.build());
        } else {
            // Without files the params are URL-encoded form fields; with no params at all the POST
            // body is empty.
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) body.add(e.getKey(), e.getValue());
            builder.post(body.build());
        }
        return builder;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void execute(ApiCallback<?> callback) {
        ApiCallback cb = callback;
        Request.Builder builder = builder();
        // header replaces any value already set for the same name, so the last one wins.
        for (Map.Entry<String, String> e : headers.entrySet()) builder.header(e.getKey(), e.getValue());
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ApiResponse response = new ApiResponse();
                response.exception = e;
                // A failure with no reply gives a response that has only the exception set.
                main.post(() -> cb.onError(response));
            }

            @Override
            public void onResponse(Call call, Response raw) {
                ApiResponse response = new ApiResponse();
                // try-with-resources closes the Response after conversion, so convertResponse must
                // finish reading the body before it returns.
                try (Response r = raw) {
                    // The body is converted even for a non-2xx status, and that status is then
                    // recorded as an error, so onError still receives the body.
                    response.body = cb.convertResponse(r);
                    if (!r.isSuccessful()) response.exception = new IOException("HTTP " + r.code());
                } catch (Throwable t) {
                    // A conversion failure leaves body null and replaces any status exception.
                    response.exception = t;
                }
                main.post(() -> {
                    // Exactly one of onSuccess or onError runs, chosen only by whether an
                    // exception was recorded.
                    if (response.exception == null) cb.onSuccess(response);
                    else cb.onError(response);
                });
            }
        });
    }
}
