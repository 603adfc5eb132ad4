/*
 * Builds the login URL by filling placeholders in string resources and sends it through JSONParser
 * when the button is pressed. A result other than "error" stores the username and session key in
 * Common, clears the cached camera list and replaces this screen with MainActivity. Any other
 * reply shows R.string.loginError and leaves the user here, and that includes the empty object
 * returned after a failed request.
 */
package com.fpt.fcloudcamerav2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

/**
 * Log in screen. The cloud answers contacts.result with a new session key, or "error".
 */
public class LoginActivity extends Activity {
    EditText txtUsername;
    EditText txtPassword;
    Button btLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Showing this screen means being logged out. The login request runs on the UI thread.
        Common.isLogOut = true;
        Common.setStrictMode();

        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btLogin = (Button) findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(txtUsername.getText().toString(), txtPassword.getText().toString());
            }
        });
    }

    private void login(String username, String password) {
        String url = getString(R.string.cloud_host) + getString(R.string.login_param);
        // The username and password are URI-encoded so that characters such as & or = can't break
        // the query, while seckey goes in as it is. Math.random() makes every login URL different.
        url = url.replace("[username]", Uri.encode(username)).replace("[password]", Uri.encode(password))
                .replace("[seckey]", getString(R.string.seckey)).replace("[randnum]", String.valueOf(Math.random()));
        try {
            // An empty object from a failed request, or a reply without a contacts result, throws
            // JSONException here and so reaches the toast.
            String sessionKey = JSONParser.getJSONFromUrl(url).getJSONObject(Common.TAG_CONTACTS).getString("result");
            if (!sessionKey.equals("error")) {
                Common.setUsername(username);
                Common.setSessionKey(sessionKey);
                // The list is fetched again for this account
                Common.cameraList = null;
                Common.isLogOut = false;
                startActivity(new Intent(this, MainActivity.class));
                // finish() closes this screen, so Back from MainActivity doesn't return to it, and
                // the return skips the error toast.
                finish();
                return;
            }
        } catch (JSONException e) {
            Log.d("Login error", e.toString());
        }
        Toast.makeText(this, R.string.loginError, Toast.LENGTH_LONG).show();
    }
}
