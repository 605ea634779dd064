/*
 * Shows the account-detail screen as a two-page ViewPager whose title tabs are kept in step: "this
 * month" is index 0 and "all" is index 1, and both the tab click handlers and the page-change
 * listener set them. On creation it reads the saved login. If the username or password is missing,
 * it offers to go to login or to the main screen and closes; otherwise it fires two signed GET
 * requests for page 1. Each successful response forwards the raw "info" string as message 101 to a
 * Handler that must first be registered through setHandler or set_this_month_handler, and this
 * class never parses the records itself.
 */
package zentebex.maijiaban;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.adapter.MoneyManageAdapter;
import zentebex.maijiaban.adapter.MoneySlideAdapter;
import zentebex.maijiaban.bean.MyDingdanData;
import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.fragment.AllFragment;
import zentebex.maijiaban.fragment.FragmentCallBack;
import zentebex.maijiaban.fragment.ThismonthFragment;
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

import org.json.JSONException;
import org.json.JSONObject;

/*
 * open money mange layout
 * */
public class MoneyActivity extends FragmentActivity implements FragmentCallBack {

	@ViewInject(R.id.ibtn_title_left)
	private ImageButton ibtn_title_left;// the button  of Back;

	@ViewInject(R.id.money_viewpager)
	private ViewPager mViewPager;  // slide control

	@ViewInject(R.id.btn_thism_money)
	private TextView mThismonth;

	@ViewInject(R.id.btn_all_money)
	private TextView mAll;

	/**
	 * Index 0 holds the this-month fragment and index 1 the all fragment; the tab handlers and
	 * onPageSelected rely on this order.
	 */
	private ArrayList<Fragment> mFundslist;  // the fragment of slide window 

	private MoneyManageAdapter mMoneyManageAdapter;
	private ListView mlistview;

	ListView moneymanage;
	private int visibleLastIndex = 0; // 可见页面最后一条的整型值
	public Handler mHandler;
	public Handler handler_this_month;
	private Common common;
	private String str_user_name;
	private String str_password;
	private Common CommonO;
	private int pageNum = 1; // 当前页码编号
	private ArrayList<MyDingdanData> arrlistOrder = new ArrayList<MyDingdanData>();
	/**
	 * Page numbers put into the request path. Nothing in this class changes them, so the calls
	 * made from initViewAndData both request page 1.
	 */
	private int int_page = 1;
	private int all_int_page = 1;

	// click the button of back
	@OnClick(R.id.ibtn_title_left)
	public void BackButtononclick(View v) {
		finish();
	}

	// click the btn_thism title
	@OnClick(R.id.btn_thism_money)
	public void btn_thism__Listener(View v) {
		// Colors this tab with the first value and the other tab with the grey one, then jumps to
		// page 0 without the smooth-scroll animation. onPageSelected applies the same colors, so a
		// tap and a swipe leave the tabs in the same state.
		mThismonth.setTextColor(0xff54cb6c);
		mAll.setTextColor(0xff666666);
		mViewPager.setCurrentItem(0, false);

	}

