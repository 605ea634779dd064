/*
 * Lists the user's repair orders page by page and opens a detail screen for a tapped row. onCreate
 * injects views, then initViewAndData binds a MyDingdanAdapter to arrlistOrder, registers this
 * activity as scroll listener and checks the saved login. show_all_order posts a signed request
 * for page int_page, turns each element of the returned info array into a MyDingdanData appended
 * to arrlistOrder, and refreshes the adapter. When a scroll comes to rest on the last row,
 * onScrollStateChanged advances int_page and calls show_all_order again, so pages accumulate in
 * one list.
 */
package zentebex.maijiaban;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import zentebex.maijiaban.adapter.MyDingdanAdapter;
import zentebex.maijiaban.bean.MyDingdanData;
import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.ui.DingdanXiangqingActivity;
import zentebex.maijiaban.ui.LoginActivity;
import zentebex.maijiaban.ui.WaitbackActivity;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * open my order intrface layout
 * */
public class MyDingdanActivity extends Activity implements View.OnClickListener,AbsListView.OnScrollListener {
	/**
	 * Bound by hand after injection; its clicks go to onClick below.
	 */
	private ImageView iv_mydingdan_back;
	public MyDingdanAdapter mordermanageradapter;
	@ViewInject(R.id.ordermanage)
	private ListView mlistview;
	private Common CommonO;
	private int visibleLastIndex = 0; // 可见页面最后一条的整型值
	private String str_user_name;
	private String str_password;
	private ArrayList<MyDingdanData> arrlistOrder = new ArrayList<MyDingdanData>();
	private int int_page = 1;
	/**
	 * One Intent is reused for every row tap. Each tap resets its target class and overwrites the
	 * same three extras (id, addtime and state), so nothing from an earlier tap remains.
	 */
	Intent intent;

	@OnClick(R.id.my_repair)
	public void oncl(View v) {
		// Starts MainActivity on top without finishing this screen.
		Intent intent = new Intent(MyDingdanActivity.this, MainActivity.class);
		startActivity(intent);
	}

