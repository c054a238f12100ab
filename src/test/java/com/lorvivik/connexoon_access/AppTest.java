/*
 * Resets the process-wide state before each test and gives the tests a small driver: useHome
 * points HomeServer at a home file of the test's own, start and next build activities as Android
 * would, view, text and click reach views by tag, and logIn fills the log-in screen and returns
 * whatever opened. Tests that need their own home call useHome before logIn.
 */
package com.lorvivik.connexoon_access;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.dialog.ConnexoonDialogFragment;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon.widgets.ConnexoonWidgetManager;
import com.lorvivik.connexoon_access.activities.HouseActivity;
import com.lorvivik.connexoon_access.activities.LoginActivity;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedService;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.connexoon_access.manager.FileManager;
import com.lorvivik.connexoon_access.widgets.WidgetsScenarioSyncManager;
import com.modulotech.epos.extensionOperation.ExtensionActionGroupOperation;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.manager.AuthenticationManager;
import com.modulotech.epos.manager.DashboardManager;
import com.modulotech.epos.manager.DeviceManager;
import com.modulotech.epos.manager.EPSetupManager;
import com.modulotech.epos.manager.ExtensionManager;
import com.modulotech.epos.manager.GatewayManager;
import com.modulotech.epos.manager.InitManager;
import com.modulotech.epos.server.HomeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the app's tests: each test starts from a new process as far as the singletons go, on the
 * server data of stubs/home.json or of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String LOGIN = "demo@home.example";
    protected static final String PASSWORD = "demo1234";

    /**
     * forgetSingletons nulls the self-typed static fields of exactly these classes; a singleton
     * not listed here would carry its state from one test into the next.
     */
    private static final Class<?>[] SINGLETONS = {HomeServer.class, AuthenticationManager.class, InitManager.class,
            DeviceManager.class, ActionGroupManager.class, DashboardManager.class, GatewayManager.class,
            EPSetupManager.class, ExtensionManager.class, ExtensionActionGroupOperation.class,
            LocalPreferenceManager.class, ConfigManager.class, ConnexoonWidgetManager.class,
            ActionGroupMetaDataParser.class, FileManager.class, GeoFenceManager.class, WidgetsScenarioSyncManager.class};

    @Before
    public void newProcess() throws Exception {
        // Clears a home file left by an earlier test, so stubs/home.json applies until the test
        // calls useHome.
        System.clearProperty("epos.home");
        forgetSingletons();
        // Initialiser.initEpos sets the first two; all four go back to their starting values.
        Connexoon.AMBIANCE_HELPER = null;
        Connexoon.widgets = false;
        ConnexoonDialogFragment.IS_SHOWING = false;
        GeoFenceFusedService.mLocationListener = null;
        // The LocalPreferenceManager just dropped held the key ConnexoonA.onCreate gave it; the
        // new instance gets the same key here, before a test reads the encrypted preferences.
        LocalPreferenceManager.getInstance().setCryptKey(FileManager.getInstance().getCryptKey());
    }

    @After
    public void dropHome() {
        System.clearProperty("epos.home");
    }

    /** Drops every singleton, as a new process would; SharedPreferences stay. */
    protected static void forgetSingletons() throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields whose type is the class itself are cleared, the held instance
                // of a getInstance singleton; other statics keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Points the stand-in server at a home file of the test's own. */
    protected static void useHome(String json) throws Exception {
        // deleteOnExit removes the file when the test JVM ends, not after the test.
        File file = File.createTempFile("home", ".json");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        }
        System.setProperty("epos.home", file.getPath());
        // HomeServer is reset after the property changes, so its next use reads this file.
        HomeServer.reset();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        // setup runs the activity through create, start and resume, so its views are laid out and
        // its listeners set.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The activity that `from` started, created as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue; building the activity with it
        // passes on its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static View view(Activity activity, String tag) {
        // Searching from the decor view finds tagged views in every fragment of the activity's
        // window; a missing tag fails the test at once instead of returning null.
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) throw new AssertionError("no view " + tag);
        return view;
    }

    protected static String text(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }

    protected static void click(Activity activity, String tag) {
        view(activity, tag).performClick();
        // Idling the main looper runs what the click posted, such as fragment transactions and
        // listener callbacks, before the test checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** Logs in through the log-in screen, as a user would; returns the screen that opens. */
    protected static Activity logIn(String login, String password) {
        LoginActivity loginActivity = start(LoginActivity.class);
        ((TextView) view(loginActivity, "login")).setText(login);
        ((TextView) view(loginActivity, "password")).setText(password);
        click(loginActivity, "login_button");
        // peek leaves the intent queued; when nothing was started the log-in screen itself is
        // returned, otherwise next consumes the intent and fails unless it opens HouseActivity.
        Intent intent = shadowOf(loginActivity).peekNextStartedActivity();
        return intent == null ? loginActivity : next(loginActivity, HouseActivity.class);
    }
}
