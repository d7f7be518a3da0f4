/*
 * Wraps one shared OkHttpClient that every call in the app goes through. get, post, upload and
 * uploadWithProgress each build a request with newRequest, which adds the saved token as a bearer
 * header, and pass it to enqueue. The request then runs on OkHttp's background threads, where
 * handle checks the HTTP status and the envelope and casts data to the class the caller asked for.
 * Results and errors are both posted to mainHandler, so callbacks may touch views directly. The
 * singleton keeps only the application context, and it reads the token again on each request, so a
 * login or logout takes effect on the next call.
 */
package com.aldenia.app.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.aldenia.app.utils.PrefUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the server's JSON API. Every answer is {"code":0,"msg":"..","data":..}; data goes to
 * onSuccess as a JSONObject or JSONArray, anything else to onError. Callbacks run on the main thread.
 */
public class ApiClient {

    /**
     * Every request path and getFileUrl are appended to this value as they are, so paths are given
     * without a leading slash (for example "user/login"). Because the field is public and not
     * final, changing it redirects all later calls.
     */
    public static String BASE_URL = "http://localhost:8080/api/";

    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ApiClient instance;

    private final Context context;
    /**
     * One client for all calls, so OkHttp's connection pool and dispatcher threads are reused
     * rather than created for each request.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback<T> {
        void onSuccess(T data);
        void onError(String msg);
    }

    public interface ProgressListener {
        void onProgress(long cur, long total);
    }

    private ApiClient(Context context) {
        // The application context is kept so that the singleton does not hold on to whichever
        // activity first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized ApiClient getInstance(Context ctx) {
        // Only the first caller's context is used; on later calls ctx is ignored.
        if (instance == null) instance = new ApiClient(ctx);
        return instance;
    }

    public <T> void get(String path, Class<T> cls, Callback<T> cb) {
        enqueue(newRequest(path).get().build(), cls, cb);
    }

    /** Sends params as a form body. */
    public <T> void post(String path, Map<String, String> params, Class<T> cls, Callback<T> cb) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            // A null map gives an empty form body, and the POST is still sent.
            for (Map.Entry<String, String> e : params.entrySet()) form.add(e.getKey(), e.getValue());
        }
        enqueue(newRequest(path).post(form.build()).build(), cls, cb);
    }

    /** Sends the file under field, plus params (may be null), as multipart form data. */
    public <T> void upload(String path, File file, String field, Map<String, String> params,
                           Class<T> cls, Callback<T> cb) {
        // RequestBody.create reads the file when OkHttp writes the request, not now, so the file
        // must still exist at that point.
        enqueue(multipart(path, file, field, params, RequestBody.create(file, OCTET_STREAM)), cls, cb);
    }

    /** Like upload; l hears (bytes sent, file size) from OkHttp's thread. */
    public <T> void uploadWithProgress(String path, File file, String field, Map<String, String> params,
                                       ProgressListener l, Class<T> cls, Callback<T> cb) {
        enqueue(multipart(path, file, field, params, new ProgressBody(file, l)), cls, cb);
    }

    /**
     * The download or preview URL of a file. The token rides in the query, since whoever fetches
     * it sends no header.
     */
    public String getFileUrl(int id, boolean preview) {
        // With no token the query ends in "token=" with an empty value. Uri.encode escapes
        // characters such as '+' or '&' so that the token stays one parameter.
        String token = PrefUtils.getToken(context);
        return BASE_URL + "file/download?id=" + id + "&preview=" + (preview ? 1 : 0)
                + "&token=" + (token == null ? "" : Uri.encode(token));
    }

    private Request.Builder newRequest(String path) {
        Request.Builder builder = new Request.Builder().url(BASE_URL + path);
        String token = PrefUtils.getToken(context);
        // Before login there is no token, so the user/login and user/register calls go out without
        // this header.
        if (token != null) builder.header("Authorization", "Bearer " + token);
        return builder;
    }

    private Request multipart(String path, File file, String field, Map<String, String> params,
                              RequestBody fileBody) {
        // FORM sets the content type to multipart/form-data, which the server needs to read named
        // parts.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) body.addFormDataPart(e.getKey(), e.getValue());
        }
        // The file part goes after the params, and file.getName() is sent as its filename.
        body.addFormDataPart(field, file.getName(), fileBody);
        return newRequest(path).post(body.build()).build();
    }

    private <T> void enqueue(Request request, Class<T> cls, Callback<T> cb) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Called for connection errors, timeouts and cancellation. No response exists
                // here, so only the exception message reaches the caller.
                fail(cb, "网络错误: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Runs on OkHttp's thread. All parsing happens here, and only the final callback
                // moves to the main thread.
                handle(response, cls, cb);
            }
        });
    }

    /**
     * The one place the envelope is read. Missing or null data becomes an empty JSONObject or
     * JSONArray, whichever cls asks for.
     */
    private <T> void handle(Response response, Class<T> cls, Callback<T> cb) {
        // Try-with-resources closes the response on every path, early returns included, which
        // frees the connection for reuse.
        try (Response r = response) {
            if (!r.isSuccessful()) {
                // A non-2xx status fails without reading the body; for example, a 404 reaches
                // onError as "服务器错误: 404".
                fail(cb, "服务器错误: " + r.code());
                return;
            }
            JSONObject json = new JSONObject(r.body().string());
            // A missing code counts as -1, so an answer without a code fails just like a nonzero
            // one.
            if (json.optInt("code", -1) != 0) {
                fail(cb, json.optString("msg", "请求失败"));
                return;
            }
            Object raw = json.opt("data");
            // opt gives null when the key is absent and JSONObject.NULL when the key is present
            // with a null value; both are treated the same way.
            if (raw == null || raw == JSONObject.NULL) {
                raw = cls == JSONArray.class ? new JSONArray() : new JSONObject();
            }
            // If data has the wrong shape, for example an array when JSONObject was asked for,
            // cast throws ClassCastException, which the last catch turns into "数据解析失败".
            T data = cls.cast(raw);
            mainHandler.post(() -> cb.onSuccess(data));
        } catch (IOException e) {
            fail(cb, "网络错误: " + e.getMessage());
        } catch (Exception e) {
            // Catches JSONException from a body that is not JSON, and the ClassCastException
            // above.
            fail(cb, "数据解析失败");
        }
    }

    private void fail(Callback<?> cb, String msg) {
        // Every error path goes through here, so onError also always runs on the main thread.
        mainHandler.post(() -> cb.onError(msg));
    }

    /**
     * A file body that writes in 8 KB chunks and reports each one to the listener.
     */
    private static class ProgressBody extends RequestBody {
        private final File file;
        private final ProgressListener listener;

        ProgressBody(File file, ProgressListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The total is read once, so the listener's total is the file length at the moment
            // writing starts.
            long total = file.length();
            long cur = 0;
            try (Source source = Okio.source(file)) {
                long read;
                // Each read moves up to 8192 bytes straight into the sink's buffer and returns -1
                // at end of file.
                while ((read = source.read(sink.getBuffer(), 8192)) != -1) {
                    // Flushing before reporting means cur counts bytes handed on to the
                    // connection, not bytes just buffered. For a 20000-byte file the listener
                    // hears 8192, 16384 and then 20000, each out of 20000.
                    sink.flush();
                    cur += read;
                    // Called on OkHttp's writing thread, so a listener that updates views must
                    // post to the main thread itself. A null listener just uploads.
                    if (listener != null) listener.onProgress(cur, total);
                }
            }
        }
    }
}
