package com.aldenia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.api.ApiClient;
import com.aldenia.app.ui.login.LoginActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import stubserver.StubServer;

/**
 * Starts the server replacement once, points ApiClient at it and drives the app from its launcher,
 * the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubAppTest {
    private static final String PICKER = "com.aldenia.app.test.picker";
    protected static StubServer server;
    private static int users;
    protected Application app;
    protected String username;
    protected ActivityController<MainActivity> mainController;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = StubServer.start(0);
    }

    @Before
    public void pointApiAtServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiClient.BASE_URL = "http://localhost:" + server.port() + "/api/";
        // The singleton would keep the previous test's Application.
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until done holds; OkHttp and Glide post from their own threads. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Posts a form through the app's ApiClient and waits for the answer's data; fails on an error. */
    protected JSONObject post(String path, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return data(answer(cb -> ApiClient.getInstance(app).post(path, params, JSONObject.class, cb)));
    }

    /** Uploads bytes under name into the folder parentId through ApiClient; returns the FileItem JSON. */
    protected JSONObject upload(String name, byte[] bytes, int parentId) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        Map<String, String> params = new HashMap<>();
        params.put("parent_id", String.valueOf(parentId));
        params.put("name", name);
        return data(answer(cb -> ApiClient.getInstance(app).upload("file/upload", file, "file", params, JSONObject.class, cb)));
    }

    /** What an ApiClient request's callback got: the data, or the error message. */
    protected static Object answer(Consumer<ApiClient.Callback<JSONObject>> request) {
        Object[] result = new Object[1];
        request.accept(new ApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) { result[0] = data; }
            @Override public void onError(String msg) { result[0] = msg; }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private static JSONObject data(Object answer) {
        if (answer instanceof String) fail((String) answer);
        return (JSONObject) answer;
    }

    /** Registers a new user on the server and logs in through LoginActivity's form. */
    protected Intent registerAndLogIn() {
        username = "user" + (++users);
        post("user/register", "username", username, "password", "secret", "email", username + "@mail.test");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etLoginUser)).setText(username);
        ((TextView) login.findViewById(R.id.etLoginPass)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** A new user, logged in, with MainActivity on the tab navId. */
    protected MainActivity startOnTab(int navId) {
        mainController = Robolectric.buildActivity(MainActivity.class, registerAndLogIn()).setup();
        MainActivity main = mainController.get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(navId);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The user leaves the app: MainActivity is destroyed with its tabs. */
    protected void leave() {
        mainController.pause().stop().destroy();
    }

    /**
     * Opens the tabs navIds while the server holds their requests, leaves, then lets the requests
     * fail and runs what their answers posted.
     */
    protected void leaveWhileLoading(MainActivity main, int... navIds) throws Exception {
        try (ServerSocket held = new ServerSocket(0)) {
            ApiClient.BASE_URL = "http://localhost:" + held.getLocalPort() + "/api/";
            for (int id : navIds) ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(id);
            shadowOf(Looper.getMainLooper()).idle();
            leave();
        }
        Field field = ApiClient.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(ApiClient.getInstance(app));
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out so that its rows exist. */
    protected static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** The row of rv whose tvName shows name, or null. */
    protected static View row(RecyclerView rv, String name) {
        laidOut(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.tvName)).getText().toString())) return child;
        }
        return null;
    }

    /**
     * A content Uri named name whose bytes are content, as a file picker hands it back. The bytes
     * are registered with Robolectric's resolver: closing a provider's file descriptor needs
     * java.io opened to Robolectric on Java 17.
     */
    protected Uri picked(String name, byte[] content) {
        Robolectric.setupContentProvider(Picker.class, PICKER);
        Uri uri = Uri.parse("content://" + PICKER + "/" + name);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return uri;
    }

    /** The picker's side: content://PICKER/NAME has the DISPLAY_NAME NAME. */
    public static class Picker extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    /** What a plain HTTP GET of url answers, as text. */
    protected static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
