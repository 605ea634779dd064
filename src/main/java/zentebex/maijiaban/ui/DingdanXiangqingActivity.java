/*
 * Shows the details of one repair order to a buyer who is logged in. onCreate reads the order id
 * from the launching Intent and, if it is non-empty, Init loads the saved username and password
 * and either calls show_detail or asks the user to log in. show_detail sends a signed GET request
 * and, when the status is "1", fills in the contact, product, payment, rating, remark and up to
 * four photos from the "info" object. Three radio buttons and a MyScrollLayout stay in step: a
 * click snaps the layout to page 0, 1 or 2, and OnViewChange checks the matching button when the
 * page changes.
 */
package zentebex.maijiaban.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.AccountManagerActivity;
import zentebex.maijiaban.ChangepassActivity;
import zentebex.maijiaban.MoneyActivity;
import zentebex.maijiaban.MyDingdanActivity;
import zentebex.maijiaban.R;
import zentebex.maijiaban.commom.Common;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DingdanXiangqingActivity extends Activity implements OnViewChangeListener{
@ViewInject(R.id.linearlayout_mingxi)
private LinearLayout linnearlayout_mingxi;
@ViewInject(R.id.linearlayout_pingjia)
private LinearLayout linnearlayout_pingjia;
@ViewInject(R.id.linearlayout_tousu)
private LinearLayout linnearlayout_tousu;
@ViewInject(R.id.iv_detailed_back)
private ImageView iv_detailed_back;
@ViewInject(R.id.rb_mingxi)
private RadioButton rb_mingxi;
@ViewInject(R.id.rb_pingjia)
private RadioButton rb_pingjia;
@ViewInject(R.id.rb_tousu)
private RadioButton rb_tousu;

@ViewInject(R.id.tv_repair_state)
private TextView tv_repair_state;
@ViewInject(R.id.tv_mingxi_tousu)
private TextView tv_mingxi_tousu;
@ViewInject(R.id.tv_phone_num)
private TextView tv_phone_num;
@ViewInject(R.id.repair_what)
private TextView repair_what;
@ViewInject(R.id.tv_all_pay_money)
private TextView tv_all_pay_money;
@ViewInject(R.id.tv_name)
private TextView tv_name;        
@ViewInject(R.id.iv_shifu)
private TextView iv_shifu;       
@ViewInject(R.id.tv_xiangqing_pingjia)  //运用于评价level
private TextView tv_xiangqing_pingjia;    
@ViewInject(R.id.rab_pingjia_yours)
private RatingBar rab_pingjia_yours;
@ViewInject(R.id.wait_repair_box)
private RelativeLayout wait_repair_box;  
@ViewInject(R.id.tv_repair_infor)
private TextView tv_repair_infor;  
@ViewInject(R.id.xiangqing)
private LinearLayout xiangqing;  
@ViewInject(R.id.iv_one_tousu)
private ImageView iv_one_tousu;

@ViewInject(R.id.iv_two_tousu)
private ImageView iv_two_tousu;

@ViewInject(R.id.iv_three_tousu)
private ImageView iv_three_tousu;

@ViewInject(R.id.iv_four_tousu)
private ImageView iv_four_tousu;
private Common common;
/**
 * id is the order id that show_detail appends to the request URL; both values come from Intent
 * extras of the same names.
 */
private String id,state;
/**
 * Init fills these credentials from shared preferences before calling show_detail, which reads
 * them to build the request.
 */
private String str_user_name;
private String str_password;

 String TAG = DingdanXiangqingActivity.class.getName();
 BitmapUtils bitmapUtils ;

@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.xiangqing);
ViewUtils.inject(this);
common = new Common();
 Intent intent = getIntent();
 id = intent.getStringExtra("id");
 state = intent.getStringExtra("state");

 
 // With an empty or missing id, no request is sent and the screen keeps its layout defaults.
 if(!Common.isEmpty(id)){
 Init();
 }
 // Created after Init, but the request's response callback cannot run until onCreate has returned
 // on the UI thread, so this is still in time.
 bitmapUtils = new BitmapUtils(this);
 

// Assigned after Init; only the click handler and the page-change callback use it, and both run
// later.
mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
	mScrollLayout.SetOnViewChangeListener(this);
}

/**
 * Each radio button snaps the scroll layout to its page index, which fires OnViewChange and keeps
 * the checked button in step.
 */
@OnClick({R.id.iv_detailed_back, R.id.rb_mingxi,R.id.rb_pingjia ,R.id.rb_tousu})
private void OnClick(View v) {
switch (v.getId()) {
case R.id.iv_detailed_back:
finish();
break;
case R.id.rb_mingxi:
	mScrollLayout.snapToScreen(0);
break;
case R.id.rb_pingjia:
	mScrollLayout.snapToScreen(1);
break;
case R.id.rb_tousu:
	mScrollLayout.snapToScreen(2);
break;
}
}


