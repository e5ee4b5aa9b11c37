/*
 * Hosts the app's main screen: a left sliding menu and a content frame where one fragment per menu
 * position is shown at a time. setUpView builds the menu, reads the stored country code, registers
 * a broadcast receiver and starts the push services on a worker thread. setUpListeners then runs a
 * one-time chain of push-permission dialogs; showDialog, onActivityResult and showConfirmDialog
 * pass it along by counting receiverNum down. switchItem swaps fragments by tag, and
 * mLastPosition, which it sets, drives both screen orientation and back-key handling.
 */
package com.velleno.eagle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velleno.eagle.MyApplication;
import com.velleno.eagle.R;
import com.velleno.eagle.fragment.AccountManagerFragment;
import com.velleno.eagle.fragment.DemonstratFragment;
import com.velleno.eagle.fragment.DeviceFragment;
import com.velleno.eagle.fragment.FileManagerFragment;
import com.velleno.eagle.fragment.LiveViewFragment;
import com.velleno.eagle.fragment.MenuFragment;
import com.velleno.eagle.fragment.PlayBackFragment;
import com.velleno.eagle.fragment.SettingFragment;
import com.velleno.eagle.util.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private static final String MENU_TAG = "MENU";
    private SlidingMenu mSlidingMenu;
    private Fragment mLastFragment;
    /**
     * Index is the menu position: switchItem uses TAGS[position] both to find an existing fragment
     * and to tag a new one, and index 1 tags the DeviceFragment added at start.
     */
    public static final String[] TAGS = new String[]{"ACCOUNT",
            "DEVICE", "REALTIME", "REMOTE", "ALARM", "FILE", "Demonstrat", "SET"};
    /**
     * Starts at 1 to match the DeviceFragment shown first; the menu-close listener and onKeyDown
     * both branch on it.
     */
    public int mLastPosition = 1;
    private MenuFragment menuFragment;

    private Dialog exitDialog;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The whole array goes in one request from verifyStoragePermissions.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WAKE_LOCK",
            "android.permission.VIBRATE",
            "android.permission.RECORD_AUDIO",
            "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
            "android.permission.CAMERA",
            "android.permission.FLASHLIGHT",
            "android.permission.VIBRATE",
            "android.permission.RECORD_AUDIO",
            "android.permission.WRITE_SETTINGS",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
    };
    /**
     * Set by regFilter so that onDestroy unregisters the receiver only once, and only if it was
     * registered.
     */
    private boolean isRegFilter = false;
    public boolean allowMobNet = false;
    /**
     * Set from the SET_IMAGE_BY_DEVICE_TRUE broadcast; while true, Back sends the close broadcast
     * instead of navigating.
     */
    private boolean isShowImageByDevice = false;

    /**
     * Action this screen broadcasts to close the by-device image view; the next field is the
     * action it listens for.
     */
    private String SET_IMAGE_BY_DEVICE_CLOSE = "MainActivity_SET_IMAGE_BY_DEVICE_CLOSE";
    private String SET_IMAGE_BY_DEVICE_TRUE = "FileManagerByDeviceFragment_SET_IMAGE_BY_DEVICE_TRUE";

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    /**
     * Counts available intents in setUpListeners, then serves as the index of the entry being
     * handled, counting down to 0 as each dialog pair ends.
     */
    private int receiverNum = 0;

    @Override
    public void setUpView() {
        initSlidingMenu();
        // setUpListeners reads session and countryCode, so it relies on this method having run
        // first.
        session = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "country" key counts as 1, which turns on both the permission chain and the
        // push services.
        countryCode = session.getInt("country", 1);
        regFilter();
        // Starts the push and daemon services off the UI thread; MyThread skips this unless
        // countryCode is 1.
        new MyThread().start();
    }

    private int countryCode;
    private List<IntentUtils> intentUtilLists;


    @Override
    public void setUpListeners() {
        // Runs only for country 1 and only until "isSetAllPermission" is stored true, so the chain
        // stops appearing once every entry is confirmed.
        if (countryCode == 1) {
            boolean m_isSetAllPermission = session.getBoolean("isSetAllPermission", false);
            if (!m_isSetAllPermission) {
                intentUtilLists = new ArrayList<IntentUtils>();
                // Keeps only the entries whose isIntentAvailable() returns true, so indexes
                // 0..receiverNum-1 match intentUtilLists.
                for (IntentUtils intentUtil : IntentUtils.IntentLists) {
                    if (intentUtil.isIntentAvailable()) {
                        receiverNum++;
                        intentUtilLists.add(intentUtil);
                    }
                }
                boolean isSetAllPermission = true;
                // Reads "isSetPermission0" up to "isSetPermission(n-1)"; one unconfirmed key is
                // enough to restart the whole chain.
                for (int i = 0; i < receiverNum; i++) {
                    boolean isSetPermission = session.getBoolean("isSetPermission" + i, false);
                    if (!isSetPermission) {
                        isSetAllPermission = false;
                        break;
                    }
                }
                // Starts from the last entry: with 3 entries receiverNum becomes 2 and
                // intentUtilLists.get(2) is shown first.
                if (receiverNum > 0 && !isSetAllPermission) {
                    receiverNum--;
                    showDialog(intentUtilLists.get(receiverNum));
                } else {
                    // Reached also when no entry is available, so a device with none never sees
                    // these dialogs.
                    session.edit().putBoolean("isSetAllPermission", true).commit();
                }
            }
        }
    }

    /**
     * Asks for every permission in PERMISSIONS_STORAGE when ACCESS_FINE_LOCATION is not granted,
     * under request code REQUEST_EXTERNAL_STORAGE.
     */
    public void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Builds the left-edge menu, which opens only from a touch at the screen margin, then loads
     * MenuFragment and the device page in one transaction.
     */
    private void initSlidingMenu() {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setBehindScrollScale(1.0f);
        mSlidingMenu.setBehindOffsetRes(R.dimen.menu_width);
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setFadeDegree(0.35f);
        // SLIDING_WINDOW attaches the menu to the whole window, so the menu layout set below
        // slides in beside all of the activity's content.
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        mSlidingMenu.setMenu(R.layout.frame_left_menu);

        mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // Portrait is forced whenever the menu is open.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                // Positions 2 and 3 (live view and playback) allow rotation once the menu closes;
                // every other page stays portrait.
                if (mLastPosition == 2 || mLastPosition == 3) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });

        // mLastFragment must point at the fragment now in the content frame, because switchItem
        // hides it on the first switch.
        mLastFragment = new DeviceFragment();
        menuFragment = new MenuFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_left_menu, menuFragment, MENU_TAG);
        fragmentTransaction.replace(R.id.content_frame_layout, mLastFragment, TAGS[1]);
        fragmentTransaction.commit();
    }

    public SlidingMenu getmSlidingMenu() {
        return mSlidingMenu;
    }

    /**
     * Hides the current fragment and shows or adds the target instead of replacing it, so each
     * page keeps its fragment and state between visits; the menu is closed on each path through
     * here.
     */
    public void switchItem(int position) {
        mLastPosition = position;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A fragment added earlier is found by its TAGS tag and reused, not recreated.
        Fragment toFragment = fm.findFragmentByTag(TAGS[position]);

        if (toFragment == null) {
            switch (position) {
                case 0:
                    toFragment = new AccountManagerFragment();
                    break;
                case 1:
                    toFragment = new DeviceFragment();
                    break;
                case 2:
                    toFragment = new LiveViewFragment();
                    break;
                case 3:
                    toFragment = new PlayBackFragment();
                    break;
                case 4:
                    toFragment = new FileManagerFragment();
                    break;
                case 5:
                    toFragment = new DemonstratFragment();
                    break;
                case 6:
                    toFragment = new SettingFragment();
                    break;
            }
            // Position 0 (account) is gated on the stored "isLogin" flag; without it LoginActivity
            // opens and the method returns before mLastFragment changes.
            if (!toFragment.isAdded()) {
                if (position == 0) {
                    boolean isLogin = session.getBoolean("isLogin", false);
                    if (!isLogin) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        intent.putExtra("logIn", true);
                        intent.putExtra("logOut", true);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        mSlidingMenu.showContent();
                        return;
                    } else {
                        // The new fragment is added under TAGS[position], so the next call for
                        // this position finds it by tag.
                        ft.hide(mLastFragment).add(R.id.content_frame_layout, toFragment, TAGS[position]).commit();
                    }
                } else {
                    ft.hide(mLastFragment).add(R.id.content_frame_layout, toFragment, TAGS[position]).commit();
                }
            }
        } else {
            // Found fragments are only shown when they are already added; otherwise no transaction
            // is committed.
            if (toFragment.isAdded()) {
                ft.hide(mLastFragment).show(toFragment).commit();
            }
        }
        // Remembered so the next switch knows which fragment to hide.
        mLastFragment = toFragment;
        mSlidingMenu.showContent();
    }

    /**
     * mSlidingMenu is null until initSlidingMenu runs, hence the check.
     */
    public void toggleStatus() {
        if (mSlidingMenu != null) {
            mSlidingMenu.toggle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.toggle();
            } else {
                if (isShowImageByDevice) {
                    setImageClose();
                } else {
                    if (mLastPosition == 1) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setIcon(android.R.drawable.ic_lock_power_off)
                                .setMessage(getResources().getString(R.string.confirm_exit))
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The exit dialog is built once and reused; being
                                                // non-cancelable, Back cannot dismiss it during the
                                                // delay.
                                                if (exitDialog == null) {
                                                    exitDialog = new Dialog(MainActivity.this, R.style.CommonDialogStyle);
                                                    exitDialog.setContentView(R.layout.dialog_layout);
                                                    exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                                                    exitDialog.setCancelable(false);
                                                }
                                                exitDialog.show();
                                                // After 500 ms the activity finishes and the process
                                                // is killed, so no service or thread of this process
                                                // runs on after exit.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (exitDialog != null) {
                                                            exitDialog.dismiss();
                                                            finish();
                                                            int pid = android.os.Process.myPid();
                                                            android.os.Process.killProcess(pid);
                                                            System.exit(0);
                                                        }
                                                    }
                                                }, 500);
                                            }
                                        })
                                .setNegativeButton(R.string.btnCancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    } else {
                        // On any other page Back returns to the device item through the menu
                        // fragment, not out of the app.
                        if (menuFragment != null) {
                            menuFragment.jump2DeviceFragmentItem();
                        }
                    }
                }
            }
        } else {
            // Only non-Back keys reach the default handling.
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    public SharedPreferences session;

    /**
     * super is not called, so neither fragment nor view state goes into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * LOGIN_SUCCESS finishes this activity; SET_IMAGE_BY_DEVICE_TRUE copies the "isImageTrue"
     * extra (false when absent) into isShowImageByDevice for onKeyDown.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("LOGIN_SUCCESS")) {
                finish();
            } else if (action.equals(SET_IMAGE_BY_DEVICE_TRUE)) {
                isShowImageByDevice = intent.getBooleanExtra("isImageTrue", false);
            }
        }
    };

    private boolean loadPushService;

    /**
     * The loadPushService flag limits the service start to once per activity instance.
     */
    class MyThread extends Thread {
        @Override
        public void run() {
            // Both services are started by explicit action and limited to this app's own package
            // via setPackage.
            if (!loadPushService && countryCode == 1) {
                Intent pushIntent = new Intent();
                pushIntent.setAction("com.dps.ppcs.api.DPS_Service.START_SERVICE");
                pushIntent.setPackage(getPackageName());
                startService(pushIntent);

                Intent daemonIntent = new Intent();
                daemonIntent.setAction("com.dps.ppcs.api.Deamon_Service.START_SERVICE");
                daemonIntent.setPackage(getPackageName());
                startService(daemonIntent);

                loadPushService = true;
            }
        }
    }

    /**
     * Registered from setUpView and removed in onDestroy.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_SUCCESS");
        filter.addAction(SET_IMAGE_BY_DEVICE_TRUE);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiver);
        }
    }

    /**
     * Sent through the application context, and the flag is cleared right away without waiting for
     * any reply.
     */
    private void setImageClose() {
        Intent mIntent = new Intent();
        mIntent.setAction(SET_IMAGE_BY_DEVICE_CLOSE);
        MyApplication.app.sendBroadcast(mIntent);
        isShowImageByDevice = false;
    }


    /**
     * Title count is the number of entries already handled: with 3 entries, index 2 shows no
     * number, index 1 shows 1 and index 0 shows 2. The dialog cannot be cancelled, so the only way
     * on is its settings button.
     */
    public void showDialog(final IntentUtils intentUtil) {
        String title;
        if ((intentUtilLists.size() - receiverNum - 1) == 0) {
            title = "(" + getString(R.string.push_important) + ")";
        } else {
            title = "(" + getString(R.string.push_important) + " " + (intentUtilLists.size() - receiverNum - 1) + ")";
        }
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name) + title).setIcon(android.R.drawable.ic_lock_power_off)
                .setCancelable(false).setMessage(getResources().getString(R.string.set_push_permission))
                .setPositiveButton(R.string.push_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Hands the activity to the entry so it can open its settings screen; the
                        // chain continues from onActivityResult.
                        intentUtil.setPermission(MainActivity.this);
                        return;
                    }
                })
                .show();
    }


    /**
     * Records the user's answer for the current index under "isSetPermission" + receiverNum, then
     * moves to the next lower index; at index 0 the chain stops without storing
     * "isSetAllPermission", so the next launch re-checks the keys.
     */
    public void showConfirmDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setIcon(android.R.drawable.ic_lock_power_off)
                .setCancelable(false).setMessage(getResources().getString(R.string.confirm_push_permission))
                .setPositiveButton(R.string.push_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A confirmed index stays true, and the all-set flag is written only on a
                        // later launch once all keys read true.
                        session.edit().putBoolean("isSetPermission" + receiverNum, true).commit();
                        if (receiverNum > 0) {
                            receiverNum--;
                            showDialog(intentUtilLists.get(receiverNum));
                        }
                        return;
                    }
                }).setNegativeButton(R.string.push_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Storing false makes setUpListeners restart the chain on the next launch.
                session.edit().putBoolean("isSetPermission" + receiverNum, false).commit();
                if (receiverNum > 0) {
                    receiverNum--;
                    showDialog(intentUtilLists.get(receiverNum));
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 0x1111 continue the permission chain.
        if (requestCode == 0x1111) {
            showConfirmDialog();
        }
    }
}
