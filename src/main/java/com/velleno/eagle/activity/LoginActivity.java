/*
 * Login screen. It checks the two fields, then posts account and password as JSON on a background
 * AsyncTask while a modal dialog shows. A success reply saves the credentials and isLogin in the
 * default SharedPreferences, broadcasts LOGIN_SUCCESS and replaces this screen with MainActivity.
 * Opening it with the logOut extra clears isLogin first.
 */
package com.velleno.eagle.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.velleno.eagle.MyApplication;
import com.velleno.eagle.R;
import com.velleno.eagle.util.DoubleClickAble;
import com.velleno.eagle.util.MyHttpOperate;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private SharedPreferences session;
    private EditText et_account, et_pwd;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        // Only isLogin is cleared here, so the account saved by the last login still prefills the
        // account field below.
        if (getIntent().getBooleanExtra("logOut", false)) {
            session.edit().putBoolean("isLogin", false).commit();
        }
        et_account = findViewById(R.id.et_account);
        et_pwd = findViewById(R.id.et_pwd);
        et_account.setText(session.getString("account", ""));
        findViewById(R.id.btn_login).setOnClickListener(this);

        // The header's right button is hidden, and its left button just closes this screen.
        findViewById(R.id.iv_right_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_top_title)).setText(getString(R.string.login));
        ImageView leftBtn = findViewById(R.id.iv_left_back);
        leftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // DoubleClickAble keeps one static timestamp, so any tap within 500 ms of the previous
        // call to it is ignored.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        String account = et_account.getText().toString().trim();
        // The password is tested trimmed but sent as typed. A password of only spaces is rejected,
        // while " abc " is sent with its spaces.
        String password = et_pwd.getText().toString();
        if ("".equals(account)) {
            Toast.makeShort(this, R.string.input_account);
        } else if ("".equals(password.trim())) {
            Toast.makeShort(this, R.string.input_pwd);
        } else {
            // The dialog is built once and reused on later attempts. It cannot be cancelled, so it
            // stays up until onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new Dialog(this, R.style.CommonDialogStyle);
                progressDialog.setContentView(R.layout.dialog_layout);
                progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
            // A new task is made for each attempt because an AsyncTask instance can run only once.
            new LoginTask(account, password).execute();
        }
    }

    /**
     * Inner class, so onPostExecute can reach the activity's fields and session. It runs on the
     * main thread after doInBackground returns.
     */
    class LoginTask extends AsyncTask<Void, Void, String> {
        private final String account, password;

        LoginTask(String account, String password) {
            this.account = account;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            try {
                json.put("account", account);
                json.put("pwd", password);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            // requestPost returns the body, HTTP_ERROR for a status of 400 or above, or null when
            // an exception occurs. The path ends with the app key.
            return MyHttpOperate.requestPost("https://api.vendor.example:8080/p6s/api/mgr/terminal/login/"
                    + ErpConstants.WELTEREN_APPKEY, json.toString());
        }

        @Override
        protected void onPostExecute(String answer) {
            // This is never null here, because onClick creates the dialog before it starts the
            // task.
            progressDialog.dismiss();
            if (answer == null) {
                Toast.makeShort(LoginActivity.this, R.string.server_data_exception);
            } else if (MyHttpOperate.HTTP_ERROR.equals(answer)) {
                Toast.makeShort(LoginActivity.this, R.string.param_error);
            } else {
                try {
                    JSONObject json = new JSONObject(answer);
                    String code = json.getString("code");
                    // Login succeeds only when code is "0" and data is "1". getString throws for a
                    // missing key, and that case lands in the catch below.
                    if ("0".equals(code) && "1".equals(json.getString("data"))) {
                        // The account stored here is what AccountManagerFragment shows and what
                        // prefills this screen next time.
                        session.edit().putString("account", account).putString("password", password)
                                .putBoolean("isLogin", true).commit();
                        MyApplication.app.sendBroadcast(new Intent("LOGIN_SUCCESS"));
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Finishing removes the login screen, so Back from MainActivity does not
                        // return to it.
                        finish();
                    } else if ("1".equals(code)) {
                        Toast.makeShort(LoginActivity.this, R.string.login_failed);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                    Toast.makeShort(LoginActivity.this, R.string.server_data_exception);
                }
            }
        }
    }
}
