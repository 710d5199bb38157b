/*
 * Hosts the login screen. It shows an optional message passed in the launching intent and warns on
 * each resume when no network is found. It also relays purchase and email callbacks to whichever
 * fragments implement the subscription dialog callback. Enabling or disabling the interface goes
 * through toggleInterfaceEnabled, which records the spinner state in showingSpinner at once and
 * posts the fragment and progress-bar updates for later. The saved state carries that flag across
 * recreation, and static helpers read or clear the stored login fields and build the intents that
 * open this screen.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment.AlertDialog2Activity;
import com.velrotor.reader.fragments.dialogs.SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;

import java.util.List;

public class LoginActivity extends AbstractServerActivity implements ToggleInterface, AlertDialog2Activity, SubscriptionPasswordDialogCallback{

    private static final String TAG = LoginActivity.class.toString();
    /**
     * Kept so onPause can dismiss the login message; stays null when the intent carried no
     * message.
     */
    private AlertDialogFragment messageDialog;
    /**
     * True while the spinner is meant to be visible, so it is the inverse of the last enabled
     * value passed to toggleInterfaceEnabled.
     */
    private boolean showingSpinner = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.login_layout);

        Intent intent = getIntent();
        String loginMessage = intent.getStringExtra("login_message_key");
        // A null or empty "login_message_key" extra shows no dialog.
        createMessageDialog(loginMessage);

        if(getResources().getBoolean(R.bool.actionbar_login)) {
            setupActionBar();
        } else {
            Compatibility.get().removeActionBar(this);
        }

        // On recreation the title-bar spinner is restored from the flag written by
        // onSaveInstanceState; a first launch skips this.
        if(savedInstanceState != null){
            setProgressBarIndeterminateVisibility(savedInstanceState.getBoolean("com.velrotor.reader.showing_spinner", false));
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A fragment that handles the result returns true, and the superclass then never sees it.
        if (!requestPurchase(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning to the screen while offline shows the dialog
        // again.
        if (!NetworksUtility.isNetworkAvailable(getApplicationContext())) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance("NO_NETWORK_DIALOG", R.string.error, R.string.no_network, R.string.ok);
            alertDialogFragment.show(getSupportFragmentManager(), "NO_NETWORK_DIALOG");
        }
    }

    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the message dialog from staying attached while the screen is not
        // in front.
        dismissMessageDialog();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.velrotor.reader.showing_spinner", showingSpinner);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.login_menu_reference;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_login);
        // The login item is present but disabled on this screen; the null check covers a menu
        // resource without it, and returning true lets the menu show.
        if(item!=null) item.setEnabled(false);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The superclass gets the first chance at the item; only items it leaves unhandled reach
        // the switch.
        if(super.onMenuItemSelected(featureId, item)) return true;
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtility.startMainActivity(LoginActivity.this, null);
                break;
            case R.id.menu_kiosk:
                Intent intent = KioskActivity.getKioskActivityIntent(this, null, false);
                // CLEAR_TOP with SINGLE_TOP brings back a kiosk screen already in the back stack
                // and closes those above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            default:
                // Unknown items return false, so the framework may pass them on.
                return false;
        }
        return true;
    }

    private void createMessageDialog(String loginMessage){
        // The same tag is checked in onNegativeClick to decide whether to dismiss this dialog.
        if(loginMessage != null && loginMessage.length() > 0){
            messageDialog = AlertDialogFragment.newInstance("com.velrotor.reader.LOGIN_MESSAGE", R.string.login_message_title, loginMessage, R.string.ok);
            messageDialog.show(getSupportFragmentManager(), "com.velrotor.reader.LOGIN_MESSAGE");
        }
    }

    private void dismissMessageDialog(){
        // isAdded guards against dismissing a fragment that was never shown or has already been
        // removed.
        if(messageDialog!=null && messageDialog.isAdded()){
            messageDialog.dismiss();
        }
    }

    private void setupActionBar(){
        Compatibility.get().setupActionBar(this, getString(R.string.action_bar_login));
        ActivityUtility.addIndeterminateProgress(this);
        // Passing false hides the spinner and enables the interface.
        setSpinnerState(false);
    }

    @Override
    public void setSpinnerState(boolean enabled) {
        // The spinner state is the inverse of the interface state: true here disables the
        // interface and shows the spinner.
        toggleInterfaceEnabled(!enabled);
    }

    @Override
    public void updateEmail(String message) {
        List<Fragment> list = getFragments();
        // Every matching fragment receives the email, unlike the purchase calls below, which stop
        // at the first match.
        for (Fragment f : list) {
            if (f instanceof SubscriptionPasswordDialogCallback) {
                ((SubscriptionPasswordDialogCallback)f).updateEmail(message);
            }
        }
    }

    @Override
    public boolean requestPurchase() {
        List<Fragment> list = getFragments();
        for (Fragment f : list) {
            // Only the first matching fragment is asked; its answer is returned and later
            // fragments are skipped. With no match the result is false.
            if (f instanceof SubscriptionPasswordDialogCallback) {
                return ((SubscriptionPasswordDialogCallback)f).requestPurchase();
            }
        }
        return false;
    }

    @Override
    public boolean requestPurchase(int requestCode, int resultCode, Intent data) {
        List<Fragment> list = getFragments();
        for (Fragment f : list) {
            // Returning false when no fragment handles the result lets onActivityResult fall back
            // to the superclass.
            if (f instanceof SubscriptionPasswordDialogCallback) {
                return ((SubscriptionPasswordDialogCallback)f).requestPurchase(requestCode, resultCode, data);
            }
        }
        return false;
    }

    @Override
    public void onPositiveClick(String tag) {
        // Any dialog button re-enables the interface and hides the spinner.
        toggleInterfaceEnabled(true);
    }

    @Override
    public void onNegativeClick(String tag) {
        if("com.velrotor.reader.LOGIN_MESSAGE".equals(tag)) dismissMessageDialog();
        toggleInterfaceEnabled(true);
    }

    public void toggleInterfaceEnabled(final boolean enabled){
        // Set before posting so onSaveInstanceState already sees the new value while the update is
        // still queued.
        showingSpinner = !enabled;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Fragments receive the enabled value captured for this call, while the spinner
                // reads showingSpinner when it runs. For example, disable followed quickly by
                // enable passes false and then true to the fragments, but both runs hide the
                // spinner.
                List<Fragment> list = getFragments();
                for (Fragment f : list) {
                    if (f instanceof Activity2Fragment) {
                        ((Activity2Fragment) f).toggleInterfaceEnabled(enabled);
                    }
                }
                setProgressBarIndeterminateVisibility(showingSpinner);
                ProgressBar pb = (ProgressBar) findViewById(R.id.login_progress);
                if (showingSpinner) {
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void toggleResult(boolean success) {
        // Ignore
    }


    public static boolean loginInformationTyped(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String emailString = sharedPreferences.getString("user_email", null);
        String pwdString = sharedPreferences.getString("user_password", null);
        String subNumberString = sharedPreferences.getString("user_subscription_number", null);
        String alternativeString = sharedPreferences.getString("user_alternative_input", null);
        // True as soon as any one of the four stored fields is non-null and non-empty. For
        // example, only a subscription number "123" gives true, and all four null or "" give
        // false.
        if (((emailString != null) && (!"".equals(emailString))) || ((pwdString != null) && (!"".equals(pwdString))) || ((subNumberString != null) && (!"".equals(subNumberString))) || ((alternativeString != null) && (!"".equals(alternativeString)))) {
            return true;
        }
        return false;
    }

    public static void clear(Context context) {
        // Just clear subscription number
        SharedPreferences settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // In SharedPreferences, putting null removes the key, and commit writes synchronously
        // before returning.
        editor.putString("user_subscription_number", null);
        editor.commit();
    }

    public static void startLoginActivity(Activity activity, Provisional catalog) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("catalog_id_key", catalog);
        activity.startActivity(intent);
    }

    public static void startLoginActivityWithError(Activity activity, Provisional catalog, String message) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("catalog_id_key", catalog);
        intent.putExtra("error_login_key", false);
        // The message becomes the login dialog shown by createMessageDialog in onCreate.
        intent.putExtra("login_message_key", message);
        activity.startActivity(intent);
    }

    public static void startLoginActivity(Activity activity, String loginMessage) {

        final Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("login_message_key", loginMessage);
        activity.startActivity(intent);
    }

    public static void startLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, Intent intent) {
        // The caller's extras and flags are kept; only the target class is replaced.
        intent.setClass(activity, LoginActivity.class);
        activity.startActivity(intent);
    }
}
