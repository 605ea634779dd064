/*
 * Lets a user reset a forgotten password either by phone with an SMS code or by email with a
 * picture captcha, posting forms to a shop server through xUtils HttpUtils. onCreate injects the
 * views and loads a captcha image whose URL carries a seconds timestamp, the id u, a signature
 * from Common.toSign and a six-digit random value. The two tab labels switch the visible form, and
 * their text colour also records which mode is active, which gotoFindPassword reads on submit.
 * Asking for an SMS code starts a 30-second countdown: WaitSendThread posts a tick each second and
 * mHandler updates the label, the two sharing wait_time and the static is_wait_time flag.
 */
package zentebex.maijiaban;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.commom.Common;

import com.lidroid.xutils.BitmapUtils;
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

/******************************************************************************************************************************************************************
 * * * 通过手机号或者邮箱找回密码页面
 * 
 *          参数：
 *          t：时间戳
 *             u:UserToken的uid
 *             q:查询串  
 * 
 ******************************************************************************************************************************************************************/

public class FindpasswordActivity extends  Activity{
	
	String TAG = FindpasswordActivity.class.getName();

	private   Common common = new Common();
	BitmapUtils bitmapUtils;
	/**
	 * Base address; every request in this class is built by appending a /BuyerAppApi/... path to
	 * it.
	 */
	private String str_host = "https://www.demoshop.example";	
	
	/**
	 * u and p are the two inputs, with a timestamp, to common.toSign, whose result fills the q
	 * segment of the signed URLs.
	 */
	String u = "YOUR_APP_ID";
	String p = "YOUR_APP_SECRET";
	String uploadHost, st, tt, jt;
	String  str_url;
	long tushijian;
	/**
	 * randompicture goes into both the captcha image URL and the mailbox reset URL, so both
	 * requests carry the same value.
	 */
	String randompicture,randomshortmessage;
	boolean _validate = true;
	private Intent intent;
	
	/** xutils注解*/
	@ViewInject(R.id.ed_emusername)  private EditText ed_emusername;	
	
	@ViewInject(R.id.ed_username)  private EditText ed_username;	
	@ViewInject(R.id.ed_email)  private EditText ed_email;	
	@ViewInject(R.id.ibtn_title_left)  private TextView ibtn_title_left;
	@ViewInject(R.id.suretijiao)  private Button suretijiao;

	@ViewInject(R.id.ed_emverificationcode)  private EditText ed_emverificationcode;
	@ViewInject(R.id.ed_verificationcode)  private EditText ed_verificationcode;
	@ViewInject(R.id.ed_newpassword)  private EditText ed_newpassword;
	@ViewInject(R.id.ed_surenewpassw)  private EditText ed_surenewpassw;
	@ViewInject(R.id.tv_showyzmcode)  private TextView tv_showyzmcode ;	
	
	@ViewInject(R.id.ig_emshowyzmcode)  private ImageView ig_emshowyzmcode;
	
	@ViewInject(R.id.layout_Throughemail)  private RelativeLayout layout_Throughemail;
	@ViewInject(R.id.layout_Throughphone)  private RelativeLayout layout_Throughphone;
	
	@ViewInject(R.id.ed_phoneno)  private EditText ed_phoneno ;	
	@ViewInject(R.id.btn_through_phone)  private TextView btn_through_phone;	
	@ViewInject(R.id.btn_through_mailbox)  private TextView btn_through_mailbox;	
	
	
	// 发送短信验证码需要等待30秒后才能点击重新发送
	private  static boolean is_wait_time = true;
	/**
	 * Seconds left in the SMS countdown; WaitSendThread loops while it is at least 0 and mHandler
	 * decrements it once per tick.
	 */
	private int wait_time = 30;
	private final int cmd_wait_time = 100;
	private String cmd_string_code = "cfgtbh";
	
