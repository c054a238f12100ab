/*
 * Shows the geofence log entries taken from GeoFenceManager in a list, with one button that jumps
 * to the first row and another that jumps to the last.
 */
package com.lorvivik.connexoon_access.geofence.logs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorvivik.connexoon_access.R;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;

public class GeoFenceLogActivity extends Activity {
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_log);
        lv = findViewById(R.id.lv_gflog);
        // The adapter is built once, from the logs returned at creation time.
        lv.setAdapter(new LogAdapter(GeoFenceManager.getLogs()));
        findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting defers the jump to the list's message queue, so it runs after any
                // pending layout pass instead of inside the click.
                lv.post(new Runnable() {
                    @Override
                    public void run() {
                        lv.setSelection(0);
                    }
                });
            }
        });
        findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lv.post(new Runnable() {
                    @Override
                    public void run() {
                        // The last index is the adapter count minus one.
                        lv.setSelection(lv.getCount() - 1);
                    }
                });
            }
        });
    }
}
