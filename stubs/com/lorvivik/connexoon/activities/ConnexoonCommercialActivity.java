/* Stand-in for the shared base library's ConnexoonCommercialActivity (first-start presentation screen). */
package com.lorvivik.connexoon.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.lorvivik.connexoon.fragments.ConnexoonFragment;

public class ConnexoonCommercialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = ConnexoonFragment.newColumn(this);
        root.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setText("Connexoon: run your home's ambiances from your phone.");
        root.addView(text);
        Button login = new Button(this);
        login.setTag("commercial_login");
        login.setText("Log in");
        login.setOnClickListener(v -> openLoginActivity());
        root.addView(login);
        setContentView(root);
    }

    public void openLoginActivity() {
    }
}