	// click the btn_all title
	@OnClick(R.id.btn_all_money)
	public void btn_all__Listener(View v) {
		// Mirror of the this-month handler, for page 1.
		mAll.setTextColor(0xff54cb6c);
		mThismonth.setTextColor(0xff666666);
		mViewPager.setCurrentItem(1, false);

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_moneymanage);
		ViewUtils.inject(this); // 注入view和事件
		// initViewAndData reads mViewPager and the tab views, so injection has to run first or
		// those fields would still be null.
		initViewAndData();
	}

	/* initiation taskbar and data */
	private void initViewAndData() {

		// 把要显示的Fragment加入到该Fragment数组中
		mFundslist = new ArrayList<Fragment>();
		mFundslist.add(new ThismonthFragment());
		mFundslist.add(new AllFragment());

		// 初始化适配器
		MoneySlideAdapter adapter = new MoneySlideAdapter(
				getSupportFragmentManager(), mFundslist);

		mViewPager.setAdapter(adapter);
		// Keeps the tab colors in sync when the user swipes instead of tapping.
		mViewPager.setOnPageChangeListener(vp_money__Listener);

		CommonO = new Common();
		// Uses the same preferences file and keys that MyDingdanActivity reads; a missing key
		// yields the empty default, which counts as not logged in.
		SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
		String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
		// If either value is empty, there is no usable login. Both dialog buttons start the next
		// screen and then finish this one, so this screen does not stay open without credentials.
		if (Common.isEmpty(u) || Common.isEmpty(p)) {
			// 如果没有登录
			new AlertDialog.Builder(MoneyActivity.this)
					.setTitle("消息提示")
					.setMessage("您没有登录，请先登录！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											MoneyActivity.this,
											LoginActivity.class);
									startActivity(intent);
									finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											MoneyActivity.this,
											MainActivity.class);
									startActivity(intent);
									finish();
								}
							}).create().show();
		} else {
			// Kept in fields because every request signs with them.
			str_user_name = u;
			str_password = p;
			// Both requests start at once, and each shows its own progress dialog.
			show_this_month_list(int_page);
			show_all_order(all_int_page);
		}
	}

	/**
	 * Required by FragmentCallBack; the bundle is ignored.
	 */
	@Override
	public void callbackFun(Bundle bundle) {
	}

	// 全部明细，调用接口
	public void show_all_order(int all_int_page) {
		RequestParams params = new RequestParams();
		// Request time in whole seconds since the epoch, as text. For example, 12345678 ms becomes
		// "12345". The same value is sent as t and fed into the signature.
		String t = (int) (System.currentTimeMillis() / 1000) + "";
		params.addQueryStringParameter("client_type", "android");
		params.addQueryStringParameter("u", str_user_name);
		// q is computed by CommonO.toSign from the user name, the password and t.
		params.addQueryStringParameter("q",
				CommonO.toSign(str_user_name, str_password, t));
		params.addQueryStringParameter("t", t);
		// RequestCallBack回调函数需要
		final ProgressDialog selectorDialog = ProgressDialog.show(this, null,
				"提交中，请稍候...", true, false);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				"https://www.repair-service.example/BuyerAppApi/all_account_detail/p/"
						+ all_int_page, params,
				new RequestCallBack<String>() {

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
						selectorDialog.cancel();

						// The body must be JSON with an integer status and a string info.
						// Otherwise the JSONException is printed, and neither the handler nor the
						// user hears of it.
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							int status = jsonObject.getInt("status");
							String return_msg = jsonObject.getString("info");

							// Status 1 means records came back. info is passed on untouched as
							// message 101, and the registered handler does the parsing. Any other
							// status only shows a toast.
							if (status == 1) {
								Message msg = new Message();
								msg.what = 101;
								msg.obj = return_msg;
								// mHandler must already be set through setHandler, or this send
								// has no target.
								mHandler.sendMessage(msg);

							} else {
								Toast.makeText(MoneyActivity.this, "没有交易记录啦！",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Closes the dialog first, then shows a plain alert with no retry.
						selectorDialog.cancel();
						new AlertDialog.Builder(MoneyActivity.this)
								.setTitle("消息提示")
								.setMessage("联网失败，请确认是否已联网。")
								.setPositiveButton("确定", null).show();

					}
				});

	}

	// 本月信息，调用接口（与全部明细同一接口，ThismonthFragment只列本月的记录）
	public void show_this_month_list(int int_page) {
		// Differs from show_all_order only in which handler receives message 101 and in the extra
		// debug log.
		RequestParams params = new RequestParams();
		String t = (int) (System.currentTimeMillis() / 1000) + "";
		params.addQueryStringParameter("client_type", "android");
		params.addQueryStringParameter("u", str_user_name);
		params.addQueryStringParameter("q",
				CommonO.toSign(str_user_name, str_password, t));
		params.addQueryStringParameter("t", t);
		// RequestCallBack回调函数需要
		final ProgressDialog selectorDialog = ProgressDialog.show(this, null,
				"提交中，请稍候...", true, false);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				"https://www.repair-service.example/BuyerAppApi/all_account_detail/p/"
						+ int_page, params, new RequestCallBack<String>() {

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
						selectorDialog.cancel();

						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							int status = jsonObject.getInt("status");
							String return_msg = jsonObject.getString("info");
							if (status == 1) {

								Message msg = new Message();
								msg.what = 101;
								msg.obj = return_msg;
								// handler_this_month must be set through set_this_month_handler
								// before this runs.
								handler_this_month.sendMessage(msg);
								Log.d("ssssssssssss", jsonObject.getString("info"));

							} else {
								Toast.makeText(MoneyActivity.this, "没有交易记录啦！",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						selectorDialog.cancel();
						new AlertDialog.Builder(MoneyActivity.this)
								.setTitle("消息提示")
								.setMessage("联网失败，请确认是否已联网。")
								.setPositiveButton("确定", null).show();

					}
				});

	}

	// slide view switch listener
	private ViewPager.OnPageChangeListener vp_money__Listener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Position 0 is this-month; any other position is all.
			if (position == 0) {
				mThismonth.setTextColor(0xff54cb6c);
				mAll.setTextColor(0xff666666);
			} else {
				mAll.setTextColor(0xff54cb6c);
				mThismonth.setTextColor(0xff666666);
			}
		}
	};

	// 菜单响应事件
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known item opens its screen on top of this one without finishing it, including a
		// fresh MoneyActivity for the money item.
		int id = item.getItemId();
		// 切换账号toolbar
		if (id == R.id.account_switchin) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			return true;
		}
		// 我的订单toolbar
		else if (id == R.id.my_order) {
			Intent intent = new Intent(this, MyDingdanActivity.class);
			startActivity(intent);
			return true;
		}
		// 资金管理toolbar
		else if (id == R.id.money_manager) {
			Intent intent = new Intent(this, MoneyActivity.class);
			startActivity(intent);
			return true;
		}
		// 店铺管理toolbar
		else if (id == R.id.account_manager) {
			Intent intent = new Intent(this, AccountManagerActivity.class);
			startActivity(intent);
			return true;
		}
		// 密码修改toolbar
		else if (id == R.id.password_modify) {
			// This branch does not return, so control passes the exit check and reaches super,
			// whose result is returned.
			Intent intent = new Intent(this, ChangepassActivity.class);
			startActivity(intent);
		}
		// 退出程序toolbar
		if (id == R.id.menu_canle) {
			// Ends the whole app process at once rather than closing activities one by one.
			android.os.Process.killProcess(android.os.Process.myPid());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 初始化账户明细的handler
	public void setHandler(Handler handleruse) {
		// Receives message 101 from show_all_order; replacing it redirects later responses.
		this.mHandler = handleruse;
	}

	// 初始化本月收益的handler
	public void set_this_month_handler(Handler handleruse) {
		// Receives message 101 from show_this_month_list; replacing it redirects later responses.
		this.handler_this_month = handleruse;
	}
}