	@OnItemClick(R.id.ordermanage)
	private void ordermanage_itemclick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		// position indexes arrlistOrder directly, which matches because the adapter shows that
		// same list in order. "已生成" and "已接单" open WaitbackActivity; "已完成" and every other state
		// open DingdanXiangqingActivity, all with the same three extras.
		if (arrlistOrder.get(position).RepairState.equals("已生成")
				) {
			intent.setClass(MyDingdanActivity.this, WaitbackActivity.class);// 等待回复
			intent.putExtra("id", arrlistOrder.get(position).Repair_id);
			intent.putExtra("addtime", arrlistOrder.get(position).RepairTime);
			intent.putExtra("state", arrlistOrder.get(position).RepairState);
			startActivity(intent);
		} else if (arrlistOrder.get(position).RepairState.equals("已接单")) {// 已接单
			intent.setClass(MyDingdanActivity.this, WaitbackActivity.class);// 维修中

			intent.putExtra("id", arrlistOrder.get(position).Repair_id);
			intent.putExtra("state", arrlistOrder.get(position).RepairState);
			intent.putExtra("addtime", arrlistOrder.get(position).RepairTime);
			startActivity(intent);
		} else if (arrlistOrder.get(position).RepairState.equals("已完成")) {// 已完成
			intent.setClass(MyDingdanActivity.this, DingdanXiangqingActivity.class);
			intent.putExtra("id", arrlistOrder.get(position).Repair_id);
			intent.putExtra("state", arrlistOrder.get(position).RepairState);
			intent.putExtra("addtime", arrlistOrder.get(position).RepairTime);
			startActivity(intent);
		} else {
			intent.setClass(MyDingdanActivity.this, DingdanXiangqingActivity.class);
			intent.putExtra("id", arrlistOrder.get(position).Repair_id);
			intent.putExtra("addtime", arrlistOrder.get(position).RepairTime);
			intent.putExtra("state", arrlistOrder.get(position).RepairState);
			startActivity(intent);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_mydingdan);
		ViewUtils.inject(this); // 注入view和事件
		// Created before any row can be tapped, because ordermanage_itemclick uses this field
		// directly.
		intent = new Intent();
		CommonO = new Common();
		initViewAndData();
	}

	private void initViewAndData() {
		// The adapter is given arrlistOrder itself, so new pages appear by appending to that list
		// and calling notifyDataSetChanged.
		mordermanageradapter = new MyDingdanAdapter(this,
				R.layout.layout_mydingdan_list, arrlistOrder);
		mlistview.setAdapter(mordermanageradapter);
		// Paging depends on this: onScroll records the last visible row, and onScrollStateChanged
		// fetches more.
		mlistview.setOnScrollListener(this);
		iv_mydingdan_back = (ImageView) findViewById(R.id.iv_mydingdan_back);
		iv_mydingdan_back.setOnClickListener(this);
		SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
		String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
		// An empty username or password means not logged in. Both dialog buttons open login or the
		// main screen and then finish this one.
		if (Common.isEmpty(u) || Common.isEmpty(p)) {
			// 如果没有登录
			new AlertDialog.Builder(MyDingdanActivity.this)
					.setTitle("消息提示")
					.setMessage("您没有登录，请先登录！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent_loging = new Intent(
											MyDingdanActivity.this,
											LoginActivity.class);
									startActivity(intent_loging);
									finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent_loging = new Intent(
											MyDingdanActivity.this,
											MainActivity.class);
									startActivity(intent_loging);
									finish();
								}
							}).create().show();
		} else {
			str_user_name = u;
			str_password = p;
			// The first load uses int_page at its initial value of 1.
			show_all_order();
		}
	}

	// 调用接口
	public void show_all_order() {
		RequestParams params = new RequestParams();
		// Seconds since the epoch as text, sent as t and also used in the signature.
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
		// Sent as POST, with every parameter in the query string and the page number in the path.
		http.send(HttpRequest.HttpMethod.POST,
				"https://www.repair-service.example/BuyerAppApi/get_my_repair/p/"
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
						System.out.println(responseInfo.result);
						selectorDialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							int status = jsonObject.getInt("status");
							String return_msg = jsonObject.getString("info");
							Log.v("order_log", return_msg);
							if (status == 1) {
								// With status 1, info is a JSON array encoded as a string, so it
								// is parsed again here. Each element is then read as a string and
								// reparsed as an object.
								JSONArray jsonObjectOrderList = new JSONArray(
										return_msg);
								for (int i = 0; i < jsonObjectOrderList
										.length(); i++) {
									JSONObject Info = new JSONObject(
											jsonObjectOrderList.getString(i));

									// Fills the bean from id, order_no, address, addtime,
									// product_name and rostatus. A missing key throws and ends
									// parsing of this response.
									MyDingdanData orderO = new MyDingdanData();
									orderO.Repair_id = Info.getString("id")
											+ "";
									orderO.DingdanNum = Info
											.getString("order_no") + "";
									orderO.RepairAddress = Info
											.getString("address") + "";
									orderO.RepairPhoto = "11";
									orderO.RepairTime = Info
											.getString("addtime") + "";
									orderO.product_name = Info
											.getString("product_name") + "";
									orderO.RepairState = Info
											.getString("rostatus") + "";
									Log.v("order_log", "Repair_id---------->"
											+ Info.getString("id"));
									Log.v("order_log", "DingdanNum---------->"
											+ Info.getString("order_no"));
									// Rows are appended, never replaced, so each page extends what
									// is already shown.
									arrlistOrder.add(orderO);
								}
								mordermanageradapter.notifyDataSetChanged();
							}
							else{
								// Example: scrolling to the end requests page 3. If that page has
								// no rows, int_page goes back to 2, so the next scroll asks for
								// page 3 again. Page 1 is never decremented.
								if (int_page > 1) int_page--;// 已无下一页，下次滚动再取这一页
								Toast.makeText(MyDingdanActivity.this, " "+return_msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Closes the dialog before reporting the network failure. int_page keeps
						// its incremented value, unlike in the empty-page branch.
						selectorDialog.cancel();
						new AlertDialog.Builder(MyDingdanActivity.this)
								.setTitle("消息提示")
								.setMessage("联网失败，请确认是否已联网。")
								.setPositiveButton("确定", null).show();

					}
				});

	}

	@Override
	public void onClick(View v) {
		// iv_mydingdan_back is registered with this listener in initViewAndData; it opens
		// MainActivity rather than finishing this screen.
		Intent intent = new Intent(MyDingdanActivity.this,
				MainActivity.class);
		startActivity(intent);
	}

	// 菜单响应事件
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// 切换账号toolbar
		if (id == R.id.account_switchin) {
			// Each known item opens its screen on top of this one without finishing it.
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
			// This branch does not return, so control passes the exit check and reaches super.
			Intent intent = new Intent(this, ChangepassActivity.class);
			startActivity(intent);
		}
		// 退出程序toolbar
		if (id == R.id.menu_canle) {
			// Ends the whole app process at once.
			android.os.Process.killProcess(android.os.Process.myPid());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 20 rows loaded the last index is 19. If onScroll last recorded rows 12 to
		// 19 on screen, visibleLastIndex is 19, and an idle state triggers the next page.
		int itemsLastIndex = mordermanageradapter.getCount() - 1; // 数据集最后一项的索引
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == itemsLastIndex) {
			// Incremented before the request so that show_all_order reads the new page; an empty
			// page undoes this in onSuccess.
			int_page = int_page + 1;
			show_all_order();

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last row on screen. For example, first row 12 with 8 rows visible gives 19.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
