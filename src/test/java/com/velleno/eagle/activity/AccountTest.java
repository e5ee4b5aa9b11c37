/*
 * Robolectric tests that run the login screen, the account page and the password-change screen
 * against a VendorApiServer on port 8080. They check what these screens leave in the default
 * SharedPreferences, the toasts and dialogs they show, and the activities and broadcasts they
 * start. Before each test the server starts with one known account and that account's name is
 * written to the session. After each test the server stops, so the unreachable-server test can
 * stop it early. Every click goes through tap, and results of network calls are awaited by polling
 * with waitFor.
 */
package com.velleno.eagle.activity;

import static com.welteren.gcd10000.core.device.P2PTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velleno.eagle.R;
import com.velleno.eagle.util.DoubleClickAble;
import com.velleno.eagle.util.MyHttpOperate;
import com.welteren.erp.stub.VendorApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Base path of the terminal API, to which post appends an action name and a fixed suffix. Its
     * port has to match the one the server is started on.
     */
    private static final String API = "https://api.vendor.example:8080/p6s/api/mgr/terminal/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences store that the activities read and write, so a test can seed flags
     * before building an activity and check them afterwards.
     */
    private final SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(app);
    private VendorApiServer server;

    @Before
    public void setUp() throws Exception {
        // The tests treat the credential pair given here as the right one, and the server rejects
        // any other password for the account.
        server = new VendorApiServer(8080, "alice:secret1");
        server.start();
        // The screens that show or change the password read the account name from this key, and
        // the account page test expects exactly this value.
        session.edit().putString("account", "alice").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types into the fields and taps the button, as a user does after a pause. */
    private static void tap(Activity activity, int button, int[] fields, String... texts) throws Exception {
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(texts[i]);
        }
        // setLong with a null target works only because the field is static. Zeroing it makes each
        // tap look like the first after a long pause.
        Field last = DoubleClickAble.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        activity.findViewById(button).performClick();
    }

    private static void waitForToast(String text) throws InterruptedException {
        // equals is called on the expected text, so while no toast exists the latest text is null
        // and the wait keeps going.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private LoginActivity login(String account, String password) throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // tap fills them.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(activity, R.id.btn_login, new int[]{R.id.et_account, R.id.et_pwd}, account, password);
        return activity;
    }

    private static String post(String what, String json) {
        // The reply body comes back as a string, or as MyHttpOperate.HTTP_ERROR when the server
        // answers with an HTTP error.
        return MyHttpOperate.requestPost(API + what + "/velleno-eagle", json);
    }

    @Test
    public void theRightPasswordLogsInAndOpensTheMainScreen() throws Exception {
        LoginActivity activity = login("alice", "secret1");
        // The login request runs asynchronously, so the checks below wait until the screen
        // finishes.
        waitFor("the login", activity::isFinishing);
        assertTrue(session.getBoolean("isLogin", false));
        assertEquals("secret1", session.getString("password", ""));
        // MainActivityTest shows that this broadcast finishes an open MainActivity.
        assertEquals("LOGIN_SUCCESS", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldLeavesTheUserLoggedOut() throws Exception {
        LoginActivity activity = login("alice", "guess");
        waitForToast(app.getString(R.string.login_failed));
        assertFalse(session.getBoolean("isLogin", false));
        assertFalse(activity.isFinishing());

        // Clearing toasts and dialogs lets the checks below see only what the empty-field attempts
        // produce.
        ShadowToast.reset();
        ShadowDialog.reset();
        login("", "secret1");
        assertEquals(app.getString(R.string.input_account), ShadowToast.getTextOfLatestToast());
        // A password of a single space gets the same prompt as an empty one.
        activity = login("alice", " ");
        assertEquals(app.getString(R.string.input_pwd), ShadowToast.getTextOfLatestToast());
        // This click comes right away, without tap's reset, and adds no toast: the count of 2
        // holds only the two prompts above.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theAccountPageShowsTheAccountAndOpensThePasswordScreen() {
        session.edit().putBoolean("isLogin", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 0 opens the account page only while isLogin is true. Idling the main looper lets
        // the fragment transaction complete before its views are read.
        main.switchItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
        main.findViewById(R.id.btn_modify_pwd).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePasswordScreenChecksItsFieldsInOrder() throws Exception {
        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        String long21 = "abcdefghijklmnopqrstu";
        // Each row is the old password, the new one, the repeat and the expected message, ordered
        // so the row gets past every check before the one it targets. For example, 21 characters
        // is too long for either password, 5 is too short for the new one while 7 passes, and one
        // space counts as empty.
        Object[][] cases = {
                {"", "abcdefg", "abcdefg", R.string.input_old_pwd},
                {"secret1", " ", "", R.string.input_new_pwd},
                {long21, "abcdefg", "abcdefg", R.string.old_pwd_too_long},
                {"secret1", long21, long21, R.string.new_pwd_too_long},
                {"secret1", "abcde", "abcde", R.string.new_pwd_too_short},
                {"secret1", "abcdefg", " ", R.string.input_re_new_pwd},
                {"secret1", "abcdefg", "abcdefx", R.string.pwd_inconsistence},
        };
        for (Object[] check : cases) {
            changePassword(activity, (String) check[0], (String) check[1], (String) check[2]);
            assertEquals(app.getString((Integer) check[3]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowDialog.getLatestDialog());

        // A well-formed change with a wrong old password is refused with old_pwd_error after an
        // asynchronous wait, and the screen stays open.
        changePassword(activity, "guess12", "abcdefg", "abcdefg");
        waitForToast(app.getString(R.string.old_pwd_error));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aChangedPasswordIsSavedAndTheUserLogsInAgain() throws Exception {
        // USER_ID is seeded so the test can show that a successful change removes it.
        session.edit().putString("USER_ID", "7").putBoolean("isLogin", true).commit();
        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        changePassword(activity, "secret1", "better22", "better22");
        waitForToast(app.getString(R.string.modify_pwd_success));
        assertTrue(activity.isFinishing());
        assertFalse(session.contains("USER_ID"));
        assertEquals("better22", session.getString("password", ""));
        // Asking the server directly shows that the new password is stored there and not only in
        // the session: the old password now gets a different reply from the new one.
        assertEquals("{\"code\":\"1\",\"data\":\"2\"}", post("login", "{\"account\":\"alice\",\"pwd\":\"secret1\"}"));
        assertEquals("{\"code\":\"0\",\"data\":\"1\"}", post("login", "{\"account\":\"alice\",\"pwd\":\"better22\"}"));

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Building LoginActivity from the intent the screen started runs its start-up. The default
        // of true in the check means isLogin must be stored as false, not merely absent.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertFalse(session.getBoolean("isLogin", true));
    }

    @Test
    public void anUnreachableServerOrAnHttpErrorIsReported() throws Exception {
        // While the server runs, an unknown action returns HTTP_ERROR; once the server is stopped,
        // a password change shows server_data_exception instead.
        assertEquals(MyHttpOperate.HTTP_ERROR, post("unknown", "{}"));
        server.stop();
        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        changePassword(activity, "secret1", "better22", "better22");
        waitForToast(app.getString(R.string.server_data_exception));
    }

    /**
     * Fills the old, new and repeated password fields in that order, then taps save.
     */
    private static void changePassword(ModifyPasswordActivity activity, String old, String fresh, String again) throws Exception {
        tap(activity, R.id.btn_save, new int[]{R.id.old_pwd, R.id.new_pwd, R.id.re_new_pwd}, old, fresh, again);
    }
}
