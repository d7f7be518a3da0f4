/*
 * Runs ApiClient against the stub server through the base class's answer helper, which hands back
 * either a parsed JSONObject or, on failure, a message String. The tests check three things: a
 * rejected login yields the server's own message; an unreachable host yields a message with the
 * network-error prefix; and the saved token reaches the server, both on API calls and in a
 * download URL, until preferences are cleared.
 */
package com.aldenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldenia.app.api.ApiClient;
import com.aldenia.app.utils.PrefUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Map;

/** ApiClient's error paths and the token, against the server replacement. */
public class ApiClientTest extends StubAppTest {

    /**
     * Sends user/info through the callback. The result is compared as a String when the call fails
     * and cast to JSONObject when it succeeds.
     */
    private Object userInfo() {
        return answer(cb -> ApiClient.getInstance(app).get("user/info", JSONObject.class, cb));
    }

    @Test
    public void nonZeroCodeIsAnErrorWithTheServersMessage() {
        post("user/register", "username", "erin", "password", "right", "email", "erin@mail.test");
        Object answer = answer(cb -> ApiClient.getInstance(app).post("user/login",
                Map.of("username", "erin", "password", "wrong"), JSONObject.class, cb));
        assertEquals("用户名或密码错误", answer);
    }

    @Test
    public void serverDownIsAnError() throws Exception {
        int closedPort;
        // Binding port 0 lets the OS pick a free port. Closing the socket at once leaves nothing
        // listening there, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        // BASE_URL is static, so every later ApiClient call in this test goes to the dead port.
        ApiClient.BASE_URL = "http://localhost:" + closedPort + "/api/";
        // userInfo runs twice here: once to build the failure text and once for the check itself.
        assertTrue(String.valueOf(userInfo()), String.valueOf(userInfo()).startsWith("网络错误"));
    }

    @Test
    public void theSavedTokenReachesTheServer() throws Exception {
        // No token is saved yet, so the server answers with its login-required message.
        assertEquals("请先登录", userInfo());
        registerAndLogIn();
        assertEquals(username, ((JSONObject) userInfo()).getString("username"));

        // Downloads fetch getFileUrl with no header: the token rides in the query.
        int id = upload("note.txt", "hello".getBytes(), 0).getInt("id");
        assertEquals("hello", fetch(ApiClient.getInstance(app).getFileUrl(id, false)));
        // Clearing the preferences drops the token, so the same request is refused again.
        PrefUtils.clear(app);
        assertEquals("请先登录", userInfo());
    }
}
