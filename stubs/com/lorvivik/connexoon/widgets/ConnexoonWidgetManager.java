/* Stand-in for the shared base library's widget store: the group in memory, saved to SharedPreferences. */
package com.lorvivik.connexoon.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvivik.connexoon.Connexoon;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class ConnexoonWidgetManager {

    public interface WidgetSaveListener {
        void onSaved();
    }

    private static final String PREFS = "connexoon_widgets";
    private static final String KEY_GROUP = "widget_group";

    private static ConnexoonWidgetManager sInstance;
    private WidgetGroup group;

    public static ConnexoonWidgetManager getInstance() {
        if (sInstance == null) sInstance = new ConnexoonWidgetManager();
        return sInstance;
    }

    /** Kept in memory without its null entries. */
    public void setWidgetGroup(WidgetGroup widgetGroup) {
        if (widgetGroup == null) {
            group = null;
            return;
        }
        List<WidgetConfig> configs = new ArrayList<>();
        if (widgetGroup.getWidgets() != null) {
            for (WidgetConfig config : widgetGroup.getWidgets()) {
                if (config != null) configs.add(config);
            }
        }
        group = new WidgetGroup();
        group.setWidgets(configs);
    }

    public void save(WidgetSaveListener listener) {
        SharedPreferences.Editor editor = prefs().edit();
        if (group == null) {
            editor.remove(KEY_GROUP);
        } else {
            JSONArray array = new JSONArray();
            for (WidgetConfig config : group.getWidgets()) array.put(config.toJSONObject());
            editor.putString(KEY_GROUP, array.toString());
        }
        editor.apply();
        if (listener != null) listener.onSaved();
    }

    /** The group in memory, else the last saved one (a new process), else an empty group. */
    public WidgetGroup getConfigFromMemory() {
        if (group == null) group = load();
        return group;
    }

    private WidgetGroup load() {
        String saved = prefs().getString(KEY_GROUP, null);
        List<WidgetConfig> configs = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(saved == null ? "[]" : saved);
            for (int i = 0; i < array.length(); i++) configs.add(new WidgetConfig(array.getJSONObject(i)));
        } catch (JSONException e) {
            configs.clear();
        }
        WidgetGroup loaded = new WidgetGroup();
        loaded.setWidgets(configs);
        return loaded;
    }

    private SharedPreferences prefs() {
        return Connexoon.CONTEXT.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
