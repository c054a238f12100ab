/* Stand-in for the shared base library's ConnexoonCommercialActivity (first-start presentation screen). */
package com.lorvivik.connexoon.activities;

import android.os.Bundle;
import android.view.Gravity;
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
        root.addView(ConnexoonFragment.newButton(this, "commercial_login", "Log in", v -> openLoginActivity()));
        setContentView(root);
    }

    public void openLoginActivity() {
    }
}
