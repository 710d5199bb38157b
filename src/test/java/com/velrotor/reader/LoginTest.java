package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.view.AdapterImageViewContainer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The login screen, and a catalog that isn't free. */
@Config(qualifiers = "w900dp-h560dp")
public class LoginTest extends DeviceSetup {


    private static LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void login(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    private static String message(LoginActivity login) throws Exception {
        return ((TextView) dialog(login, "com.velrotor.reader.LOGIN_MESSAGE").findViewById(android.R.id.message)).getText().toString();
    }

    @Before
    public void seen() {
        skipNotice();
    }

    @Test
    public void catalogThatIsNotFreeAsksForALoginThenDownloadsAndOpens() throws Exception {
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        AdapterImageViewContainer gallery = kiosk.findViewById(R.id.image_gallery);
        AndroidHost.waitFor("the kiosk", () -> gallery.getChildCount() >= 2);
        gallery.performItemClick(gallery.getChildAt(1), 1, 1);
        LoginActivity login = open(nextActivity(LoginActivity.class));
        assertEquals("Please log in to read this catalog.", message(login));

        login(login, "reader@example.com", "wrong");
        login = open(nextActivity(LoginActivity.class));
        assertEquals("Please log in to read this catalog.", message(login));

        login(login, "reader@example.com", "secret");
        nextActivity(SpreadActivity.class);
        waitForFull((Provisional) gallery.getItemAtPosition(1));
        LoginActivity done = login;
        AndroidHost.waitFor("the form enabled, the spinner hidden", () -> done.findViewById(R.id.login_button).isEnabled()
                && done.findViewById(R.id.login_progress).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void messageDialogOnlyForAMessageAndNoNetworkDialogOffline() throws Exception {
        assertEquals("Hello", message(open(new Intent().putExtra("login_message_key", "Hello"))));
        LoginActivity quiet = open(new Intent().putExtra("login_message_key", ""));
        AndroidHost.pump();
        assertNull(quiet.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.LOGIN_MESSAGE"));
        assertNull(quiet.getSupportFragmentManager().findFragmentByTag("NO_NETWORK_DIALOG"));

        AndroidHost.setNetwork(-1);
        dialog(open(null), "NO_NETWORK_DIALOG");
    }

    @Test
    public void menuDisablesLoginAndOpensTheKiosk() throws Exception {
        LoginActivity login = open(null);
        RoboMenu menu = new RoboMenu(login);
        login.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_login).isEnabled());
        assertTrue(login.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_kiosk)));
        assertTrue(nextActivity(KioskActivity.class).hasExtra("com.velrotor.reader.customer"));
        assertTrue(login.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home)));
        nextActivity(KioskActivity.class);
    }

    @Test
    public void storedLoginEmailAndPurchases() {
        assertFalse(LoginActivity.loginInformationTyped(app));
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_email", "").putString("user_subscription_number", "100200").commit();
        assertTrue(LoginActivity.loginInformationTyped(app));
        LoginActivity.clear(app);
        assertFalse(LoginActivity.loginInformationTyped(app));

        LoginActivity login = open(null);
        login.updateEmail("new@example.com");
        assertEquals("new@example.com", ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        assertFalse(login.requestPurchase());
        assertFalse(login.requestPurchase(1, 0, null));
    }
}
