/*
 * Launcher activity. If a token is already saved it opens MainActivity at once and never inflates
 * the forms. Otherwise login and register each check their fields locally, then post to the API. A
 * successful login saves the token and user through PrefUtils before moving on. A successful
 * registration returns to the login form with the username filled in. ApiClient posts its
 * callbacks to the main thread, so they update views and show toasts directly.
 */
package com.aldenia.app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenia.app.MainActivity;
import com.aldenia.app.R;
import com.aldenia.app.api.ApiClient;
import com.aldenia.app.model.User;
import com.aldenia.app.utils.PrefUtils;
import com.aldenia.app.utils.ToastUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Launcher: login form (flipper child 0) and register form (child 1). A saved token skips
 * straight to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private ViewFlipper viewFlipper;
    private EditText etLoginUser, etLoginPass, etRegUser, etRegPass, etRegConfirm, etRegEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a logged-in launch inflates no layout at all.
        if (PrefUtils.getToken(this) != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);

        viewFlipper = findViewById(R.id.viewFlipper);
        etLoginUser = findViewById(R.id.etLoginUser);
        etLoginPass = findViewById(R.id.etLoginPass);
        etRegUser = findViewById(R.id.etRegUser);
        etRegPass = findViewById(R.id.etRegPass);
        etRegConfirm = findViewById(R.id.etRegConfirm);
        etRegEmail = findViewById(R.id.etRegEmail);

        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
        findViewById(R.id.btnRegister).setOnClickListener(v -> register());
        // Child 1 of the flipper is the register form and child 0 the login form.
        findViewById(R.id.tvGoRegister).setOnClickListener(v -> viewFlipper.setDisplayedChild(1));
        findViewById(R.id.tvGoLogin).setOnClickListener(v -> viewFlipper.setDisplayedChild(0));
    }

    private void login() {
        String username = etLoginUser.getText().toString().trim();
        String password = etLoginPass.getText().toString().trim();
        // Fields are trimmed first, so input made only of spaces counts as empty.
        if (username.isEmpty() || password.isEmpty()) {
            ToastUtils.show(this, "请输入用户名和密码");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        ApiClient.getInstance(this).post("user/login", params, JSONObject.class,
                new ApiClient.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The token is saved before openMain, so MainActivity's first requests
                        // already carry the Authorization header.
                        PrefUtils.setToken(LoginActivity.this, data.optString("token"));
                        JSONObject user = data.optJSONObject("user");
                        // The user object is optional in the answer; without it no user is stored.
                        if (user != null) {
                            // Going through toString and Gson fills User by its SerializedName
                            // fields.
                            PrefUtils.setUser(LoginActivity.this,
                                    new Gson().fromJson(user.toString(), User.class));
                        }
                        ToastUtils.show(LoginActivity.this, "登录成功");
                        openMain();
                    }

                    @Override
                    public void onError(String msg) {
                        ToastUtils.show(LoginActivity.this, msg);
                    }
                });
    }

    private void register() {
        String username = etRegUser.getText().toString().trim();
        String password = etRegPass.getText().toString().trim();
        String confirm = etRegConfirm.getText().toString().trim();
        String email = etRegEmail.getText().toString().trim();
        // Email is optional, and an empty one is still sent.
        if (username.isEmpty() || password.isEmpty()) {
            ToastUtils.show(this, "请输入用户名和密码");
            return;
        }
        // Compared after trimming, so "abc " and "abc" count as the same.
        if (!password.equals(confirm)) {
            ToastUtils.show(this, "两次密码不一致");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        ApiClient.getInstance(this).post("user/register", params, JSONObject.class,
                new ApiClient.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        ToastUtils.show(LoginActivity.this, "注册成功，请登录");
                        // 回到登录页并填好用户名
                        etLoginUser.setText(username);
                        // Clears any password left over, so the user types the new one.
                        etLoginPass.setText("");
                        viewFlipper.setDisplayedChild(0);
                    }

                    @Override
                    public void onError(String msg) {
                        ToastUtils.show(LoginActivity.this, msg);
                    }
                });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to the form.
        finish();
    }
}
