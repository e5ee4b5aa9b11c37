/*
 * Lets a signed-in user change their password: onClick checks the three fields, then
 * ModifyPasswordTask posts the account, old and new password as JSON and reads back a code/data
 * pair. A blocking dialog covers the request. On success the stored user id is cleared, the new
 * password is stored and LoginActivity opens with "logOut" set, and this screen finishes.
 */
package com.velleno.eagle.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.velleno.eagle.R;
import com.velleno.eagle.util.DoubleClickAble;
import com.velleno.eagle.util.MyHttpOperate;

import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = ModifyPasswordActivity.class
			.getSimpleName();
	private ImageView mLeftBtn, mRightBtn;
	private TextView mTitle;
	SharedPreferences session;
	Context mContext;
	EditText et_old_pwd, et_new_pwd, et_re_new_pwd;
	Button btn_save;
	
	/**
	 * Set true before each request and cleared in onPostExecute, so the dialog is dismissed once
	 * per request.
	 */
	boolean progressShow = true;
	String password_old, password_new, password_re_new;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		session = PreferenceManager.getDefaultSharedPreferences(this);
		mContext= this;
		initView();
	}

	public void initView() {
		btn_save = findViewById(R.id.btn_save);
		et_old_pwd = findViewById(R.id.old_pwd);
		et_new_pwd = findViewById(R.id.new_pwd);
		et_re_new_pwd = findViewById(R.id.re_new_pwd);
		
		et_old_pwd.setTypeface(Typeface.DEFAULT);
		et_new_pwd.setTypeface(Typeface.DEFAULT);
		et_re_new_pwd.setTypeface(Typeface.DEFAULT);
		
		et_old_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et_re_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		btn_save.setOnClickListener(this);
		
		mLeftBtn = findViewById(R.id.iv_left_back);
		mRightBtn = findViewById(R.id.iv_right_back);
		mTitle = findViewById(R.id.tv_top_title);
		// The title bar's right button is not used here; the left one just closes the screen.
		mRightBtn.setVisibility(View.GONE);
		mTitle.setText(getString(R.string.modify_pwd));
		mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onClick(View view) {
		// Rapid repeated taps are ignored so one press cannot start two requests.
		if (DoubleClickAble.isFastDoubleClick()){return;}
		switch (view.getId()) {
		case R.id.btn_save:
			password_old = et_old_pwd.getText().toString();
			password_new = et_new_pwd.getText().toString();
			password_re_new = et_re_new_pwd.getText().toString();
			// Empty checks use trimmed text but length limits use the raw text: the new password
			// must be 6 to 20 characters and the old one at most 20. The first failing check shows
			// its toast and nothing is sent.
			if ("".equals(password_old.trim())){
				Toast.makeShort(mContext, getString(R.string.input_old_pwd));
			}else if ("".equals(password_new.trim())){
				Toast.makeShort(mContext, getString(R.string.input_new_pwd));
			}else if (password_old.length() > 20) {
				Toast.makeShort(mContext, getString(R.string.old_pwd_too_long));
			}else if (password_new.length() > 20) {
				Toast.makeShort(mContext, getString(R.string.new_pwd_too_long));
			} else if (password_new.length() < 6) {
				Toast.makeShort(mContext, R.string.new_pwd_too_short);
			} else if ("".equals(password_re_new.trim())){
				Toast.makeShort(mContext, getString(R.string.input_re_new_pwd));
			}else if (!password_re_new.equals(password_new)) {
				Toast.makeShort(mContext, getString(R.string.pwd_inconsistence));
			}else {
				// The dialog is built once, cannot be cancelled, and stays up until onPostExecute.
				progressShow = true;
				if (progressDialog == null) {
					progressDialog = new Dialog(this, R.style.CommonDialogStyle);
					progressDialog.setContentView(R.layout.dialog_layout);
					progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
					progressDialog.setCancelable(false);
				}
				progressDialog.show();
				// The account comes from preferences; a missing key yields an empty string that is
				// still sent.
				String account = session.getString("account", "");
				new ModifyPasswordTask(account, password_old, password_new, password_re_new).execute();
			}
			break;
		default:
			break;
		}
	}
	
	private Dialog progressDialog;
	
	/**
	 * Raw AsyncTask: doInBackground returns the server reply as an Object, which onPostExecute
	 * reads back on the UI thread.
	 */
	class ModifyPasswordTask extends AsyncTask{
		String account,oldPwd,newPwd,rePwd;
		public ModifyPasswordTask(String account, String oldPwd, String newPwd,String rePwd) {
			this.account = account;
			this.oldPwd = oldPwd;
			this.newPwd = newPwd;
			this.rePwd = rePwd;
		}
		@Override
		protected Object doInBackground(Object... params) {
			StringBuffer url = new StringBuffer();
			// The app key from ErpConstants is appended as the last path segment.
			url.append("https://api.vendor.example:8080/p6s/api/mgr/terminal/modifyPwd").append("/").append(ErpConstants.WELTEREN_APPKEY);
			JSONObject json = new JSONObject();
			try {
				// A failure while building the JSON is only logged, and the partly built object is
				// still posted.
				json.accumulate("account", account);
				json.accumulate("pwd", oldPwd);
				json.accumulate("npwd", rePwd);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			// Returns whatever requestPost gives back: null, MyHttpOperate.HTTP_ERROR or the
			// response body.
			return MyHttpOperate.requestPost(url.toString(), json.toString());
		}

		@Override
		protected void onPostExecute(Object object) {
			// Runs before any result check, so the dialog closes on every outcome.
			if (progressShow) {
				progressShow = false;
				progressDialog.dismiss();
			}
			if (object==null){
				Toast.makeShort(mContext, getString(R.string.server_data_exception));
			}else {
				try {
					// The transport error marker is told apart from a body before any JSON
					// parsing.
					if (MyHttpOperate.HTTP_ERROR.equals(object)){
						Toast.makeShort(mContext, getString(R.string.param_error));
					} else {
						JSONObject json = new JSONObject(object.toString());
						String data = json.getString("data");
						String code = json.getString("code");
						// code 1 with data 1 is a parameter error, code 1 with data 2 a wrong old
						// password, code 0 with data 1 success; any other pair shows nothing and
						// leaves the screen open.
						if ("1".equals(code) && "1".equals(data)) {
							Toast.makeShort(mContext, getString(R.string.param_error));
						}else if ("1".equals(code) && "2".equals(data)) {
							Toast.makeShort(mContext, getString(R.string.old_pwd_error));
						}else if ("0".equals(code) && "1".equals(data)) {
							Toast.makeShort(mContext, getString(R.string.modify_pwd_success));
							// The user id is removed and the new password stored before
							// LoginActivity opens, so the next sign-in uses the new credentials.
							session.edit().remove("USER_ID").commit();
							session.edit().putString("password", rePwd).commit();
							Intent intent = new Intent(ModifyPasswordActivity.this,LoginActivity.class);
							intent.putExtra("logOut", true);
							startActivity(intent);
							finish();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
					Toast.makeShort(mContext, getString(R.string.server_data_exception));
				}
			}
		}
	}
}
