package com.selmerex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;
import com.selmerex.stubs.ApiStubServer;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh ApiStubServer that the app is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PASSWORD = "secret123";

    protected ApiStubServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = ApiStubServer.start();
        ApiParams.setUrl(server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Creates an account with one device through the app's own request and returns the reply.
     */
    protected JSONObject createAccount(String email, String deviceName) throws Exception {
        JSONObject device = new JSONObject().put("name", deviceName).put("os", "android").put("kind", "mobile")
                .put("reg_id", "reg").put("identification", deviceName);
        JSONObject user = new JSONObject().put("full_name", "Ann Lee").put("email", email).put("password", PASSWORD)
                .put("devices_attributes", new JSONArray().put(device));
        return new JSONObject(new UserFunctions().postForSignUp(server.url() + "users", "",
                new StringEntity(new JSONObject().put("user", user).toString(), "UTF-8")));
    }

    /**
     * Creates an account and keeps its session as SignUpActivity does; returns the device.
     */
    protected JSONObject signIn(String email) throws Exception {
        JSONObject account = createAccount(email, "Phone");
        JSONObject device = account.getJSONArray("devices").getJSONObject(0);
        new SessionManager(app).createLoginSession(device.getString("auth_key"), false, "", device.getString("id"),
                device.getString("name"), "android", device.getString("identification"), "mobile", true, email,
                account.getString("full_name"), account.getString("id"), true, true, true, false, 3000);
        return device;
    }

    /**
     * Registers another device of the same user, as a sign-in on another phone would; returns it.
     */
    protected JSONObject addDevice(String email, String deviceName) throws Exception {
        JSONObject device = new JSONObject().put("name", deviceName).put("os", "android").put("kind", "pc")
                .put("reg_id", "reg").put("identification", deviceName);
        String basic = android.util.Base64.encodeToString((email + ":" + PASSWORD).getBytes(), android.util.Base64.NO_WRAP);
        return new JSONObject(new UserFunctions().postForLogin(server.url() + "devices", basic,
                new StringEntity(new JSONObject().put("device", device).toString(), "UTF-8")));
    }

    /**
     * Posts a text clip from the device with this token; returns the server's reply.
     */
    protected JSONObject postClip(String token, String text) throws Exception {
        return new JSONObject(new UserFunctions().postToUrl(server.url() + "text_clipboards", token,
                new StringEntity(new JSONObject().put("text_clipboard", new JSONObject().put("text", text)).toString(), "UTF-8")));
    }

    /**
     * Runs the main looper until the condition holds, while background tasks and the server work.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
