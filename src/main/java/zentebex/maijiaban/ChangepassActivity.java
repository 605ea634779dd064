/*
 * Changes the logged-in user's password. onCreate injects the annotated views with ViewUtils,
 * loads the stored credentials and wires the show-password box. The confirm click resets the
 * shared _validate flag and runs validate, calling gotoResetPassword only if the flag is still
 * true. That call posts the old and new password to the set_passwd endpoint, signed from the
 * stored user name, password and a seconds timestamp. On status 1 it clears the saved login and
 * opens LoginActivity; otherwise it shows the server's message and stays.
 */
package zentebex.maijiaban;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.commom.UtilSharedPreferences;
import zentebex.maijiaban.fragment.ActivityCallBack;
import zentebex.maijiaban.fragment.FragmentCallBack;
import zentebex.maijiaban.ui.LoginActivity;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChangepassActivity extends FragmentActivity implements FragmentCallBack {
	public static final String INTENT_NAME_FINDPASSWORD	= "findword";

	/**
	 * Bound by ViewUtils.inject in onCreate; these fields are null until then.
	 */
	@ViewInject(R.id.ibtn_title_left)
	private ImageButton ibtn_title_left;
	@ViewInject(R.id.surexiugai)
	private Button btn_sure;
	@ViewInject(R.id.ed_yuanmima)
	private EditText ed_yuanmima;
	@ViewInject(R.id.ed_newpass)
	private EditText ed_newpass;
	@ViewInject(R.id.ed_sure)
	private EditText ed_sure;
	
	
	public Common common;
	private CheckBox showpassword;
	
	private ArrayList<Fragment> mtitle;
	private int flag;
	private String userName;
	/**
	 * Stored login credentials: validate compares the old-password field with str_password, and
	 * gotoResetPassword signs the request with both.
	 */
	private String str_user_name = "";
    private String str_password = "";
	String u="";
	String p="";
	/**
	 * Written by validate and read by SureButtononClick; it must be set back to true before each
	 * check, because validate only ever sets it to false.
	 */
	boolean _validate = true;
	private String TAG= ChangepassActivity.class.getName();
	
	ActivityCallBack activityCallBack = null;
	
	
	@OnClick(R.id.ibtn_title_left)
	public void BackButtononclick(View view){
		finish();
	}
	@OnClick(R.id.surexiugai)
	public void SureButtononClick(View view){	
		_validate = true;
		validate(); 
		if(_validate) {
		       gotoResetPassword();
		   }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same menu routing as the profile screen: each item opens its screen, and menu_canle ends
		// the process.
		int id = item.getItemId();

		boolean retvalue = true;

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
			if (id == R.id.menu_canle) {
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				retvalue = super.onOptionsItemSelected(item);
			}
		}
		return retvalue;
	}
	
	
	public CompoundButton.OnCheckedChangeListener jianting= new  CompoundButton.OnCheckedChangeListener(){
		
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			// Checked sets only the password variation flag on all three fields; unchecked
			// combines that flag with the text class.
			if(showpassword.isChecked()){
				ed_yuanmima.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ed_newpass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ed_sure.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);			
			}
			else{
				ed_yuanmima.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ed_newpass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ed_sure.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
		};
		 private void initViewAndData(){
			showpassword=(CheckBox) findViewById(R.id.showpassword);
			showpassword.setOnCheckedChangeListener(jianting);
		 }
    private void gotoResetPassword() {
    	// The first 10 digits of the millisecond time are whole seconds for a 13-digit value; the
    	// same t is used in the path and in toSign.
    	String t = String.valueOf(System.currentTimeMillis()).substring(0,10);
    	 String uploadHost = "https://www.repair-shop.example/BuyerAppApi/set_passwd/client_type/android" + 
    			 				"/t/" + t +
                                "/u/" + str_user_name +
                                "/q/" + common.toSign(str_user_name, str_password,t);
   	 RequestParams params = new RequestParams();
   	 // old_password is sent as typed, new_password trimmed.
   	 params.addBodyParameter("act", "edit_password");
   	 params.addBodyParameter("old_password", ed_yuanmima.getText().toString());
   	 params.addBodyParameter("new_password", ed_newpass.getText().toString().trim());

   	 HttpUtils http = new HttpUtils();  
   	 http.send(HttpRequest.HttpMethod.POST, 
						uploadHost, 
						params,
		                new RequestCallBack<String>(){
			@Override
			public void onStart() {
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jo = Common.toJSONObject(responseInfo.result);
					System.out.println("jo--->"+jo);
					// A status other than 1 shows the server's info and leaves the form as it is.
					if (jo.getInt("status") != 1) {
						Toast.makeText(ChangepassActivity.this, jo.getString("info"), Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(ChangepassActivity.this, "密码修改成功，请重新登录", Toast.LENGTH_SHORT).show();
					// The saved login is cleared before LoginActivity starts; CLEAR_TOP closes any
					// activities above an existing login screen in the task.
					close_all();
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(ChangepassActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}catch (Exception e) {
					// Parsing errors or a missing status key show a retry message.
					Toast.makeText(ChangepassActivity.this, "提交失败，请重试。", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			    Toast.makeText(ChangepassActivity.this, "联网失败，请确认是否已联网。", Toast.LENGTH_SHORT).show();
			}		
		});
	}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_passwordsure);
		    // Must precede initViewAndData and any click, since the listener wired there and the
		    // @OnClick handlers use the injected fields.
		    ViewUtils.inject(this);
		    common = new Common();
		    // If no login is found the credentials stay empty, so validate rejects any non-empty
		    // old password.
		    Bundle player = Common.check_is_login(ChangepassActivity.this);
			if (player != null) {
				str_user_name = player.getString("user_name");
				str_password = player.getString("password");
			}
			  initViewAndData();
		}
		/**
		 * The first failing check wins and toasts its message. Example: with stored password
		 * abc123 and old field abc123, a new password abc123 fails the second check. A new
		 * password abc12 (5 characters) fails the length check, which accepts 6 to 16 inclusive.
		 * An empty old field fails even when the stored password is empty, through the length
		 * test.
		 */
		private boolean validate() {
		    if (!ed_yuanmima.getText().toString().trim().equals(str_password)
		    		||ed_yuanmima.length()==0) {
		        _validate = false;
		        Toast.makeText(this, "原密码错误，请重新输入", Toast.LENGTH_SHORT).show();
		    }else if(ed_yuanmima.getText().toString().trim().equals(ed_newpass.getText().toString().trim())){
		    	_validate = false;
		    	Toast.makeText(this, "新密码与原密码不能相同，请重新输入", Toast.LENGTH_SHORT).show();
		    }else if (ed_newpass.getText().toString().length() < 6 
		    		|| ed_newpass.length() > 16) {
		    	   _validate = false;
		    	   Toast.makeText(this, "手机密码格式错误,新密码应大于6个字符", Toast.LENGTH_SHORT).show();
		    }else if (!ed_newpass.getText().toString().trim().equals(ed_sure.getText().toString().trim())) {
		    	   	Toast.makeText(this, "两次输入新密码不一样,请重新输入", Toast.LENGTH_SHORT).show();
		    	   	ed_newpass.setText("");
		    	   	ed_sure.setText("");
		    	   	_validate = false;
		    }
			return _validate;
		}
		/**
		 * 清除保存的登录用户名和密码
		 */
		protected void close_all() {
			// Both saved login keys are removed through one editor and a single commit.
			SharedPreferences share = UtilSharedPreferences.getSharedPreferences(this,"SHARE_LOGIN_TAG");
			
			SharedPreferences.Editor edit = share.edit();
			edit.remove("MAP_LOGIN_USERNAME");
			edit.remove("MAP_LOGIN_PASSWORD");
			edit.commit();
		}
		@Override
		public void callbackFun(Bundle arg) {
			
		}
}
