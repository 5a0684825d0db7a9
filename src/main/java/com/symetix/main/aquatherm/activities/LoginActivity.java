/*
 * Builds its form in code and registers with Profile as a login listener for as long as the
 * activity lives. A tap checks both fields and, only when both are filled, passes them to
 * Profile.loginToServer. Profile later calls updateLoginState, which reads the state on the UI
 * thread and then either returns the result or shows the error. The sent flag ties a shown error
 * to a login sent from this screen.
 */
package com.symetix.main.aquatherm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.aquatherm.R;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.LoginListener;
import com.symetix.neoprofilelib.Profile;

/**
 * Logs the visitor in to the expo's server. On success it finishes with RESULT_OK and LOGGEDIN
 * true, so MainActivity refreshes the cabinet; on failure it shows Profile's login error.
 */
public class LoginActivity extends AppCompatActivity implements LoginListener {
    private EditText email;
    private EditText password;
    private CheckBox remember;
    private TextView error;
    /**
     * Stays false until a login is sent, so a NOT_LOGGED_IN update that arrives before any attempt
     * shows no error.
     */
    private boolean sent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(32, 32, 32, 32);
        email = new EditText(this);
        email.setHint(R.string.login_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        view.addView(email);
        password = new EditText(this);
        password.setHint(R.string.login_password);
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        view.addView(password);
        remember = new CheckBox(this);
        remember.setText(R.string.login_remember);
        view.addView(remember);
        Button login = new Button(this);
        login.setText(R.string.login_button);
        view.addView(login);
        error = new TextView(this);
        view.addView(error);
        setContentView(view);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        // Removed again in onDestroy, so updates stop reaching the screen once it is gone.
        Profile.addLoginListener(this);
    }

    private void attemptLogin() {
        String e = email.getText().toString().trim();
        // Only the email is trimmed; spaces typed in the password are sent as part of it.
        String p = password.getText().toString();
        // Clears the last server error before the new attempt, so a stale message is not shown
        // next to field errors.
        error.setText("");
        // An empty email stops here with the field's own error, and the password is not checked
        // until the email is filled.
        if (e.isEmpty()) {
            email.setError(getString(R.string.login_empty));
            return;
        }
        if (p.isEmpty()) {
            password.setError(getString(R.string.login_empty));
            return;
        }
        sent = true;
        // The remember box's state goes along with the credentials.
        Profile.loginToServer(e, p, remember.isChecked(), true);
    }

    @Override
    public void updateLoginState() {
        // Posting to the UI thread lets the views and finish be touched whatever thread Profile
        // calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoggedInState state = Profile.getLoggedInState();
                // LOGGED_IN finishes the screen even when this screen did not send the login.
                if (state == LoggedInState.LOGGED_IN) {
                    Intent data = new Intent();
                    data.putExtra("LOGGEDIN", true);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (state == LoggedInState.NOT_LOGGED_IN && sent) {
                    String msg = Profile.getLoginError();
                    // A null login error is shown as empty text.
                    error.setText(msg == null ? "" : msg);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, so no update is delivered to a destroyed
        // screen.
        Profile.removeLoginListener(this);
        super.onDestroy();
    }
}
