/*
 * Signs a user in. The form is prefilled from the "SAVE_LOGIN_TAG" preferences when their stored
 * remember flag is true, and the login button posts account and password with xUtils HttpUtils. On
 * a reply with status 1, the remembered credentials are saved or removed according to the
 * checkbox, and the pair is also written to "SHARE_LOGIN_TAG". The startflag extra then picks the
 * screen to open before this one finishes. The options menu offers the same screens, plus an item
 * that ends the process.
 */
package zentebex.maijiaban.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import zentebex.maijiaban.AccountManagerActivity;
import zentebex.maijiaban.ChangepassActivity;
import zentebex.maijiaban.FindpasswordActivity;
import zentebex.maijiaban.MoneyActivity;
import zentebex.maijiaban.MyDingdanActivity;
import zentebex.maijiaban.R;
import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.commom.UtilSharedPreferences;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	@ViewInject(R.id.ed_verificationcode)
	private EditText ed_verificationcode;
	@ViewInject(R.id.tx_verificationcode)
	private TextView tx_verificationcode;
	@ViewInject(R.id.user_name)
	private EditText iv_user_name;
	@ViewInject(R.id.password)
	private EditText iv_password;
	@ViewInject(R.id.btn_login)
	private Button btn_login;
	@ViewInject(R.id.iv_login_back)
	private ImageView iv_login_back;
	@ViewInject(R.id.tv_forget_pas)
	private TextView tv_forget_pas;

	private Common CommonO;
	private String str_user_name = "";
	private String str_password = "";

	private CheckBox loginRemember; 
	/**
	 * Default for the stored remember flag, so a missing key reads as false and nothing is
	 * prefilled.
	 */
	Boolean cb = false;
	/**
	 * Taken from the startflag extra in onCreate; 1 to 4 select the screen loginafter opens, and
	 * any other value, including the default 0, opens none.
	 */
	private int startFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_login);
		// Fills the @ViewInject fields and binds the @OnClick methods by id from the layout set
		// just above, so it has to come after setContentView.
		ViewUtils.inject(this);
		CommonO = new Common();
		// loginRemember has no @ViewInject, so it is looked up here and must be set before the
		// prefill below calls setChecked on it.
		initviewAndData();
		// 读取用户名密码
		SharedPreferences SAVE_LOGIN = getSharedPreferences("SAVE_LOGIN_TAG",
				Activity.MODE_PRIVATE);
		String u = SAVE_LOGIN.getString("SAVE_LOGIN_USERNAME", "");
		String p = SAVE_LOGIN.getString("SAVE_LOGIN_PASSWORD", "");
		Boolean c = SAVE_LOGIN.getBoolean("SAVE_LOGIN_CHECKBOK", cb);

		if (c) {
			iv_user_name.setText(u);
			iv_password.setText(p);
			loginRemember.setChecked(true);
		} else {
			iv_user_name.setText("");
			iv_password.setText("");
			loginRemember.setChecked(false);
		}
		// Passing startFlag as the default keeps it at 0 when the extra is absent.
		startFlag = getIntent().getIntExtra("startflag", startFlag);
	}

	private void initviewAndData() {

		loginRemember = (CheckBox) findViewById(R.id.loginRemember);

		loginRemember.setOnCheckedChangeListener(ischeck);
	}

	// 是否记住密码

	public CompoundButton.OnCheckedChangeListener ischeck = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

			loginRemember.isChecked();
		}
	};

	/**
	 * Back closes the screen, the login button starts login, and the forgot-password link opens
	 * FindpasswordActivity, the only case that uses the Intent.
	 */
	@OnClick(value = { R.id.iv_login_back, R.id.btn_login, R.id.tv_forget_pas })
	public void Click(View v) {
		Intent localIntent;
		localIntent = new Intent();
		switch (v.getId()) {
		case R.id.iv_login_back:
			LoginActivity.this.finish();
			break;
		case R.id.btn_login:
			login();
			break;
		case R.id.tv_forget_pas:
			localIntent.setClass(LoginActivity.this, FindpasswordActivity.class);
			startActivity(localIntent);
			break;
		}
	}

	@OnClick(value = { R.id.tx_verificationcode
	})
	public void getClick(View v) {
	}
	
	/**
	 * Opens the screen picked by startFlag and then always finishes; for example, startFlag 2
	 * opens MoneyActivity, while 0 opens nothing and just closes the login screen.
	 */
	private void loginafter(){
		Intent localIntent;
		localIntent = new Intent();	

		if (startFlag == 1) {
			localIntent.setClass(LoginActivity.this, MyDingdanActivity.class);
			startActivity(localIntent);
			
		}
		if (startFlag == 2) {
			localIntent.setClass(LoginActivity.this, MoneyActivity.class);
			startActivity(localIntent);
			
		}
		if (startFlag == 3) {

			localIntent.setClass(LoginActivity.this,
					AccountManagerActivity.class);
			startActivity(localIntent);
			
		}
		if (startFlag == 4) {

			localIntent.setClass(LoginActivity.this, ChangepassActivity.class);
			startActivity(localIntent);
			
		}		
		LoginActivity.this.finish();		
	}

	/**
	 * Returns false on every path, since the request has not completed by then; success is handled
	 * later in onSuccess, which calls loginafter.
	 */
	public Boolean login() {
		final String user_name = iv_user_name.getText().toString();
		final String password = iv_password.getText().toString();
		if (Common.isEmpty(user_name) || Common.isEmpty(password)) {

			new AlertDialog.Builder(this).setTitle("消息提示").setMessage("用户名或者密码不能为空！")
					.setPositiveButton("确定", null).show();
			return false;
		}

		RequestParams params = new RequestParams();
		// client_type travels in the query string, while account and password go in the POST body.
		params.addQueryStringParameter("client_type", "android");
		params.addBodyParameter("account", user_name);
		params.addBodyParameter("password", password);
		// Indeterminate and not cancelable by the user, so it stays up until onSuccess or
		// onFailure cancels it.
		final ProgressDialog selectorDialog = ProgressDialog.show(LoginActivity.this,
				null, "提交中，请稍候...", true, false);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "https://www.repair-shop.example/Public/checkLogin/",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {

						selectorDialog.show();

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Cancelled before parsing so the dialog also closes when the reply is not
						// valid JSON.
						selectorDialog.cancel();

						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// getInt and getString throw JSONException when status or info is
							// missing, which leads to the generic retry dialog below; any status
							// other than 1 shows the server's info text instead.
							int status = jsonObject.getInt("status");
							String return_msg = jsonObject.getString("info");
							if (status == 1) {
								// The checkbox is read when the reply arrives, not when the button
								// was pressed; each value is written with its own commit.
								if (loginRemember.isChecked()) {
									SharedPreferences SAVE_LOGIN = getSharedPreferences(
											"SAVE_LOGIN_TAG",
											Activity.MODE_PRIVATE);
									SAVE_LOGIN.edit()
											.putString("SAVE_LOGIN_USERNAME",
													user_name).commit();
									SAVE_LOGIN.edit()
											.putString("SAVE_LOGIN_PASSWORD",
													password).commit();
									SAVE_LOGIN.edit()
											.putString("SAVE_LOGIN_PASSWORD",
													password).commit();
									SAVE_LOGIN
											.edit()
											.putBoolean("SAVE_LOGIN_CHECKBOK",
													loginRemember.isChecked())
											.commit();
								} else {

									// Unchecked means forget: the three remembered keys are
									// removed, so the next onCreate finds the flag false and
									// leaves the fields empty.
									SharedPreferences.Editor edit = UtilSharedPreferences
											.getSharedPreferences(
													LoginActivity.this,
													"SAVE_LOGIN_TAG").edit();
									edit.remove("SAVE_LOGIN_USERNAME");
									edit.remove("SAVE_LOGIN_PASSWORD");
									edit.remove("SAVE_LOGIN_CHECKBOK");
									edit.commit();

								}

								// Written on every successful login whatever the checkbox state,
								// under keys separate from the remembered ones.
								SharedPreferences MAP_LOGIN = getSharedPreferences(
										"SHARE_LOGIN_TAG",
										Activity.MODE_PRIVATE);
								
								MAP_LOGIN.edit()
										.putString("MAP_LOGIN_USERNAME",
												user_name).commit();
								MAP_LOGIN.edit()
										.putString("MAP_LOGIN_PASSWORD",
												password).commit();
								loginafter();

							} else {
								new AlertDialog.Builder(LoginActivity.this)
								.setTitle("消息提示").setMessage(return_msg)
								.setPositiveButton("确定", null).show();

							}
						} catch (JSONException e) {
							new AlertDialog.Builder(LoginActivity.this).setTitle("消息提示")
									.setMessage("提交失败，请重试。").setPositiveButton("确定", null).show();
							e.printStackTrace();
						}

					}

					// Network or HTTP failure: the progress dialog is closed and a connection
					// message is shown, with the form left as typed.
					@Override
					public void onFailure(HttpException error, String msg) {
						selectorDialog.cancel();

						new AlertDialog.Builder(LoginActivity.this).setTitle("消息提示")
								.setMessage("联网失败，请确认是否已联网。")
								.setPositiveButton("确定", null).show();

					}
				});
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Items that open a screen return true; password_modify also reaches the menu_canle check,
		// and since its id differs it returns the superclass result after starting
		// ChangepassActivity.
		if (id == R.id.account_switchin) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (id == R.id.my_order) {
			Intent intent = new Intent(this, MyDingdanActivity.class);
			startActivity(intent);
		} else if (id == R.id.money_manager) {
			Intent intent = new Intent(this, MoneyActivity.class);
			startActivity(intent);
		} else if (id == R.id.account_manager) {

			Intent intent = new Intent(this, AccountManagerActivity.class);
			startActivity(intent);
		} else {
			if (id == R.id.password_modify) {
				Intent intent = new Intent(this, ChangepassActivity.class);
				startActivity(intent);
			}
			// killProcess ends this app's process at once, without finishing its activities.
			if (id == R.id.menu_canle) {
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

}
