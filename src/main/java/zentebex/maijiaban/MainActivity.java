/*
 * Shows a Baidu map centred on the device's location, a slide menu of account entries, and a
 * bottom dialog for picking the appliance to repair. onCreate injects views through xUtils, sets
 * up the map and the location client, refreshes the login tab from the "SHARE_LOGIN_TAG"
 * preferences, and asks the server for a session id. Those preferences are the shared state here:
 * the stored username and password decide whether menu entries open their screen or the login
 * screen, logout removes them, and the session id and WeChat token are written into them with
 * timestamps. Each location fix redraws the own-position marker. A marker click requests a token
 * and fills the message panel from the marker's extras.
 */
package zentebex.maijiaban;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.commom.UtilSharedPreferences;
import zentebex.maijiaban.ui.LoginActivity;
import zentebex.maijiaban.ui.SlideMenu;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	@ViewInject(R.id.iv_main_void)
	private ImageView iv_main_void;
	@ViewInject(R.id.et_main_input)
	private LinearLayout et_main_input;// 正在搜索:点击后弹出选择修哪个
	@ViewInject(R.id.iv_main_order)
	private ImageView iv_main_order;
	@ViewInject(R.id.iv_main_center)
	private ImageView iv_main_center;
	private Intent intent;
	/**
	 * Time of the last accepted back press, checked against a 2000 ms window in onKeyDown; it
	 * starts at 0, so the first press always shows the toast.
	 */
	private long exitTime;
	private SlideMenu slideMenu;
	private MapView mMapView;// 百度地图地图控件
	private BaiduMap mBaiduMap;// 百度地图控制层
	/**
	 * Keeps zoom 11 from init_baidu_map; each location fix sets its target.
	 */
	private MapStatus.Builder bmMapStatus;
	private GeoCoder gGeoCoder; // 百度地址反查
	private GeoCodeOption gGeoCodeOption;
	private BitmapDescriptor bdSelf;// 自己的图标
	private BitmapDescriptor bdMsg;// 待处理短信的图标
	private BitmapDescriptor bdMsgHidden;// 已处理短信的图标
	private OverlayOptions optionSelf;
	private ImageView ivMapView;
	Bundle user;

	private int mvMapViewWidth = 80;
	private int mvMapViewHeigh = 80;
	private Handler handler;// 不同线程之间交互数据用的
	private boolean is_has_new_msg = false;// 是否有新短信
	private Overlay hiden_orerlay = null;
	private TextView tv_show_msg;// 在地图上显示短信
	private LinearLayout ll_show_msg;// 在地图上显示短信tv的ll
	/**
	 * Shared by every call of get_token and only ever incremented, so once five retries have been
	 * scheduled, later failures schedule nothing for the life of this activity.
	 */
	private int int_get_token_sum = 0;// 获得微信token的尝试次数
	/**
	 * Replaced on each location fix so that only one own-position marker stays on the map.
	 */
	private Overlay oSelf = null;// 我所在的位置的标记
	private boolean is_close = false;// 是否修修结束关闭状态
	JSONObject jo_show_state;// 是否只修修的状态值
	RelativeLayout rl_show_state;// 关闭或恢复打开状态按钮
	Button btn_close_state;
	private Common CommonO;
	private LatLng locResult;
	/**
	 * Registered with mLocationClient in init_baidu_map; it receives a fix at most once per scan
	 * span.
	 */
	public BDLocationListener myListener = new MyLocationListener();
	public LocationClient mLocationClient = null;// 获得用户当前位置的类
	private int iResult = 0;// 用户的逆地址反查 0未开始 1:查询不到 2:查询到
	private String field_id = "1";
	// 用户选择部分
	private AlertDialog settingDiaLog;
	private ImageView btn_xiyiji;
	private ImageView btn_bingxiang;
	private ImageView btn_reshuiqi;
	private ImageView btn_kongtiao;
	private ImageView btn_sound;
	private ImageView btn_paobuji;
	private ImageView btn_meiqizao;
	private ImageView btn_phone;
	private ImageView btn_more;
	/**
	 * Set to 1 to 4 before login_yes_or_no, so LoginActivity gets it as the "startflag" extra and
	 * can tell which entry the user asked for.
	 */
	private int startFlag;
	// 界面
	@ViewInject(R.id.linear_login_tab)
	private LinearLayout linear_login_tab;
	@ViewInject(R.id.tv_login_tab)
	private TextView tv_login_tab;
	@ViewInject(R.id.btn_exit_login)
	private Button btn_exit_login;
	@ViewInject(R.id.exit_login)
	private RelativeLayout exit_login;
	@ViewInject(R.id.login_no_view)
	private View login_no_view;
	@ViewInject(R.id.linear_will_login)
	private LinearLayout linear_will_login;
	@ViewInject(R.id.tv_self_account)
	private TextView tv_self_account;
	@ViewInject(R.id.tv_my_dingdan)
	private LinearLayout tv_my_dingdan;
	@ViewInject(R.id.tv_money_guanli)
	private LinearLayout tv_money_guanli;
	@ViewInject(R.id.tv_account_guanli)
	private LinearLayout tv_account_guanli;
	@ViewInject(R.id.tv_repair_pasw)
	private LinearLayout tv_repair_pasw;
	@ViewInject(R.id.tv_about_repair)
	private LinearLayout tv_about_repair;

	/**
	 * One xUtils click handler for every listed view, dispatched on the view id; the local intent
	 * is used only by the about and logout branches.
	 */
	@OnClick({ R.id.iv_main_void, R.id.iv_main_center, R.id.et_main_input,R.id.iv_main_order,R.id.linear_login_tab,R.id.tv_my_dingdan
		,R.id.tv_money_guanli,R.id.tv_account_guanli,R.id.tv_repair_pasw,R.id.tv_about_repair,R.id.btn_exit_login})
	public void Click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		// 点击中间菜单的点击
		case R.id.iv_main_center:
			// Toggles the slide menu: if the main screen is showing, the menu is opened, otherwise
			// it is closed.
			if (this.slideMenu.isMainScreenShowing()) {
				this.slideMenu.openMenu();
			} else {
				this.slideMenu.closeMenu();
			}
			break;
		// 点击非按钮的点击
		case R.id.iv_main_void:
			new AlertDialog.Builder(this)
					.setTitle("消息提示")
					.setMessage("该功能暂未开放，请等待后续版本！")
					.setPositiveButton("确定", null).show();
			break;
		// 输入框点击
		case R.id.et_main_input:
			// 去掉输入键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(et_main_input.getWindowToken(), 0); 
			// 初始化
			settingDiaLog = new AlertDialog.Builder(this).create();
			settingDiaLog.show();
			settingDiaLog.setContentView(R.layout.spinner_create);
			settingDiaLog.setCanceledOnTouchOutside(false);
			Window window = settingDiaLog.getWindow();
			// Pins the picker to the bottom of the screen; setCanceledOnTouchOutside(false) means
			// a touch outside does not dismiss it.
			window.setGravity(Gravity.BOTTOM);
			btn_xiyiji = (ImageView) settingDiaLog.findViewById(R.id.btn_xiyiji);
			btn_bingxiang = (ImageView) settingDiaLog.findViewById(R.id.btn_bingxiang);
			btn_reshuiqi = (ImageView) settingDiaLog.findViewById(R.id.btn_reshuiqi);
			btn_kongtiao = (ImageView) settingDiaLog.findViewById(R.id.btn_kongtiao);
			btn_meiqizao = (ImageView) settingDiaLog.findViewById(R.id.btn_meiqizao);
			btn_paobuji = (ImageView) settingDiaLog.findViewById(R.id.btn_paobuji);
			btn_sound = (ImageView) settingDiaLog.findViewById(R.id.btn_sound);
			btn_phone = (ImageView) settingDiaLog.findViewById(R.id.btn_phone);
			btn_more = (ImageView) settingDiaLog.findViewById(R.id.btn_more);
			// Each appliance button opens ChoiceTimeActivity with its label as the "product_name"
			// extra, then dismisses the dialog so it is not left open behind the next screen.
			btn_xiyiji.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					i01.putExtra("product_name", "洗衣机");
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			btn_bingxiang.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					i01.putExtra("product_name", "冰箱");
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			btn_reshuiqi.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					i01.putExtra("product_name", "热水器");
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			btn_kongtiao.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					i01.putExtra("product_name", "空调");
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			btn_sound.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					i01.putExtra("product_name", "音响");
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			btn_paobuji.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					i01.putExtra("product_name", "跑步机");
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			btn_meiqizao.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					i01.putExtra("product_name", "燃气灶");
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			btn_phone.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					i01.putExtra("product_name", "手机");
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			// The "more" entry opens ChoiceTimeActivity with no "product_name" extra, so the next
			// screen starts with no product chosen.
			btn_more.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i01 = new Intent(MainActivity.this,ChoiceTimeActivity.class);
					startActivity(i01);
					settingDiaLog.dismiss();
				}});
			break;
		case R.id.iv_main_order:
			// This entry passes "flog" = "from_y" in place of a product name.
			Intent i4 = new Intent(this, ChoiceTimeActivity.class);
			i4.putExtra("flog", "from_y");
			startActivity(i4);
			break;
		// 登录
		case R.id.linear_login_tab:
			Intent ilog = new Intent(this, LoginActivity.class);
			startActivity(ilog);
			break;
		case R.id.tv_my_dingdan:
			// Flags map to targets: 1 orders, 2 money, 3 account management, 4 password change.
			startFlag =1;
			login_yes_or_no(MyDingdanActivity.class);	
			
			break;
		case R.id.tv_money_guanli:
			startFlag =2;
			login_yes_or_no(MoneyActivity.class);
			
			break;
		case R.id.tv_account_guanli:
			startFlag =3;
			login_yes_or_no(AccountManagerActivity.class);
			
			break;
		case R.id.tv_repair_pasw:
			startFlag = 4;
			login_yes_or_no(ChangepassActivity.class);
			break;
		// 关于
		case R.id.tv_about_repair:
			
			intent.setClass(MainActivity.this,AboutActivity.class);
			startActivity(intent);
			break;
		// 退出登录
		case R.id.btn_exit_login:
			// Clears the stored credentials first, then starts MainActivity again so the login tab
			// is rebuilt from the emptied preferences.
			close_all();
			tv_self_account.setText("请登录");
			intent.setClass(MainActivity.this,MainActivity.class);
			startActivity(intent);
			break;
			
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, and the map SDK must be initialised
		// before the layout with the MapView is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_main);
		// Injection has to follow setContentView so the annotated fields resolve, and it must come
		// before init_share, which writes to those views.
		ViewUtils.inject(this);
		this.slideMenu = (SlideMenu) this.findViewById(R.id.slide_menu);
		CommonO = new Common();
		init_baidu_map();	
		init_share();
		get_session_id();// 获得session_id

	}
	
	/**
	 * Treats the user as logged in only if both the stored username and the stored password are
	 * non-empty. Otherwise it shows a toast and opens LoginActivity with startFlag; when both are
	 * set it opens cls directly.
	 */
	private void login_yes_or_no(Class cls){
		
		SharedPreferences MAP_LOGIN = MainActivity.this.getSharedPreferences(
				"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
 		String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
 		if(Common.isEmpty(u) || Common.isEmpty(p)){
 			Toast.makeText(this, "您还没有登录，请先登录", Toast.LENGTH_SHORT).show();
 			Intent intent=new Intent(this, LoginActivity.class);
 			intent.putExtra("startflag", startFlag);
			startActivity(intent);
 		}else{
 			Intent money=new Intent(this, cls);
			startActivity(money);
 		}
	}

	/**
	 * Syncs the slide menu with the stored credentials: when both are set the tab reads account
	 * switching, the logout button shows and the username is displayed; otherwise the logout
	 * button is hidden. login_no_view is made visible in both branches.
	 */
	void init_share(){
		SharedPreferences MAP_LOGIN = MainActivity.this.getSharedPreferences(
				"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
 		String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
 		if(!(Common.isEmpty(u) || Common.isEmpty(p))){
 			// 登录了
 			login_no_view.setVisibility(View.VISIBLE);
 			this.tv_login_tab.setText("帐号切换");
 			this.btn_exit_login.setVisibility(View.VISIBLE);
 			tv_self_account.setText(u);
 		}else{
 			login_no_view.setVisibility(View.VISIBLE);
 			this.tv_login_tab.setText("帐号登录");
 			this.btn_exit_login.setVisibility(View.GONE);
 		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Runs again on every start, so coming back from LoginActivity or after a logout shows the
		// current login state.
		init_share();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key toggles the slide menu; returning false tells Android not to show an
		// options menu.
		if (this.slideMenu.isMainScreenShowing()) {
			this.slideMenu.openMenu();
		} else {
			this.slideMenu.closeMenu();
		}

		return false;
	}

	private void init_baidu_map() {
		// The forward-geocode listener writes locResult and iResult; those fields are read nowhere
		// else here.
		gGeoCoder = GeoCoder.newInstance();
		gGeoCodeOption = new GeoCodeOption();
		gGeoCoder.setOnGetGeoCodeResultListener(new GetGeoCoderResultListener());
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.removeViewAt(2);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListeners());
		// 设置放大级别
		bmMapStatus = new MapStatus.Builder().zoom(11);
		bdSelf = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_green_sprite_order_msg);
		bdMsg = BitmapDescriptorFactory.fromResource(R.drawable.marker_red_sprite);
		bdMsgHidden = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_bright_sprite);

		
		
		// 百度定位
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		// Fixes come back in bd09ll coordinates, so they go straight into map LatLng values. A
		// scan span of 60000 ms gives about one fix a minute, and an address is requested with
		// each fix.
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setProdName("demo");
		option.setScanSpan(60000);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(myListener);
		// 获取用户位置坐标
		mLocationClient.start();
		// 百度定位结束

	}

	/**
	 * Posted with a delay on a Handler, so a retry of get_token runs later instead of inside the
	 * failing callback.
	 */
	private Runnable run_get_token = new Runnable() {
		public void run() {
			get_token();
		}
	};// 稍后重试，不阻塞界面线程

	/**
	 * 从微信接口获取access_token，失败时重试
	 * 
	 */

	public void get_token() {
		String str_token_url = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=YOUR_WX_APPID&secret=YOUR_WX_SECRET";
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, str_token_url, null,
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
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.has("access_token")) {
								String access_token = jsonObject
										.getString("access_token");
								SharedPreferences MAP_LOGIN = MainActivity.this
										.getSharedPreferences("SHARE_LOGIN_TAG",
												Context.MODE_PRIVATE);
								// Token and time are written in two separate commits, one editor
								// each.
								MAP_LOGIN.edit()
										.putString("WX_ACCESS_TOKEN",
												access_token).commit();
								MAP_LOGIN.edit()
								.putLong("WX_ACCESS_TIME",
												System.currentTimeMillis()).commit();
							} else {								
								if (int_get_token_sum++ < 5) {
									new Handler().postDelayed(run_get_token, int_get_token_sum * 1000);
								}
							}
						} catch (JSONException e) {
							if (int_get_token_sum++ < 5) {
								new Handler().postDelayed(run_get_token, int_get_token_sum * 1000);
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (int_get_token_sum++ < 5) {
							new Handler().postDelayed(run_get_token, int_get_token_sum * 1000);
						}
					}
				});

	}
	/**
	 * Removes only the username and password; SESSION_ID and the WeChat token remain in the same
	 * preferences.
	 */
	protected void close_all() {
		SharedPreferences.Editor spEdit = UtilSharedPreferences.getSharedPreferences(this,"SHARE_LOGIN_TAG").edit();
		spEdit.remove("MAP_LOGIN_USERNAME");
		spEdit.remove("MAP_LOGIN_PASSWORD");
		spEdit.commit();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Starts as true, so when not logged in the toast shows and the selection is still
		// reported as handled.
		boolean is_run = true;
		SharedPreferences MAP_LOGIN = MainActivity.this.getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
 		String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
 		if(!(Common.isEmpty(u) || Common.isEmpty(p)))
 		{  
			int id = item.getItemId();
			if (id == R.id.account_switchin) {
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				 startActivity(intent);
				}else if (id == R.id.my_order) {
					Intent intent = new Intent(MainActivity.this, MyDingdanActivity.class);
					 startActivity(intent);
				}
			   else if (id == R.id.money_manager) {
					Intent intent = new Intent(MainActivity.this, MoneyActivity.class);
					 startActivity(intent);
				}
			   else if (id == R.id.account_manager) {
					Intent intent = new Intent(MainActivity.this, AccountManagerActivity.class);
					 startActivity(intent);
				} else {
					// password_modify starts its screen and then also reaches the menu_canle check
					// below; since the ids differ, it goes on to super as well.
					if (id == R.id.password_modify) {
						Intent intent = new Intent(MainActivity.this,ChangepassActivity.class);
						 startActivity(intent);
					}
					if (id == R.id.menu_canle) {
						// Kills the whole process at once, with no finish() or onDestroy, so the
						// location client is not stopped first.
						android.os.Process.killProcess(android.os.Process.myPid()); // 关闭app程序
					} else{
						is_run = super.onOptionsItemSelected(item);
					}
				}
 		}
 		else
 		{
 			Toast.makeText(this, " 您还没有登录，请先登录  ", Toast.LENGTH_SHORT).show();
 		}
	
		return is_run;
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.slideMenu.openMenu();
	}

	@Override
	protected void onDestroy() {
		// The location client is stopped before super.onDestroy so that no more fixes are sent to
		// this listener and map.
		mLocationClient.stop();
		super.onDestroy();
	}

	boolean isExit;

	// 再按一次退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Two presses within 2000 ms leave the app. For example, presses at t and t+1500 give
			// 1500 ≤ 2000, so HOME is launched; presses 2500 ms apart show the toast again and
			// reset exitTime.
			if ((System.currentTimeMillis() - this.exitTime) > 2000L) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				this.exitTime = System.currentTimeMillis();
				return true;
			}
			// Sends the user to the home screen instead of finishing, so this activity stays in
			// its task.
			this.intent = new Intent("android.intent.action.MAIN");
			this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.intent.addCategory("android.intent.category.HOME");
			startActivity(this.intent);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Fetches a session id once per onCreate. If "status" is "1", "info" is stored as SESSION_ID
	 * together with SESSION_TIME. A failed request or JSON error is ignored and not retried, and
	 * the outer catch covers only exceptions thrown while starting the request.
	 */
	private void get_session_id() {
		try {
			HttpUtils http_get = new HttpUtils();
			http_get.send(HttpRequest.HttpMethod.GET,"https://www.buyer-app.example/BuyerAppApi/get_session_id/client_type/android/",
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
						}
						@Override
						public void onFailure(HttpException error, String msg) {
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							try {
								JSONObject jo = Common
										.toJSONObject(responseInfo.result);
								if (jo.getString("status").equals("1")) {
									String session_id = jo
											.getString("info");
									SharedPreferences MAP_LOGIN = MainActivity.this
											.getSharedPreferences(
													"SHARE_LOGIN_TAG",
													Context.MODE_PRIVATE);
									MAP_LOGIN.edit()
											.putString("SESSION_ID",
													session_id).commit();
									MAP_LOGIN.edit()
										.putLong("SESSION_TIME",
											System.currentTimeMillis()).commit();
								}
							} catch (JSONException e) {
							}
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 根据地址获得坐标 */
	public class GetGeoCoderResultListener implements OnGetGeoCoderResultListener {

		@Override
		synchronized public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				iResult = 1;
			} else {
				locResult = result.getLocation();
				iResult = 2;
			}

		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result != null
					&& result.error != SearchResult.ERRORNO.NO_ERROR) {

			}
		}
	}
