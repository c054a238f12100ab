/*
 * Covers the session life cycle. It checks the log-in screen's look and field checks, the
 * environment picker, restoring the saved log-in on a later start, log-out, and a widget acting in
 * a fresh process. newProcessStarts simulates a process restart: singletons and app statics are
 * cleared, then the application's onCreate runs again. Later starts therefore depend only on what
 * the first log-in saved. The HOME template lets a test change the server-side password after the
 * log-in was saved, so the saved credentials are refused.
 */
package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.sso.SSOLoginManager;
import com.lorvivik.connexoon.widgets.ConnexoonWidgetManager;
import com.lorvivik.connexoon_access.activities.CommercialActivity;
import com.lorvivik.connexoon_access.activities.Environment;
import com.lorvivik.connexoon_access.activities.HouseActivity;
import com.lorvivik.connexoon_access.activities.LoginActivity;
import com.lorvivik.connexoon_access.activities.SplashActivity;
import com.lorvivik.connexoon_access.geofence.GeoFenceNotification;
import com.lorvivik.connexoon_access.manager.FileManager;
import com.lorvivik.connexoon_access.manager.SSOManagerHelper;
import com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider;
import com.lorvivik.connexoon_access.widgets.WidgetsScenarioSyncManager;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.manager.AuthenticationManager;
import com.modulotech.epos.server.HomeServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

/** Log-in screen, environment, later start, log-out, and what a new process reads back. */
public class SessionTest extends AppTest {

    /**
     * %s is the account password. The action group's metadata is a JSON string nested inside the
     * home JSON, hence the double escaping; it marks g3 as an access group of LOGIN at position 3.
     */
    private static final String HOME = "{\"accounts\":[{\"login\":\"" + LOGIN + "\",\"password\":\"%s\"}],"
            + "\"location\":{\"latitude\":\"45.7640\",\"longitude\":\"4.8357\"},\"devices\":[],\"actionGroups\":[{\"oid\":\"g3\","
            + "\"name\":\"Access - Holidays - " + LOGIN + "\",\"metadata\":\"{\\\"connexoonType\\\":\\\"access\\\","
            + "\\\"metaDataVersion\\\":2,\\\"userId\\\":\\\"" + LOGIN + "\\\",\\\"position\\\":3}\",\"actions\":[]}]}";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the singletons and the app's statics are gone, and Android creates the application. */
    private static void newProcessStarts() throws Exception {
        // Statics are reset after the singletons and before onCreate, so onCreate rebuilds them as
        // a cold start would.
        forgetSingletons();
        Connexoon.AMBIANCE_HELPER = null;
        Connexoon.widgets = false;
        SSOLoginManager.setDelegate(null);
        app().onCreate();
    }

    /**
     * Types the user and password, then presses the log-in button.
     */
    private static void fill(Activity login, String user, String password) {
        ((TextView) view(login, "login")).setText(user);
        ((TextView) view(login, "password")).setText(password);
        click(login, "login_button");
    }