private void show_detail(){
	final ProgressDialog  selectorDialog = ProgressDialog.show(this, null,"获取订单详情中，请稍候...", true, false);

	// Keeps the first ten digits of the millisecond clock, which is whole seconds while the clock
	// has thirteen digits, e.g. 1700000000123 becomes "1700000000".
	String t = String.valueOf(System.currentTimeMillis()).substring(0, 10);
	String u = str_user_name;
	String p = str_password;
	// The path carries the timestamp, username, the value from common.toSign over username,
	// password and timestamp, and the order id; the password is not sent on its own.
	String str_url = "https://www.repairdesk.example/BuyerAppApi/get_repair_detail/client_type/android/t/" +
			t + "/u/"+u+"/q/"+common.toSign(u,p,t)+"/id/"+id;

	HttpUtils http_get = new HttpUtils();
	http_get.send(HttpRequest.HttpMethod.GET,
			str_url,
			new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long total, long current,
									  boolean isUploading) {

					// Shown again on each progress callback; calling show on a dialog that is
					// already showing leaves it as it is.
					selectorDialog.show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> info) {
					// Dismissed before parsing, so the dialog also closes when the JSON handling
					// fails below.
					selectorDialog.cancel();
					System.out.println(info.result);
					try {
						JSONObject jo = Common.toJSONObject(info.result);
						// Any status other than "1" only shows the failure toast and leaves the
						// fields unchanged.
						if(jo.getString("status").equals("1")){
							// Every getString below throws JSONException when its key is absent,
							// which stops filling the rest of the fields and shows the network
							// toast. The name uses clianxiren and falls back to creal_name when
							// that is empty.
							JSONObject jo_info=jo.getJSONObject("info");
							//联系人姓名
							if(!Common.isEmpty(jo_info.getString("clianxiren"))){
								tv_name.setText(jo_info.getString("clianxiren"));
							}else{
								if(!Common.isEmpty(jo_info.getString("creal_name"))){
									tv_name.setText(jo_info.getString("creal_name"));
								}
							}
							//联系人电话
						if(!Common.isEmpty(jo_info.getString("cphone"))){
							tv_phone_num.setText(jo_info.getString("cphone"));
						}
							
							//product_name 商品名称
						if(!Common.isEmpty(jo_info.getString("product_name"))){
							repair_what.setText(jo_info.getString("product_name"));
							tv_repair_infor.setText("您维修的产品信息："+jo_info.getString("product_name"));
						}
						
						//支付款
						if(!Common.isEmpty(jo_info.getString("second_payment"))){
							tv_all_pay_money.setText("最终共支付  ￥"+jo_info.getString("second_payment") + " 元");
						}
						//level_pingfen 评分星级
						if(!Common.isEmpty(jo_info.getString("level_pingfen"))){
							// The score is used as a whole number of stars, and getPingFenName
							// turns it into its description.
							int pingfen=Integer.valueOf(jo_info.getString("level_pingfen"));
							rab_pingjia_yours.setRating(pingfen);
							tv_xiangqing_pingjia.setText(getPingFenName(pingfen));
						}
						//content 备注信息
						if(!Common.isEmpty(jo_info.getString("content"))){
							tv_mingxi_tousu.setText(jo_info.getString("content"));
						}

							//Imgs 图片，最多显示四张
						if (!jo_info.isNull("Imgs")) {
							// At most four photos are shown. JSONArray.isNull is true for an index
							// past the end, so an array of two fills only the first two views and
							// the rest keep their layout visibility. Each element is a JSON string
							// whose img_original path is appended to the site host.
							JSONArray arr_img = jo_info.getJSONArray("Imgs");
							
							//index jsonArray数组的下标值
							if (!arr_img.isNull(0)) {
								
								iv_one_tousu.setVisibility(View.VISIBLE);
								JSONObject jo_img = Common.toJSONObject(arr_img.getString(0));	
								String s="http://www.repairdesk.example/"+jo_img.getString("img_original");
							    
								bitmapUtils.display(iv_one_tousu,
										"http://www.repairdesk.example/"+jo_img.getString("img_original"));
							}

							if (!arr_img.isNull(1)) {
								JSONObject jo_img = Common.toJSONObject(arr_img.getString(1));
								bitmapUtils.display(iv_two_tousu,
										 "http://www.repairdesk.example/"+jo_img.getString("img_original"));
								iv_two_tousu.setVisibility(View.VISIBLE);
							}
							if (!arr_img.isNull(2)) {
								JSONObject jo_img = Common.toJSONObject(arr_img.getString(2));
								bitmapUtils.display(iv_three_tousu,
										 "http://www.repairdesk.example/"+jo_img.getString("img_original"));
								iv_three_tousu.setVisibility(View.VISIBLE);
							}
							if (!arr_img.isNull(3)) {
								JSONObject jo_img = Common.toJSONObject(arr_img.getString(3));
								bitmapUtils.display(iv_four_tousu,
										"http://www.repairdesk.example/"+jo_img.getString("img_original"));
								iv_four_tousu.setVisibility(View.VISIBLE);
							}
						}
						 //member_img 员工图片地址
						if(!Common.isEmpty(jo_info.getString("member_img"))){
							 // Loads the technician's photo from the member_img path on the same
							 // host.
							 bitmapUtils.display(iv_shifu,"http://www.repairdesk.example/"+jo_info.getString("member_img"));
						 
						}
							
						} else {
							Toast.makeText(DingdanXiangqingActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A malformed or incomplete response shows the same toast as a lost
						// connection.
						e.printStackTrace();
						Toast.makeText(DingdanXiangqingActivity.this,"网络无法连接，请重试。", Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					// Transport failures close the dialog and show a toast; the screen keeps its
					// defaults.
					selectorDialog.cancel();
					Toast.makeText(DingdanXiangqingActivity.this, "联网失败，请确认是否已联网。", Toast.LENGTH_SHORT)
							.show();
				}

	});
}


	//获取评分的描述
	private String getPingFenName(int id) {
		// Scores outside 1 to 5, such as 0, fall through the switch and produce an empty string.
		String str = "";
		switch (id) {
		case 1:
			str = "很不满意，差得太离谱，与描述的严重不符，非常不满";
			break;
		case 2:
			str = "不满意，水平比较差，与描述的不符，不满意";
			break;
		case 3:
			str = "一般，水平一般，没有描述的那么好";
			break;
		case 4:
			str = "满意，水平不错，与描述的基本一致，还是挺满意的";
			break;
		case 5:
			str = "很满意，水平非常好，与描述的完全一致，非常满意";
			break;
		}
		return str;
	}
	
	//需要联网的Init()
	private void Init() {

		// Both saved values must be non-empty; if either is missing, the login prompt is shown
		// instead of the request.
		SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG",MODE_PRIVATE);
		String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
		String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
	
		if (!Common.isEmpty(u) && !Common.isEmpty(p)) {
			str_user_name = u;
			str_password = p;
		show_detail();
		} else {
			new AlertDialog.Builder(this).setTitle("消息提示")
					.setMessage("您没有登录，请先登录！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Opens the login screen on top of this one. Init is not run again from here,
					// so the details are only requested when this activity is created again.
					Intent intent_loging=new Intent(DingdanXiangqingActivity.this, LoginActivity.class);
					startActivity(intent_loging);
			
				}
			}).create().show();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This local id hides the order-id field for the rest of the method.
		int id = item.getItemId();
		if(id == R.id.account_switchin){
			Intent intent=new Intent(this,LoginActivity.class);
			startActivity(intent);
		}
		else if(id == R.id.my_order) {
				Intent intent=new Intent(this,MyDingdanActivity.class);
				startActivity(intent);
			}
		else if(id == R.id.money_manager){
			Intent intent=new Intent(this,MoneyActivity.class);
			startActivity(intent);
		}
		else if(id == R.id.account_manager){
			Intent intent=new Intent(this,AccountManagerActivity.class);
			startActivity(intent);
		}
		else {
			// The password item opens ChangepassActivity. Because it is not menu_canle, it then
			// also reaches the else branch and returns the superclass result instead of true.
			if(id == R.id.password_modify){
				Intent intent=new Intent(this,ChangepassActivity.class);
				startActivity(intent);
			}
			if(id == R.id.menu_canle){
				// Ends the whole app process, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else {
				return super.onOptionsItemSelected(item);
			}
		}
		
			// Reached for the first four items and menu_canle, marking them as handled.
			return true;
		}
	
	/**
	 * Pages 0, 1 and 2 match the rb_mingxi, rb_pingjia and rb_tousu buttons.
	 */
	private MyScrollLayout mScrollLayout;

	@Override
	public void OnViewChange(int view) {
		
		// Any other page index leaves the radio buttons unchanged.
		if(view==0){
		rb_mingxi.setChecked(true);
		}
		else if(view==1){
			rb_pingjia.setChecked(true);
		}
		else if(view==2) {
			rb_tousu.setChecked(true);
		}
	}
}