/* 初始用户的位置 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is dropped, and while is_close is true every fix is ignored, so the map
			// stops following the device.
			if (location == null || is_close) {
				return;
			}
			LatLng hmLatLng = new LatLng(location.getLatitude(),
					location.getLongitude());
			// 设置中心点
			bmMapStatus.target(hmLatLng);
			MapStatusUpdateFactory.newMapStatus(bmMapStatus.build());
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
					.newLatLngZoom(hmLatLng, 11);
			// The own marker carries its latitude and longitude in its extra info, under the keys
			// "lat" and "lng".
			Bundle bundel_oSelf = new Bundle();
			bundel_oSelf.putDouble("lat", location.getLatitude());
			bundel_oSelf.putDouble("lng", location.getLongitude());

			if (oSelf == null) {
				OverlayOptions optionSelf = new MarkerOptions().position(hmLatLng)
						.icon(bdSelf).title("is_me");
				oSelf = mBaiduMap.addOverlay(optionSelf);
			} else {
				try {
					// If removing the previous marker throws, the exception is swallowed and the
					// new marker is still added and stored in oSelf.
					oSelf.remove();
				} catch (Exception e) {
				}
				OverlayOptions optionSelf = new MarkerOptions().position(hmLatLng)
						.icon(bdSelf).title("is_me");
				oSelf = mBaiduMap.addOverlay(optionSelf);
			}
			oSelf.setExtraInfo(bundel_oSelf);
			// Moves the camera to the fix at zoom 11 each time, so any pan the user made is undone
			// on every update.
			mBaiduMap.setMapStatus(mapStatusUpdate);
			
		}
	}


public class OnMarkerClickListeners implements BaiduMap.OnMarkerClickListener{
	@Override
	public boolean onMarkerClick(Marker oMarker) {
		// Requests a WeChat token on every marker click, including clicks on the own-position
		// marker.
		get_token();
		Bundle mBundle = oMarker.getExtraInfo();
		// The title is compared by reference with the literal "is_me" set on the own marker; this
		// branch builds the repair notice from the marker's extra bundle.
		if (oMarker.getTitle() != "is_me") {
			mBundle.getString("id");
			String repair_id = mBundle.getString("repair_id");
			String msg = mBundle.getString("msg");
			String time = mBundle.getString("time");
			String address = mBundle.getString("address");
			mBundle.getString("phone");
			String fault = mBundle.getString("fault");
			String product = mBundle.getString("product");
			String repair_name = mBundle.getString("repair_name");// 报修人
			SimpleDateFormat times = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			try {
				// time is expected to be epoch milliseconds as a string; if parsing fails, the
				// exception is swallowed and the raw string is shown.
				time = times.format(Long.parseLong(time));
			} catch (Exception e) {
			}

			// Six labelled lines: reporter, product, time, special note, fault description and
			// address. Missing extras appear as "null".
			String str_new_notice = "报修人：" + repair_name + "\n";
			str_new_notice += "报修产品：" + product + "\n";
			str_new_notice += "报修时间：" + time + "\n";
			str_new_notice += "特别提醒：" + msg + "\n";
			str_new_notice += "故障描述：" + fault + "\n";
			str_new_notice += "报修地址：" + address + "\n";
			tv_show_msg.setText(str_new_notice);
			ll_show_msg.setVisibility(View.VISIBLE);
			// The repair_id is kept as the panel's tag so that later handling of the panel can
			// tell which repair it shows.
			tv_show_msg.setTag(repair_id);
		}
		return false;
	}

	
}
}