    @Test
    public void logInScreenShowsLogoAndRedButtonRefusesAnEmptyFieldAndLeadsToCommercial() {
        LoginActivity login = start(LoginActivity.class);
        ImageView logo = (ImageView) view(login, "logo");
        assertEquals(R.drawable.icon_access_connection_header, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(Color.RED, ((ColorDrawable) view(login, "login_button").getBackground()).getColor());

        // An empty password and a user of only a space are each refused. The asserts that follow
        // show nothing was signed in, no login was stored in the encrypted preferences, and no
        // activity was started.
        fill(login, LOGIN, "");
        assertEquals(View.VISIBLE, view(login, "login_error").getVisibility());
        fill(login, " ", PASSWORD);
        assertEquals(View.VISIBLE, view(login, "login_error").getVisibility());
        assertNull(HomeServer.get().getSignedInApi());
        assertNull(AuthenticationManager.getInstance().getLogin());
        assertNull(LocalPreferenceManager.getInstance().getCrypte(LocalPreferenceManager.KEY_LOGIN));
        assertNull(shadowOf(login).peekNextStartedActivity());

        click(login, "open_commercial");
        next(login, CommercialActivity.class);
        // Opening the commercial screen also finishes the log-in screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void theEnvironmentPickedIsTheOneTheLogInSignsInWith() {
        LoginActivity login = start(LoginActivity.class);
        click(login, "open_environment");
        Environment environment = next(login, Environment.class);
        // Picking the recette environment and confirming closes the picker and returns to the
        // waiting log-in screen.
        environment.findViewById(R.id.env_recette).performClick();
        environment.findViewById(R.id.env_ok).performClick();
        assertTrue(environment.isFinishing());

        fill(login, LOGIN, PASSWORD);
        next(login, HouseActivity.class);
        // The sign-in uses the recette API key, and the choice is saved as the selected server for
        // later starts.
        assertEquals(SSOManagerHelper.INSTANCE.getRecetteApiKey().getApiKey(), HomeServer.get().getSignedInApi().getApiKey());
        assertEquals(SSOLoginManager.RECETTE, LocalPreferenceManager.getInstance().getSelectedServer());
    }

    @Test
    public void aLaterStartSignsInWithTheSavedLogInOrOpensTheLogInWhenRefused() throws Exception {
        useHome(String.format(HOME, PASSWORD));
        logIn(LOGIN, PASSWORD);
        newProcessStarts();
        // A geofence notification is posted before the splash starts, so the next assert can show
        // the splash clears it.
        GeoFenceNotification.sendNotification(false, app());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        SplashActivity splash = start(SplashActivity.class);
        assertEquals(0, shadowOf(notifications).size());
        next(splash, HouseActivity.class);
        assertEquals(LOGIN, AuthenticationManager.getInstance().getLogin());
        // The session is restored from the saved log-in; with no environment picked, the
        // production key is used.
        assertEquals(SSOManagerHelper.INSTANCE.getProdApiKey().getApiKey(), HomeServer.get().getSignedInApi().getApiKey());

        // The server now expects a different password, so the saved credentials are refused in the
        // next process.
        useHome(String.format(HOME, "changed"));
        newProcessStarts();
        splash = start(SplashActivity.class);
        LoginActivity login = next(splash, LoginActivity.class);
        assertNull(AuthenticationManager.getInstance().getLogin());
        // After the refusal no one is logged in, but the log-in field is prefilled with the saved
        // user.
        assertEquals(LOGIN, text(login, "login"));
    }

    @Test
    public void logOutFromTheParametersClearsTheSessionAndOpensTheLogIn() throws Exception {
        Activity house = logIn(LOGIN, PASSWORD);
        // Kept so the assert below can show that log-out replaces the FileManager instance.
        FileManager fileManager = FileManager.getInstance();
        house.findViewById(R.id.btn_parameters).performClick();
        // Idling the main looper lets the parameters screen, which holds the logout view, appear
        // before the click.
        ShadowLooper.idleMainLooper();
        click(house, "logout");

        assertNull(AuthenticationManager.getInstance().getLogin());
        assertNotSame(fileManager, FileManager.getInstance());
        // The listener list is private, so it is read by reflection to show the widget sync
        // manager was unregistered at log-out.
        Field listeners = ActionGroupManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(ActionGroupManager.getInstance())).contains(WidgetsScenarioSyncManager.getInstance()));
        assertTrue(house.isFinishing());
        // Log-out passes through the splash, which leads to the log-in screen with the user kept
        // and the password emptied.
        LoginActivity login = next(next(house, SplashActivity.class), LoginActivity.class);
        assertEquals(LOGIN, text(login, "login"));
        assertEquals("", text(login, "password"));
    }

    @Test
    public void aWidgetInANewProcessActsWithWhatTheLogInSaved() throws Exception {
        useHome(String.format(HOME, PASSWORD));
        logIn(LOGIN, PASSWORD);
        newProcessStarts();
        // In the new process the widget configuration read from memory still holds g3, the group
        // the log-in loaded.
        assertEquals("g3", ConnexoonWidgetManager.getInstance().getConfigFromMemory().getWidgets().get(0).getOid());

        // A group run is scheduled on the stub server, so the stop broadcast has something to
        // cancel.
        HomeServer.get().schedule("g3", 60_000);
        app().sendBroadcast(new Intent(app(), AppAmbianceWidgetProvider.class).setAction(AppAmbianceWidgetProvider.APP_WIDGET_ACTION_STOP));
        // Idling the main looper lets the provider handle the broadcast before the schedule is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(HomeServer.get().getScheduled().isEmpty());
    }
}
