/* Stand-in for the shared base library's ConnexoonLoginActivity (the log-in screen). */
package com.lorvivik.connexoon.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.sso.SSOLoginManager;
import com.modulotech.epos.manager.AuthenticationManager;
import com.modulotech.epos.manager.InitManager;
import com.lorvivik.connexoon.fragments.ConnexoonFragment;

public class ConnexoonLoginActivity extends AppCompatActivity {

    public enum ButtonColor { RED }

    private ImageView mLogo;
    private EditText mLogin;
    private EditText mPassword;
    private Button mLoginButton;
    private TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = ConnexoonFragment.newColumn(this);
        root.setPadding(32, 32, 32, 32);

        mLogo = new ImageView(this);
        mLogo.setTag("logo");
        root.addView(mLogo);
        mLogin = new EditText(this);
        mLogin.setTag("login");
        mLogin.setHint("Login");
        mLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String saved = LocalPreferenceManager.getInstance().getCrypte(LocalPreferenceManager.KEY_LOGIN);
        if (!TextUtils.isEmpty(saved)) {
            mLogin.setText(saved);
        }
        root.addView(mLogin);
        mPassword = new EditText(this);
        mPassword.setTag("password");
        mPassword.setHint("Password");
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(mPassword);
        mLoginButton = ConnexoonFragment.newButton(this, "login_button", "Log in", v -> onLoginClicked());
        root.addView(mLoginButton);
        mError = new TextView(this);
        mError.setTag("login_error");
        mError.setTextColor(Color.RED);
        mError.setVisibility(View.GONE);
        root.addView(mError);
        root.addView(link("open_commercial", "Commercial", v -> startCommercial()));
        root.addView(link("open_environment", "Environment", v -> openEnvironmentActivity()));
        setContentView(root);
    }

    private TextView link(String tag, String text, View.OnClickListener listener) {
        TextView link = new TextView(this);
        link.setTag(tag);
        link.setText(text);
        link.setTextColor(Color.BLUE);
        link.setPadding(0, 16, 0, 16);
        link.setOnClickListener(listener);
        return link;
    }

    public void setLogo(int drawableRes) {
        mLogo.setImageResource(drawableRes);
    }

    public void setLoginButtonColor(ButtonColor color) {
        if (color == ButtonColor.RED) {
            mLoginButton.setBackgroundColor(Color.RED);
            mLoginButton.setTextColor(Color.WHITE);
        }
    }

    private void onLoginClicked() {
        if (TextUtils.isEmpty(mLogin.getText().toString().trim()) || TextUtils.isEmpty(mPassword.getText().toString())) {
            showError("Enter your login and password.");
            return;
        }
        mError.setVisibility(View.GONE);
        initBeforeLogin();
        if (proceesWithLoginn()) {
            initCrashlyticsWithLogin(mLogin.getText().toString().trim(), false);
            startActivity();
        }
    }

    private void showError(String text) {
        mError.setText(text);
        mError.setVisibility(View.VISIBLE);
    }

    /** Signs in with the fields and the selected server; on success saves the log-in. */
    public boolean proceesWithLoginn() {
        String login = mLogin.getText().toString().trim();
        String password = mPassword.getText().toString();
        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance();
        String server = preferences.getSelectedServer();
        if (TextUtils.isEmpty(server)) {
            server = SSOLoginManager.PROD;
        }
        ConfigManager.getInstance().setUserName(login);
        InitManager.InitError error = AuthenticationManager.getInstance().login(login, password, SSOLoginManager.apiKeyFor(server));
        if (error != null) {
            ConfigManager.getInstance().setUserName(null);
            showError("Log-in refused: " + error);
            return false;
        }
        preferences.saveCrypte(LocalPreferenceManager.KEY_LOGIN, login);
        preferences.saveCrypte(LocalPreferenceManager.KEY_PASSWORD, password);
        preferences.setSelectedServer(server);
        return true;
    }

    public void initCrashlyticsWithLogin(String login, boolean isDemo) {
    }

    public void initBeforeLogin() {
    }

    /** Opens the main screen after a successful log-in. */
    public void startActivity() {
    }

    public void startCommercial() {
    }

    public void openEnvironmentActivity() {
    }
}
