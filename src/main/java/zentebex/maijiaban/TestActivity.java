/*
 * Activity that fires three signed requests at a fixed server with xUtils HttpUtils and writes
 * each outcome into a text view. onCreate must run ViewUtils.inject after setContentView; that
 * call fills the annotated views and binds the click handlers. Taps on the four listed ids go
 * through testButtonClick, while tv_getCode is bound straight to btn_getCode. Each request takes a
 * timestamp in seconds, signs it with Common.toSign together with a user name and password, and
 * puts both into the URL path. It then reads the JSON reply, treating status "1" as success. The
 * submit and phone-check requests share the selectorDialog field, which is opened in onStart and
 * cancelled on success or failure.
 */
package zentebex.maijiaban;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.commom.Common;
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

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends FragmentActivity {
	private Common common;
	/**
	 * The annotated views stay null until ViewUtils.inject runs in onCreate, so no click or
	 * callback may touch them before that.
	 */
	@ViewInject(R.id.tv_textview1)
	TextView textView1;
	@ViewInject(R.id.tv_textview2)
	TextView textView2;
	@ViewInject(R.id.btn_submit)
	Button btn_submit;
	@ViewInject(R.id.tv_getCode)
	TextView tv_getCode;
	private Context mContext;
	/**
	 * One field serves both btn_submit and btn_getPhone, so starting a second request replaces the
	 * reference to the first dialog.
	 */
	private ProgressDialog selectorDialog;
	/**
	 * Used by btn_submit and btn_getCode; btn_getPhone declares a local of the same name that
	 * shadows this field.
	 */
	private String str_host = "192.168.0.30";
	/**
	 * xUtils binds this single handler to all four ids and dispatches on the clicked view's id.
	 */
	@OnClick({ R.id.tv_textview1, R.id.tv_textview2, R.id.btn_getPhone,
			R.id.btn_submit })
	public void testButtonClick(View v) {
		if (v.getId() == R.id.tv_textview1) {
			Toast.makeText(TestActivity.this, "i am an tv_textview1 in TestActivity ! ", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.tv_textview2) {
			Toast.makeText(TestActivity.this, "i am an tv_textview2 in TestActivity ! ", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.btn_submit) {
			btn_submit();
		} else if (v.getId() == R.id.btn_getPhone) {
			btn_getPhone();
		}else {
			Toast.makeText(TestActivity.this, "i am an other in TestActivity ! ", Toast.LENGTH_SHORT).show();
		}

	}
	// 网络请求，测试代码
	private void btn_submit() {
		// A fresh Common is made for every request; only its toSign result is used here.
		common = new Common();
		// Keeps the first ten digits of the millisecond clock, which is whole seconds while the
		// value has 13 digits, e.g. 1234567890123 gives "1234567890".
		String t = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		String u = "bxr";
		String p = "API_PASSWORD_PLACEHOLDER";
		// The signature q is computed from the same u, p and t that go into the path, so all three
		// must come from this one call.
		String str_url = "http://" + str_host
				+ "/BuyerAppApi/create_repair/client_type/android/t/" + t
				+ "/u/" + u + "/q/" + common.toSign(u, p, t);
		// 设置post请求参数
		RequestParams params = new RequestParams();
		// These are sent as form fields in the POST body, not in the URL.
		params.addBodyParameter("product_name", "产品名称2");
		params.addBodyParameter("phone", "12000000001");
		params.addBodyParameter("address", "百度定位地址2");
		params.addBodyParameter("is_auto_reg", "1");
		HttpUtils http_post = new HttpUtils();
		// 发送请求
		http_post.send(HttpRequest.HttpMethod.POST, str_url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// Indeterminate and not cancelable (the last two arguments), so the user
						// cannot dismiss it; only onSuccess or onFailure close it.
						selectorDialog = ProgressDialog.show(TestActivity.this,
								null, "提交中，请稍候...", true, false);
						textView2.setText("conn...");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						// isUploading is true while the request body is sent and false while the
						// reply is read.
						if (isUploading) {
							textView2.setText("upload: " + current + "/"
									+ total);
						} else {
							textView2.setText("reply: " + current + "/" + total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 具体数据的处理
						selectorDialog.cancel();
						try {
							JSONObject jo = Common
									.toJSONObject(responseInfo.result);
							// getString throws JSONException when "status" or "info" is missing,
							// which lands in the catch below.
							if (jo.getString("status").equals("1")) {
								textView2.setText("成功：" + jo.getString("info"));
							} else {
								textView2.setText("失败：" + jo.getString("info"));
							}
						} catch (JSONException e) {
							textView2.setText("json解析错误");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						selectorDialog.cancel();
						// Shows the library's exception code followed by its message.
						textView2.setText(error.getExceptionCode() + ":" + msg);
					}
				});
	}

	// 注册时判断手机号码是否存在
	private void btn_getPhone(){
		common = new Common();
		// Local copy that shadows the field; changing the field does not change this request's
		// host.
		String str_host = "192.168.0.30";
		// 获取时间戳
		String t = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		// 参数信息
		String u = "bxr";
		String p = "API_PASSWORD_PLACEHOLDER";
		// 获取目标服务器路由地址;
		String str_url = "http://" + str_host
				+ "/BuyerAppApi/get_phone/client_type/android/t/" + t
				+ "/u/" + u + "/q/" + common.toSign(u, p, t)+"/phone/12000000001";
		// 创建对象
		HttpUtils http_get = new HttpUtils();
		// 发送请求
		http_get.send(HttpRequest.HttpMethod.GET, str_url,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						selectorDialog = ProgressDialog.show(TestActivity.this,
								null, "提交中，请稍候...", true, false);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						// Calls show() again on the dialog created in onStart each time a progress
						// report arrives.
						selectorDialog.show();
						textView1.setText(current + "/" + total);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						selectorDialog.cancel();
						System.out.println(responseInfo.result);
						try {
							JSONObject jo = Common
									.toJSONObject(responseInfo.result);
							if (jo.getString("status").equals("1")) {
								textView1.setText("手机号码已存在,短信验证已发送");
								// On status "1" a dialog is shown whose positive button starts
								// LoginActivity; this activity is not finished, so it stays on the
								// back stack.
								new AlertDialog.Builder(TestActivity.this)
										.setTitle("消息提示")
										.setMessage("手机号码已存在,请点击获取验证码!")
										.setPositiveButton("确定",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,int arg1) {
												Intent intent_loging = new Intent(TestActivity.this, LoginActivity.class);
												startActivity(intent_loging);
											}
										}).create().show();
							} else {
								textView1.setText("新号码");
							}

						} catch (JSONException e) {
							textView1.setText("json解析错误");

							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						selectorDialog.cancel();
						textView1.setText(msg);
					}

				});
	}
	//获取短信验证码。
	@OnClick(R.id.tv_getCode)
	private void btn_getCode(View v){
		common = new Common();
		// 获取当前系统时间戳
		String t = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		// 接口请求参数;
		String u = "bxr";
		String p = "API_PASSWORD_PLACEHOLDER";
		String str_phone = "13000000000";//号码参数
		// 获取目标服务器路由地址;
		String str_url = "http://" + str_host
				+ "/Public/verify_msg/client_type/android/ajax/1/t/" + t
				+ "/u/" + u + "/q/" + common.toSign(u, p, t) + "/phone/"
				+ str_phone.toString().trim();
		// 创建对象
		HttpUtils http_get = new HttpUtils();
		// 发送参数
		http_get.send(HttpRequest.HttpMethod.GET, str_url,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 返回成功,返回数据
						try {
							JSONObject jo = Common
									.toJSONObject(responseInfo.result);
							if (jo.getString("status").equals("1")) {
								tv_getCode.setText("成功："
										+ jo.getString("info"));
							} else {
								tv_getCode.setText("失败："
										+ jo.getString("info"));
							}
						} catch (JSONException e) {
							tv_getCode.setText("json解析错误");
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						tv_getCode.setText(msg);
					}
				});
	
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content is set.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_test);

		mContext = this;
		// Must follow setContentView, since injection looks the ids up in this layout; textView1
		// is only usable after it.
		ViewUtils.inject(this); // 注入事件view的注解
		textView1.setText("查询手机是否存在");

		// DateFormat.format(Object) accepts the Long from currentTimeMillis, and the pattern gives
		// month and day only.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
		System.out.println(simpleDateFormat.format(System.currentTimeMillis()));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	// 监听手机返回键的操作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and then ends the whole process; other keys return false
		// without calling super, so the default key handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();

			System.exit(0);
		}
		return false;
	}

}