	/**
	 * Built on the main thread, so handleMessage runs on the UI thread and can touch
	 * tv_showyzmcode while WaitSendThread only sends messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case cmd_wait_time:
					tv_showyzmcode.setText(wait_time + "秒");
					// At 0 the label switches from "0秒" to "重新发送" and the button is enabled again.
					// The flag is reset so wait_send may start a new countdown.
					if (wait_time <= 0) {
						is_wait_time = true;
						tv_showyzmcode.setText("重新发送");
						tv_showyzmcode.setEnabled(true);
					}
					// This decrement is what stops WaitSendThread: after the tick that shows 0 the
					// value becomes -1 and the thread's loop condition fails.
					wait_time--;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};


	private Handler mstringHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_findpassword);
		
		// Must follow setContentView, since injection looks the annotated ids up in the inflated
		// layout.
		ViewUtils.inject(this); 
		common = new Common(); // 共用函数
		
		bitmapUtils=new BitmapUtils(this);
		
		//产生6位随机数
		randompicture=(int) ((Math.random()*9+1)*100000)+"";
		// Each of these two expressions yields an int from 100000 to 999999; for example 0.5 gives
		// (4.5 + 1) * 100000 = 550000.
		randomshortmessage=(int) ((Math.random()*9+1)*100000)+"";
		
		
		SharedPreferences sharedPreferences = getSharedPreferences( "SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String session_id = sharedPreferences.getString("SESSION_ID" ,"");
		
		
		// The first 10 digits of the millisecond clock are the Unix time in seconds, e.g.
		// 1700000000123 becomes "1700000000".
		String tushijian=String.valueOf(System.currentTimeMillis()).substring(0, 10);
		str_url =str_host+"/BuyerAppApi/get_verify/client_type/android/t/"+tushijian+"/u/"+u+"/q/"+common.toSign(u, p, tushijian)+"/random/"+randompicture;

		
		// BitmapUtils fetches the image from the signed URL and sets it into the captcha view
		// asynchronously.
		bitmapUtils.display(ig_emshowyzmcode,str_url);
		
		
	}
	
	
	
	
	/**按钮点击监听*/
	@OnClick({ R.id.ibtn_title_left, R.id.btn_through_phone ,R.id.btn_through_mailbox ,R.id.tv_showyzmcode,R.id.ig_emshowyzmcode ,R.id.suretijiao})
	public void Click(View v) {
		
		
		switch (v.getId()) {

		
		case R.id.ibtn_title_left:
			finish();
			break;
		// The green 0xff59b042 colour set here is the marker gotoFindPassword checks to decide the
		// phone path, and grey 0xff666666 marks the inactive tab.
		case R.id.btn_through_phone:
			layout_Throughphone.setVisibility(View.VISIBLE);
			layout_Throughemail.setVisibility(View.GONE);
			btn_through_phone.setTextColor(0xff59b042);
			btn_through_mailbox.setTextColor(0xff666666);
			break;
		case R.id.btn_through_mailbox:
			
			layout_Throughemail.setVisibility(View.VISIBLE);
			layout_Throughphone.setVisibility(View.GONE);
			btn_through_phone.setTextColor(0xff666666);
			btn_through_mailbox.setTextColor(0xff59b042);
			break;
			
		// Requests an SMS code and starts the resend countdown.
		case R.id.tv_showyzmcode:
			btn_get_shortmessagecode(v);
	        break;
		case R.id.ig_emshowyzmcode:
			//刷新验证图片
			
			try {
			// A new timestamp gives a new URL and signature, so the image is fetched again, while
			// the same randompicture value is kept.
			String 	tushijian=String.valueOf(System.currentTimeMillis()).substring(0, 10);
				
				String str_url=str_host+"/BuyerAppApi/get_verify/client_type/android/t/"+tushijian+"/u/"+u+"/q/"+common.toSign(u, p, tushijian)+"/random/"+randompicture;
				bitmapUtils.display(ig_emshowyzmcode, str_url);
				
				
			} catch (Exception e) {
				// Repeats the same request once if building or loading the first URL threw.
				String tushijian=String.valueOf(System.currentTimeMillis()).substring(0, 10);
				
				String str_url=str_host+"/BuyerAppApi/get_verify/client_type/android/t/"+tushijian+"/u/"+u+"/q/"+common.toSign(u, p, tushijian)+"/random/"+randompicture;
				bitmapUtils.display(ig_emshowyzmcode, str_url);
			}
			break;
		case R.id.suretijiao:
			gotoFindPassword();
			
			break;

		default:
			break;
		}
	
	
		
	}
	
