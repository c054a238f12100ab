/* Stand-in for the shared base library's ConnexoonSplashActivityNew (start screen routing to the commercial, log-in or main screen). */
package com.lorvivik.connexoon.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.sso.SSOLoginManager;
import com.modulotech.epos.manager.AuthenticationManager;

public class ConnexoonSplashActivityNew extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Connexoon");
        title.setGravity(Gravity.CENTER);
        setContentView(title);

        clearNotification();
        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance();
        if (TextUtils.isEmpty(preferences.getCrypte(LocalPreferenceManager.KEY_LOGIN))) {
            startCommercialActivity();
        } else if (TextUtils.isEmpty(preferences.getCrypte(LocalPreferenceManager.KEY_PASSWORD))) {
            startLoginActivity();
        } else {
            initBeforeLogin();
            if (proceedWithLoginn()) {
                startActivity();
                finish();
            } else {
                startLoginActivity();
            }
        }
    }

    /** Signs in with the saved log-in; true on success. */
    public boolean proceedWithLoginn() {
        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance();
        String login = preferences.getCrypte(LocalPreferenceManager.KEY_LOGIN);
        String password = preferences.getCrypte(LocalPreferenceManager.KEY_PASSWORD);
        String server = preferences.getSelectedServer();
        if (TextUtils.isEmpty(server)) {
            server = SSOLoginManager.PROD;
        }
        ConfigManager.getInstance().setUserName(login);
        if (AuthenticationManager.getInstance().login(login, password, SSOLoginManager.apiKeyFor(server)) != null) {
            ConfigManager.getInstance().setUserName(null);
            return false;
        }
        return true;
    }

    public void initBeforeLogin() {
    }

    /** Opens the main screen after a successful log-in. */
    public void startActivity() {
    }

    public void startLoginActivity() {
    }

    public void startCommercialActivity() {
    }

    public void clearNotification() {
    }
}
