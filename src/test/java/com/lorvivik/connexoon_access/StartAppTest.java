/*
 * Walks the first start a new user meets, from splash through the commercial screen and the log-in
 * to the dashboard, and checks the dashboard's four slots. It also checks that a wrong password
 * stays on the log-in screen. Printing of screens and slots is switched on by the start.print
 * system property and otherwise does nothing.
 */
package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lorvivik.connexoon_access.activities.CommercialActivity;
import com.lorvivik.connexoon_access.activities.HouseActivity;
import com.lorvivik.connexoon_access.activities.LoginActivity;
import com.lorvivik.connexoon_access.activities.SplashActivity;

import org.junit.Test;

/**
 * The start as a new user meets it. With -Dstart.print=true (the README's start command) it prints
 * each screen it reaches and the dashboard's slots.
 */
public class StartAppTest extends AppTest {

    private static void print(String line) {
        // Boolean.getBoolean reads a system property, so nothing prints unless the JVM is started
        // with -Dstart.print=true.
        if (Boolean.getBoolean("start.print")) System.out.println(line);
    }

    private static void screen(Activity activity) {
        print("screen: " + activity.getClass().getSimpleName());
    }

    @Test
    public void firstStartGoesThroughLogInToTheDashboard() {
        SplashActivity splash = start(SplashActivity.class);
        screen(splash);
        CommercialActivity commercial = next(splash, CommercialActivity.class);
        screen(commercial);
        click(commercial, "commercial_login");
        LoginActivity login = next(commercial, LoginActivity.class);
        screen(login);

        // logIn returns the activity the log-in ends on, so the instanceof check below proves the
        // dashboard was reached.
        Activity house = logIn(LOGIN, PASSWORD);
        screen(house);
        assertTrue(house instanceof HouseActivity);
        // Slots are numbered 1 to 4 in view tags. Each must be visible and named; an activated
        // slot counts as filled, otherwise it prints "(empty)".
        for (int slot = 1; slot <= 4; slot++) {
            View slotView = view(house, "slot_" + slot);
            assertEquals(View.VISIBLE, slotView.getVisibility());
            String name = text(house, "slot_name_" + slot);
            assertTrue(name.length() > 0);
            print("slot " + slot + ": " + name + (slotView.isActivated() ? "" : " (empty)"));
        }
    }

    @Test
    public void wrongPasswordStaysOnTheLogInWithItsError() {
        Activity screen = logIn(LOGIN, "wrong");
        assertTrue(screen instanceof LoginActivity);
        // A refused log-in returns the log-in activity, with the server's error code in the error
        // text.
        assertTrue(text(screen, "login_error").contains("BAD_CREDENTIALS"));
    }
}