	/**私有方法*/
	private void gotoFindPassword() {
		common = new Common();
		
		/**
		 * 利用xutils框架
		 */
		
		//如果是配置手机找回密码的方式
		if (btn_through_phone.getCurrentTextColor()==0xff59b042) {
				// Only when the two trimmed password fields match is the request sent; otherwise
				// both fields are cleared below.
				if (ed_newpassword.getText().toString().trim().equals( ed_surenewpassw.getText().toString().trim())) {
				
					SharedPreferences sharedPreferences = getSharedPreferences("SHARE_LOGIN_TAG",  Context.MODE_PRIVATE);
					// Session id saved under SHARE_LOGIN_TAG; an empty string is used if none is
					// stored, and it is appended after the NEWPHPSESSID path segment.
					String session_id = sharedPreferences.getString("SESSION_ID", "");

					String uploadHost = str_host+ "/BuyerAppApi/get_phone_pwd/client_type/android/" + "NEWPHPSESSID"+ "/" + session_id;
					RequestParams params = new RequestParams();
					// The untrimmed phone, user name, SMS code and new password are posted as form
					// fields.
					params.addBodyParameter("user_name", ed_username.getText().toString());
					params.addBodyParameter("phone", ed_phoneno.getText().toString());
					params.addBodyParameter("verify", ed_verificationcode.getText().toString());
					params.addBodyParameter("password", ed_newpassword.getText().toString());

					HttpUtils http = new HttpUtils();
					http.send(HttpRequest.HttpMethod.POST, uploadHost, params,
							new RequestCallBack<String>() {

								@Override
								public void onStart() {
								}

								@Override
								public void onLoading(long total, long current,
										boolean isUploading) {
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									Log.i(TAG, "responseInfo-->" + responseInfo);
									try {
										JSONObject jo = Common.toJSONObject(responseInfo.result);
										
										// status 1 means the reset succeeded, so the screen
										// closes; any other status shows the server's info text.
										if (jo.getInt("status")==1) {
											Toast.makeText(FindpasswordActivity.this,"找回密码成功，请用新密码登录",Toast.LENGTH_SHORT).show();
											finish();
										}else{
											Toast.makeText(FindpasswordActivity.this,jo.getString("info"),Toast.LENGTH_SHORT).show();
										}
										
									} catch (Exception e) {
										// Reached if the body is not JSON or lacks status or info.
										Toast.makeText(FindpasswordActivity.this,"提交失败，请重试。",Toast.LENGTH_SHORT).show();
										e.printStackTrace();
										
									}

								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									// Transport failures reach this callback rather than
									// onSuccess.
									Toast.makeText(FindpasswordActivity.this,"联网失败，请确认是否已联网。",Toast.LENGTH_SHORT).show();
								}
							});

				} else {
					Toast.makeText(this, "两次输入新密码不一样,请重新输入",Toast.LENGTH_SHORT).show();
					ed_newpassword.setText("");
					ed_surenewpassw.setText("");

				}
			}
		
		//通过邮箱找回密码
			
			if (btn_through_mailbox.getCurrentTextColor()==0xff59b042) {
				Toast.makeText(this,"通过邮箱",Toast.LENGTH_SHORT).show();	
				 String t=String.valueOf(System.currentTimeMillis()).substring(0, 10);
				// Unlike the phone path, this URL is signed like the captcha URL and carries the
				// same randompicture value.
				String uploadHost = str_host
						+ "/BuyerAppApi/get_mail_pwd/client_type/android/t/" + t+ "/u/" + u
						+ "/q/" +common.toSign(u, p, t)+ "/random/"+randompicture ;
				Log.i(TAG, "通过邮箱重置密码-->"+uploadHost);
				
				RequestParams params = new RequestParams();
				params.addBodyParameter("user_name", ed_emusername.getText().toString());
				params.addBodyParameter("email", ed_email.getText().toString());
				
				// The verify field is added only when the captcha box is not empty.
				if (!Common.isEmpty(ed_emverificationcode.getText().toString())) {
					   params.addBodyParameter("verify", ed_emverificationcode.getText().toString().trim());
					 	Log.i(TAG, "ig_emshowyzmcode提交服务器的--->"+ed_emverificationcode);
						}
				
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, uploadHost, params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						 Toast.makeText(FindpasswordActivity.this,"通过邮箱找回，请稍后......",Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onLoading(long total, long current,boolean isUploading) {
						// 正在发送数据  显示进度
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 发送数据成功
						Log.i(TAG, "demoshop ,  responseInfo-->"+responseInfo.result);
						try {
							
							// Whatever the status, the server's info message is shown and the
							// screen stays open.
							JSONObject jo = Common.toJSONObject(responseInfo.result);
							Log.i(TAG, "jo--->"+jo);
							Log.i(TAG, "demoshop , jo.getString-->"+jo.getString("info"));
							Toast.makeText(FindpasswordActivity.this,jo.getString("info"),Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							// Shown when the response is not parseable JSON or has no info key.
							Toast.makeText(FindpasswordActivity.this,"提交失败，请重试。",Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 发送数据失败
						Toast.makeText(FindpasswordActivity.this,"网络无法连接，请确认是否已联网。",Toast.LENGTH_SHORT).show();
					}
				});
				
			}
	
	}
	
	/**校验手机号和邮箱*/
	private boolean validate() {
		
		/** 验证手机号 */
		if (ed_phoneno.getText().toString().length() < 10
				|| ed_phoneno.length() == 0) {
			// A number shorter than 10 characters, or an empty field, fails here and the email
			// field is then not checked.
			Toast.makeText(this, "手机号错误或为空，请重新输入", Toast.LENGTH_SHORT).show();
			_validate = false;
			
		}
		/** 验证邮箱 */
		else if ( ed_email.length() == 0) {
			Toast.makeText(this, "邮箱错误，请重新输入", Toast.LENGTH_SHORT).show();
			_validate = false;
			
		}
		

		// _validate is a field that this method only ever sets to false, so once a check fails
		// later calls also return false.
		return _validate;
	}
	
	/**发送短信验证码 获取验证码*/
	private void btn_get_shortmessagecode(View v) {
		common = new Common(); // 共用函数

		// 判断手机号码是否合法

		String phone = ed_phoneno.getText().toString().trim();

		// Accepts at least 11 characters that Common.isNumeric approves, e.g. "12345678901";
		// anything shorter only shows a toast.
		if (phone.length() > 10 && Common.isNumeric(phone)) {
			// Resets the counter so a new request counts down from 30; if a countdown is already
			// running, wait_send starts no second thread.
			wait_time=30;
			wait_send();

			try {
				
				
          	  String t=String.valueOf(System.currentTimeMillis()).substring(0, 10);
				SharedPreferences sharedPreferences = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
				String session_id = sharedPreferences.getString("SESSION_ID", "");
				// The phone number goes into the URL path and the stored session id follows the
				// NEWPHPSESSID segment; only the user name goes in the form body.
				String str_url = str_host + "/BuyerAppApi/get_code/client_type/android"+ "/phone/" + phone+ "/" + "NEWPHPSESSID" + "/" + session_id;
				RequestParams params = new RequestParams();
				params.addBodyParameter("user_name", ed_username.getText().toString());
				HttpUtils http_get = new HttpUtils();
				http_get.send(HttpRequest.HttpMethod.POST, str_url, params, new RequestCallBack<String>() {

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
							// 成功获取到验证码
							if (jo.getInt("status") == 1) {
								Toast.makeText(FindpasswordActivity.this,"正在发送短信验证",Toast.LENGTH_SHORT).show();
								
							} 
							// 获取验证码失败
							else {
								Toast.makeText(FindpasswordActivity.this,jo.getString("info"),Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(FindpasswordActivity.this,"提交失败，请重试。",Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						 Toast.makeText(FindpasswordActivity.this,"网络无法连接，请确认是否已联网。",Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The countdown is not started when the number is rejected.
			Toast.makeText(this, "请输入正确的手机号！",Toast.LENGTH_SHORT).show(); // 提醒用户输入正确的手机号
		}

	}
	
	
	
	/**发送短信验证码 等待30秒*/
	private void wait_send() {
		// The static flag is shared by every instance of this activity, so at most one countdown
		// thread is started while it is false.
		if (is_wait_time) {
			is_wait_time = false;
			// Disabled until mHandler shows "重新发送" at the end of the countdown.
			tv_showyzmcode.setEnabled(false);
			new WaitSendThread().start();
		}
	}
	
	/**发送短信验证码 等待30秒，线程*/
	public class WaitSendThread extends Thread {
		@Override
		public void run() {
			// The loop has no counter of its own; it ends only because mHandler lowers wait_time
			// on each message.
			while (wait_time >= 0) {
				Message msg = new Message();
				msg.what = cmd_wait_time;
				// Each message asks mHandler to show the current value; one is sent about every
				// second because of the sleep below.
				mHandler.sendMessage(msg);
				try {
					/* 线程休眠1秒 */
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
