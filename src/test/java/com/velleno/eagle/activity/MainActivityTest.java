/*
 * Robolectric tests of MainActivity, which holds a sliding menu and swaps content fragments that
 * the tests look up by tag. They cover the page shown at launch and switching pages from the menu,
 * including the login check on the first entry. They also cover the orientation tied to the menu
 * and the page, back-key handling up to the exit dialog, the push-setting prompts and their saved
 * answers, the LOGIN_SUCCESS broadcast, and the services started at launch. Fragment commits,
 * dialogs and broadcasts are handled on the main looper, so the helpers idle it after acting and
 * before anything is checked.
 */
package com.velleno.eagle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.velleno.eagle.R;
import com.velleno.eagle.fragment.AccountManagerFragment;
import com.velleno.eagle.fragment.DeviceFragment;
import com.velleno.eagle.fragment.LiveViewFragment;
import com.velleno.eagle.fragment.MenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, from which the activity reads isLogin and the push-setting answers.
     */
    private final SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Idling after setup runs the work posted during start-up, such as fragment commits and any
     * prompt dialog.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no fragment with that tag has been added yet, as for ACCOUNT before a
     * login.
     */
    private static Fragment page(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Opens the menu first, as a user would, then clicks the entry, passing its position as the id
     * too.
     */
    private static void tapMenu(MainActivity activity, int position) {
        activity.toggleStatus();
        ListView menu = ((MenuFragment) page(activity, "MENU")).getListView();
        menu.performItemClick(null, position, position);
        idle();
    }

    /**
     * Returns whether the activity consumed the key. Idling afterwards lets any dialog or fragment
     * change appear.
     */
    private static boolean back(MainActivity activity) {
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    @Test
    public void launchShowsTheDevicesPageWithTheMenuClosed() {
        MainActivity activity = launch();
        Fragment devices = page(activity, "DEVICE");
        assertTrue(devices instanceof DeviceFragment);
        assertEquals(R.id.content_frame_layout, devices.getId());
        assertEquals(R.id.fl_left_menu, page(activity, "MENU").getId());
        // The menu list holds seven entries.
        assertEquals(7, ((MenuFragment) page(activity, "MENU")).getListAdapter().getCount());
        assertFalse(activity.getmSlidingMenu().isMenuShowing());
    }

    @Test
    public void menuEntriesSwitchPagesKeepThemAndAskForALoginFirst() {
        MainActivity activity = launch();
        tapMenu(activity, 2);
        Fragment live = page(activity, "REALTIME");
        assertTrue(live instanceof LiveViewFragment);
        assertFalse(live.isHidden());
        assertTrue(page(activity, "DEVICE").isHidden());
        assertFalse(activity.getmSlidingMenu().isMenuShowing());
        // Pages are hidden and shown rather than replaced, so going to item 1 and back to item 2
        // finds the very same LiveViewFragment.
        tapMenu(activity, 1);
        tapMenu(activity, 2);
        assertSame(live, page(activity, "REALTIME"));
        assertFalse(live.isHidden());

        // Without isLogin, item 0 starts LoginActivity with both logIn and logOut set. It adds no
        // ACCOUNT page and still closes the menu.
        tapMenu(activity, 0);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("logIn", false) && login.getBooleanExtra("logOut", false));
        assertNull(page(activity, "ACCOUNT"));
        assertFalse(activity.getmSlidingMenu().isMenuShowing());

        // Once isLogin is true, the same entry shows AccountManagerFragment and starts no
        // activity.
        session.edit().putBoolean("isLogin", true).commit();
        tapMenu(activity, 0);
        assertTrue(page(activity, "ACCOUNT") instanceof AccountManagerFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theMenuHoldsPortraitAndClosingOnLiveViewOrPlaybackFreesTheOrientation() {
        MainActivity activity = launch();
        // An open menu forces portrait. Choosing item 2 or 3 frees the orientation while item 1
        // keeps portrait, and the menu is reopened before each switch so every check starts from
        // the portrait state.
        activity.toggleStatus();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.switchItem(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        activity.toggleStatus();
        activity.switchItem(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.toggleStatus();
        activity.switchItem(3);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void backClosesTheMenuReturnsToDevicesAndAsksBeforeExit() throws Exception {
        MainActivity activity = launch();
        // Back first closes an open menu and reports the key as handled.
        activity.toggleStatus();
        assertTrue(back(activity));
        assertFalse(activity.getmSlidingMenu().isMenuShowing());

        // From item 3, back returns to the devices page at position 1 and hides REMOTE instead of
        // leaving.
        activity.switchItem(3);
        back(activity);
        assertEquals(1, activity.mLastPosition);
        assertFalse(page(activity, "DEVICE").isHidden());
        assertTrue(page(activity, "REMOTE").isHidden());

        // On the devices page back asks confirm_exit, and the negative button only dismisses the
        // question.
        back(activity);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_exit), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());

        // The positive button replaces the question with a dialog that is not an AlertDialog and
        // stays showing.
        back(activity);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Field exitDialog = MainActivity.class.getDeclaredField("exitDialog");
        exitDialog.setAccessible(true);
        exitDialog.set(activity, null); // the delayed exit ends the process: stop here
    }

    @Test
    public void backAfterAnImageWasOpenedFromADeviceClosesTheImage() {
        MainActivity activity = launch();
        // While this broadcast's flag is set, the next back only sends the close-image broadcast
        // and shows no exit question. The flag does not outlast that back press, since the second
        // back asks to exit.
        app.sendBroadcast(new Intent("FileManagerByDeviceFragment_SET_IMAGE_BY_DEVICE_TRUE").putExtra("isImageTrue", true));
        idle();
        back(activity);
        // The last broadcast sent, which is the activity's reply to the back key.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("MainActivity_SET_IMAGE_BY_DEVICE_CLOSE", sent.getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        back(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void pushPromptsOpenEachSettingsScreenAndKeepTheAnswers() {
        // Registering these two settings activities in the package manager gives the prompts
        // screens to open.
        ComponentName first = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        ComponentName third = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(first);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(third);
        MainActivity activity = launch();

        // The first prompt, titled without a number, opens the screen held in third, and its yes
        // is kept as isSetPermission1. The next prompt opens the screen held in first, and a no is
        // kept as false under isSetPermission0.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eagle(important)", shadowOf(prompt).getTitle().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        click(answerSettingsScreen(activity, third), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.getBoolean("isSetPermission1", false));

        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eagle(important 1)", shadowOf(prompt).getTitle().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        click(answerSettingsScreen(activity, first), DialogInterface.BUTTON_NEGATIVE);
        // Using contains together with a default of true tells a stored false apart from a missing
        // key.
        assertTrue(session.contains("isSetPermission0") && !session.getBoolean("isSetPermission0", true));
        // After these two answers isSetAllPermission is still not true.
        assertFalse(session.getBoolean("isSetAllPermission", false));
    }

    /**
     * getButton only returns the button once the dialog has been shown.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Takes the settings screen that the activity started for a result and checks it is the
     * expected one. It then returns RESULT_OK to the activity and hands back the
     * confirm_push_permission question that follows.
     */
    private AlertDialog answerSettingsScreen(MainActivity activity, ComponentName screen) {
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(screen, opened.getComponent());
        shadowOf(activity).receiveResult(opened, android.app.Activity.RESULT_OK, null);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_push_permission), shadowOf(confirm).getMessage().toString());
        return confirm;
    }

    @Test
    public void withNoSettingsScreenThePromptsAreMarkedDoneAtOnce() {
        // With neither settings screen present, no prompt is shown and every prompt counts as done
        // at once.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(session.getBoolean("isSetAllPermission", false));
    }

    @Test
    public void theLoginBroadcastFinishesTheActivity() {
        MainActivity activity = launch();
        app.sendBroadcast(new Intent("LOGIN_SUCCESS"));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePushServicesStartOnceAtLaunch() throws Exception {
        launch();
        // The services start asynchronously, so each is polled up to 100 times at 20 ms intervals.
        // They must arrive in the order listed, each with its name plus .START_SERVICE as the
        // action, and each must resolve to a service of that name. After a further 100 ms no third
        // start may have arrived.
        for (String service : new String[]{"com.dps.ppcs.api.DPS_Service", "com.dps.ppcs.api.Deamon_Service"}) {
            Intent started = null;
            for (int i = 0; i < 100 && started == null; i++) {
                Thread.sleep(20);
                started = shadowOf(app).getNextStartedService();
            }
            assertEquals(service + ".START_SERVICE", started.getAction());
            assertEquals(service, app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        }
        Thread.sleep(100);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
