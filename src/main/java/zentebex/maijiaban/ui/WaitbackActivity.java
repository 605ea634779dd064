/*
 * Runs the customer's waiting screen for one repair order: it shows a one-hour countdown until a
 * technician accepts and then the technician's details, map marker and driving estimate. onCreate
 * loads the saved login, registers MyReceiver, starts NoticeThreadService and the Baidu location
 * client, then either fetches the order detail over HTTP or starts a TimeCount worked out from the
 * order's creation time. The service broadcasts on the guangbo action; MyReceiver turns each
 * broadcast into a Message for the main-thread handler, which updates the status bar, retries
 * login or fills in the order. Location fixes and order data both feed a driving route search
 * whose result fills the distance and time buttons. Static fields (msg, the order strings,
 * lat/lng, sysj, distance and wait time) keep their values across instances and feed the pay
 * screen.
 */
package zentebex.maijiaban.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.AccountManagerActivity;
import zentebex.maijiaban.ChangepassActivity;
import zentebex.maijiaban.MainActivity;
import zentebex.maijiaban.MoneyActivity;
import zentebex.maijiaban.MyDingdanActivity;
import zentebex.maijiaban.R;
import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.commom.NoticeThreadService;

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
import com.baidu.mapapi.map.MapViewLayoutParams;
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
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class WaitbackActivity extends Activity {
	String TAG = WaitbackActivity.class.getName();
	/**
	 * Chooses the countdown branch in onCreate: "重新计时" starts a full hour, "不再重新计时" shows 00:00
	 * with no timer, and "" works out the time left from addtime. It is written by set_message and
	 * by TimeCount when time runs out, and cleared by the back key and the centre icon.
	 */
	static String msg = "";
	private MapView mMapView;
	private Button btn_time_sec;
	private Button btn_time_min;
	/**
	 * Overwritten in onCreate by the SAVE_TIME_MIN preference, which TimeCount writes as seconds
	 * remaining; 3600 is only the default when nothing is stored.
	 */
	long time_min = 3600;
	private String currentTime;
	String time_sec;
	/**
	 * Technician coordinates, null until an order detail supplies them; the location listener
	 * starts a route search on its first fix only when lat is non-null.
	 */
	static Double lat = null;
	static Double lng = null;
	private BaiduMap mBaiduMap;
	private MapStatus.Builder bmMapStatus;
	private BitmapDescriptor bdSelf;
	private BitmapDescriptor bdMsg;
	private BitmapDescriptor bdMsgHidden;
	private OverlayOptions optionSelf;
	Button btn_close_state;
	JSONObject jo_show_state;
	/**
	 * Whole seconds left at the most recent tick; onRestart builds its new timer from this value.
	 */
	static long sysj = 3600;
	/**
	 * Milliseconds left in the window, worked out from addtime; it is static, so an instance whose
	 * addtime did not parse reuses the last value.
	 */
	private static long long_count_time = 3600000;
	/**
	 * Full waiting window: 3,600,000 ms is one hour.
	 */
	private static long LONG_COUNT_TIME = 3600000;
	private SharedPreferences prefrence;
	/**
	 * Action string shared by the receiver filter and the service extra, so the service broadcasts
	 * on the same action this screen listens for.
	 */
	private String guangbo = "zentebex.maijiaban.MainActivity.MYBROADCAST";
	private Intent login_service;
	/**
	 * Order creation time in epoch milliseconds; it stays 0 when addtime fails to parse, and the
	 * guards below test for that.
	 */
	long old_time;
	long now_time;
	private TimeCount time_count_order;
	private MyReceiver receiver;
	private Handler handler;
	private GeoCoder gGeoCoder;
	private GeoCodeOption gGeoCodeOption;
	private LatLng locResult;
	private Toast mtoast;
	private String str_user_name = "";
	private String str_password = "";
	/**
	 * Reset to 0 on a 10002 message; 10003 messages restart the service only while it is below 5.
	 */
	private int int_logion_sum = 0;// 登录次数
	private Common common;
	private ImageView ivMapView;
	private int mvMapViewWidth = 80;
	private int mvMapViewHeigh = 80;
	private boolean is_has_new_msg = false;
	private Overlay hiden_orerlay = null;

	BitmapUtils bitmapUtils;
	private Context mcontext;
	@ViewInject(R.id.show_status_msg)
	private TextView tv_show_status_msg;
	@ViewInject(R.id.pb_login_succeed)
	ProgressBar pb_login_succeed;
	@ViewInject(R.id.rl_show_status)
	RelativeLayout rl_show_status;
	@ViewInject(R.id.wait_repair_box)
	private RelativeLayout rl_wait_repair_box;
	@ViewInject(R.id.wait_back_box)
	private RelativeLayout rl_wait_back_box;
	@ViewInject(R.id.iv_main_center)
	private ImageView iv_main_center;
	@ViewInject(R.id.btn_repair_ok)
	private Button btn_repair_ok;
	@ViewInject(R.id.tv_shifu_name)
	private TextView tv_shifu_name;
	@ViewInject(R.id.tv_chanpin)
	private TextView tv_chanpin;
	@ViewInject(R.id.iv_click_phone)
	private ImageView iv_click_phone;
	@ViewInject(R.id.iv_shifu)
	private ImageView iv_shifu;
	/**
	 * Order and technician fields filled by a 19000 message or by show_detail, and passed on to
	 * PayActivity by btn_repair_okClick.
	 */
	public static String status;
	private static String str_lianxiren;
	private static String str_real_name;
	private static String str_msg;
	private static String str_member_img;
	private static String str_phone;
	private static String str_price;
	private static String str_repair_id;
	private static String str_order_id;
	private String str_order_no;
	private String str_product_name;
	@ViewInject(R.id.btn_juli)
	private Button btn_juli;
	@ViewInject(R.id.btn_shijian)
	private Button btn_shijian;
	/**
	 * Kept static so onCreate can show the last route distance (km) and wait time (minutes) again
	 * before a new route result arrives.
	 */
	static double double_juli = 0.0;
	static String waittime = "00";
	private Intent intent;
	@ViewInject(R.id.iv_wtrepair_back)
	private ImageView iv_wtrepair_back;
	private String id;
	private String state = "";
	RelativeLayout rl_show_state;
	private MapViewLayoutParams.ELayoutMode mvMapViewLayoutMode = MapViewLayoutParams.ELayoutMode.mapMode;
	/**
	 * The device's own marker; its extra-info Bundle holds the last fix as "lat"/"lng", which the
	 * route code reads as the destination.
	 */
	private Overlay oSelf = null;
	private boolean is_close = false;
	private String addtime = "";
	LatLng lat_lng_self;
	LatLng lat_lng_shifu;
	private static String pingfen;
	/**
	 * At most one route search is held: each new search first destroys the previous instance.
	 */
	RoutePlanSearch rps_shifu;
	DrivingRoutePlanOption drpo_shifu;
	/**
	 * Set when the detail request fails or its JSON cannot be read; while true the pay button only
	 * shows a toast.
	 */
	private boolean is_networkingfail = false;

	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Geocode outcome: 0 before any result, 1 on failure, 2 on success with locResult set.
	 */
	private int iResult = 0;
	private String field_id = "1";

	@Override
	protected void onStart() {
		super.onStart();
	}

	// 不结束界面，只移到后台
	public void finish() {
		// Any finish() call, including the one in close_all, only sends the task to the
		// background, so the activity and its receiver stay alive.
		moveTaskToBack(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, and the map SDK must be
		// initialised before a layout containing a MapView is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.waitback);// 加载布局
		// Fills every @ViewInject field and binds the @OnClick methods; the views are used below,
		// so this must come first.
		ViewUtils.inject(this);
		mcontext = getApplicationContext();
		common = new Common();
		bitmapUtils = new BitmapUtils(this);
		Intent intent = getIntent();
		// id goes into the detail URL, state picks whether details are fetched, and addtime
		// ("yyyy-MM-dd HH:mm:ss") is where the countdown starts.
		id = intent.getStringExtra("id");
		state = intent.getStringExtra("state");
		addtime = intent.getStringExtra("addtime");

		// 从内存中取登录信息
		SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
		String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
		str_user_name = u;
		str_password = p;

		// The receiver is registered before the handler exists, but broadcasts to a receiver
		// registered without a handler run on the main thread, so none is delivered until onCreate
		// returns and the handler is set.
		init_guangbo();// 初始化广播
		start_service();// 启动消息推送服务
		init_baidu_map();// 初始化百度地图

		start_hand_msg();// 开始接收服务消息

		btn_time_sec = (Button) findViewById(R.id.btn_time_sec);
		btn_time_min = (Button) findViewById(R.id.btn_time_min);

		// 通过SharedPreferences取出时间
		SharedPreferences WAITBACK_TIME = getSharedPreferences("SAVE_TIME_TAG", Context.MODE_PRIVATE);
		time_min = WAITBACK_TIME.getLong("SAVE_TIME_MIN", time_min);

		if (state != null) {
			// An accepted order loads its details at once, and the buttons show the previous route
			// distance and wait time until a fresh route result comes in.
			if (state.equals("已接单")) {
				show_detail();
				btn_juli.setText(double_juli + "");
				btn_shijian.setText(waittime);
			}
		}

		// ------默认一小时的计时
		if (msg.equals("重新计时")) {
			// Starts a fresh one-hour countdown, records the start time under "time" in the
			// "configuration" preferences, and clears msg so the next creation takes the addtime
			// branch.
			time_count_order = new TimeCount(LONG_COUNT_TIME, 1000);// 初始化倒计时对象
			time_count_order.start();// 开始计时
			prefrence = getSharedPreferences("configuration", Context.MODE_PRIVATE);// 获取手机配置文件
			SharedPreferences.Editor editor = prefrence.edit();
			long timer = System.currentTimeMillis();// 获取系统时间
			editor.putLong("time", timer);// 保存时间
			editor.commit();// 提交信息
			msg = "";
		} else if (msg.equals("不再重新计时")) {
			// Time already ran out in an earlier countdown, so 00:00 is shown and no timer starts.
			btn_time_min.setText("00");
			btn_time_sec.setText("00");

		} else if ("已生成".equals(state) || msg.equals("")) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// On a ParseException, old_time keeps its earlier value, which is 0 for a new
				// instance.
				old_time = format.parse(addtime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			prefrence = getSharedPreferences("configuration", Context.MODE_PRIVATE);// 获取手机配置文件

			now_time = System.currentTimeMillis();
			// Example: addtime 30 minutes ago gives an elapsed time of 1,800,000 ms, which is
			// under 3,600,000, so the else branch sets 1,800,000 ms left and the buttons start at
			// 30:00; past one hour the screen shows 00:00 and a contact-support message.
			if (now_time - old_time > LONG_COUNT_TIME) {
				tv_show_status_msg.setText("很遗憾, 还未有师傅接单,请联系客服 ");

				btn_time_min.setText("00");
				btn_time_sec.setText("00");
			} else {

				// The old_time != 0 test skips this when addtime did not parse, and the
				// positive-difference test skips a creation time in the future.
				if (old_time != 0 && now_time - old_time > 0) {
					long_count_time = LONG_COUNT_TIME - (now_time - old_time);

				}

				// Clamped so the timer is never built with a negative length.
				if (long_count_time < 0) {
					long_count_time = 0;
				}

				time_count_order = new TimeCount(long_count_time, 1000);// 初始化倒计时对象
				time_count_order.start();// 开始计时

				Log.i(TAG , "sysj1----------》" + sysj);
			}
		}

	}

	@SuppressLint("SimpleDateFormat")
	protected void onPause() {
		super.onPause();

	}

	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Runs only when the system actually destroys the activity, since finish() here only moves
		// the task back.
		unregisterReceiver(receiver);
		mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Restarts the push service with whatever credentials are saved now, since start_service
		// reads them again.
		start_service();// 启动消息推送服务
		// 初始化计时

		prefrence = getSharedPreferences("configuration", Context.MODE_PRIVATE);// 获取手机配置文件
		long now_time = System.currentTimeMillis();

		if (old_time != 0 && now_time - old_time > 0) {
			long_count_time = LONG_COUNT_TIME - (now_time - old_time);
		}

		if (long_count_time < 0) {
			long_count_time = 0;
		}

		// The running timer is cancelled first so that two timers do not both write the buttons
		// and sysj.
		if (time_count_order != null) {
			time_count_order.cancel();
		}
		// Resumes from the seconds recorded at the last tick; for example, sysj = 1500 gives a
		// 1,500,000 ms timer starting at 25:00.
		time_count_order = new TimeCount(sysj * 1000, 1000);
		// 初始化倒计时对象
		time_count_order.start();// 开始计时
		Log.i(TAG, "sysj2----------》" + sysj);

	}

	// 初始化广播
	private void init_guangbo() {
		// Listens only for the guangbo action; onReceive checks the action again before
		// forwarding.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(guangbo);
		registerReceiver(receiver, filter);
	}

	// 服务启动
	private void start_service() {
		// Reads the credentials again on every call, so a restart after a re-login passes the
		// service the new values.
		SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		str_user_name = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
		str_password = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
		// 创建用于推送的service
		login_service = new Intent(WaitbackActivity.this,
				NoticeThreadService.class);
		login_service.putExtra("str_user_name", str_user_name);
		login_service.putExtra("str_password", str_password);
		login_service.putExtra("str_url", "www.fixservice.example");
		login_service.putExtra("guangbo", guangbo);
		// If the service is already running, startService delivers this intent to it again instead
		// of creating a second instance.
		startService(login_service);

	}

	// 初始化百度地图
	private void init_baidu_map() {
		gGeoCoder = GeoCoder.newInstance();

		gGeoCodeOption = new GeoCodeOption();
		gGeoCoder.setOnGetGeoCodeResultListener(new GetGeoCoderResultListener());

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.removeViewAt(2);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListeners());
		// Zoom 11 is fixed here; each location fix sets the target.
		bmMapStatus = new MapStatus.Builder().zoom(11);
		bdSelf = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_green_sprite_order_msg);
		bdMsg = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_red_sprite);
		bdMsgHidden = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_bright_sprite);

		// ----定位
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		// bd09ll coordinates are what the map and the route search take; a scan span of 60,000 ms
		// asks for one fix per minute.
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setProdName("demo");
		option.setScanSpan(1000 * 60);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		mLocationClient.start();

	}

	// 处理服务通知传来的消息
	private void start_hand_msg() {
		Log.i(TAG, "start_hand_msg----->  ");
		// Created on the main thread, so every message from MyReceiver is handled there and may
		// touch views directly.
		handler = new Handler() {
			int isum = 0;
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:// 消息推送的结果msg.what = 0
					try {
						// Only a payload longer than 5 characters opens the status bar, and only
						// when it is hidden, so the progress runnable is never posted twice; any
						// exception, such as a null obj, is ignored.
						if (msg.obj.toString().length() > 5
								&& rl_show_status.getVisibility() == View.GONE) {
							rl_show_status.setVisibility(View.VISIBLE);
							hd_auto_run_progress.post(auto_run_progress);
						}

					} catch (Exception e) {

					}

					break;
				case 1:// msg.what = 1
					// Stopping and then starting the service makes it start over with the same
					// login intent.
					getApplicationContext().stopService(login_service);
					getApplicationContext().startService(login_service);
					break;
				case 10002:
					// 处理收到主动推送过来的消息，比如短信提醒等。
					int_logion_sum = 0;
					SharedPreferences MAP_LOGIN = getSharedPreferences(
							"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
					String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
					String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
					if (TextUtils.isEmpty(p)) {
						p = str_password;
					}
					if (TextUtils.isEmpty(u)) {
						u = str_user_name;
					}

					MAP_LOGIN.edit().putString("p", p).commit();
					MAP_LOGIN.edit().putString("u", u).commit();

					hd_auto_run_progress.removeCallbacks(auto_run_progress);
					rl_show_status.setVisibility(View.GONE);
					Toast.makeText(WaitbackActivity.this, msg.obj.toString(), Toast.LENGTH_LONG)
							.show();

					break;
				case 10003:
					Log.v("chengjin005", "" + msg.obj);
					Log.v("chengjin005", "int_logion_sum---->"
							+ int_logion_sum);
					// Post-increment gives a growing delay: the first failure moves 0 to 1 and
					// restarts after 1 s, the fifth moves 4 to 5 and waits 5 s; from the sixth on
					// the test fails and the service stays stopped until a 10002 resets the
					// counter.
					if (int_logion_sum++ < 5) {// 只尝试5次
						// 停止服务

						getApplicationContext().stopService(login_service);
						// 等待int_logion_sum秒后重新启动
						postDelayed(new Runnable() {
							public void run() {
								getApplicationContext().startService(login_service);
							}
						}, int_logion_sum * 1000);
					}

					break;

				case 10004:// 服务模块返回的通知
					setTitle("通知：" + msg.obj);
					Toast.makeText(WaitbackActivity.this, msg.obj + "", Toast.LENGTH_LONG)
							.show();
					break;
				case 19000:// 获取订单详情

					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						status = jsonObject.getString("status");
						str_product_name = jsonObject
								.getString("product_name");

						// Only once a technician is confirmed are the contact fields, price and
						// coordinates read; any other status just shows the product name and
						// status text.
						if (status.equals("维修师傅已确定")) {
							str_member_img = jsonObject.getString("member_img");
							str_repair_id = jsonObject.getString("repair_id");
							str_order_id = jsonObject.getString("order_id");
							str_lianxiren = jsonObject.getString("lianxiren");
							str_real_name = jsonObject.getString("real_name");
							str_msg = jsonObject.getString("msg");
							str_phone = jsonObject.getString("phone");
							str_price = jsonObject.getString("price");
							lat = jsonObject.getDouble("lat");
							lng = jsonObject.getDouble("lng");

							set_shifu(str_lianxiren, str_real_name, "", "",
									str_product_name, str_msg, str_phone,
									str_member_img);

							add_new_shifu_marker(lat, lng);

							// ------按经纬度算话费时间
							lat_lng_shifu = new LatLng(lat, lng);
							// The route needs the device's own marker; if no fix has arrived yet,
							// the first location callback starts the search, because lat is now
							// set.
							if (oSelf != null) {
								lat_lng_self = new LatLng(oSelf.getExtraInfo()
										.getDouble("lat"), oSelf.getExtraInfo()
										.getDouble("lng"));
								if (rps_shifu != null) {
									rps_shifu.destroy();
								}
								rps_shifu = RoutePlanSearch.newInstance();
								drpo_shifu = new DrivingRoutePlanOption();
								// The route runs from the technician to the customer, so its
								// distance and duration describe the technician's trip.
								drpo_shifu.from(PlanNode.withLocation(lat_lng_shifu));
								drpo_shifu.to(PlanNode.withLocation(lat_lng_self));
								rps_shifu.drivingSearch(drpo_shifu);
								rps_shifu
										.setOnGetRoutePlanResultListener(new ShiFuOnGetRoutePlanResultListener());
							}

							// Swaps the waiting panel for the technician panel.
							rl_wait_back_box.setVisibility(View.GONE);
							rl_wait_repair_box.setVisibility(View.VISIBLE);

						} else {
							tv_show_status_msg
									.setText(str_product_name + "," + status);
						}
					} catch (JSONException e) {
						Toast.makeText(WaitbackActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
					}

					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 添加师傅的Marker点
	 */
	public void add_new_shifu_marker(double lat, double lng) {
		LatLng lat_lng;
		lat_lng = new LatLng(lat, lng);

		optionSelf = new MarkerOptions().position(lat_lng).zIndex(2)
				.title("is_notice").icon(bdMsg);
		mBaiduMap.addOverlay(optionSelf);
	}

	@OnClick({ R.id.iv_click_phone })
	public void iv_click_phoneClick(View v) {
		Uri uri;
		// The tag holds the technician phone that set_shifu stored; a tag shorter than 3
		// characters dials the fixed service number instead. ACTION_DIAL only opens the dialer
		// with the number filled in.
		if (v.getTag().toString().length() < 3) {
			uri = Uri.parse("tel:4005550123");
		} else {
			uri = Uri.parse("tel:" + v.getTag());
		}
		Intent intent_tel = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(intent_tel);
	}

	@OnClick({ R.id.iv_main_center })
	public void iv_main_centerClick(View v) {
		// Clearing msg means the next onCreate works the countdown out from addtime again;
		// clearing state stops the detail fetch in this instance.
		Intent intent = new Intent(WaitbackActivity.this, MainActivity.class);
		startActivity(intent);
		msg = "";
		state = "";
	}

	@OnClick({ R.id.iv_wtrepair_back })
	public void iv_wtrepair_centerClick(View v) {
		Intent intent = new Intent(WaitbackActivity.this,
				MyDingdanActivity.class);
		startActivity(intent);
	}

	@OnClick({ R.id.btn_repair_ok })
	public void btn_repair_okClick(View v) {
		// A single Toast is reused so repeated taps update one message instead of queueing
		// several.
		if (is_networkingfail) {
			if (mtoast != null) {
				mtoast.setText("网络无法连接，请重试");
			} else {
				mtoast = Toast.makeText(mcontext, "网络无法连接，请重试",
						Toast.LENGTH_SHORT);
			}
			mtoast.show();
		} else {
			Intent intent_pay = new Intent(WaitbackActivity.this,
					PayActivity.class);
			// Every field comes from the static order data, so it reflects the most recent detail
			// fetch or 19000 message.
			intent_pay.putExtra("repair_id", str_repair_id);
			intent_pay.putExtra("order_id", str_order_id);
			intent_pay.putExtra("order_no", str_order_no);
			intent_pay.putExtra("str_lianxiren", str_lianxiren);
			intent_pay.putExtra("str_real_name", str_real_name);
			intent_pay.putExtra("str_msg", str_msg);
			intent_pay.putExtra("str_phone", str_phone);
			intent_pay.putExtra("str_price", str_price);
			intent_pay.putExtra("str_product_name", str_product_name);
			intent_pay.putExtra("str_member_img", str_member_img);
			startActivity(intent_pay);
		}
	}

	// 显示接单师傅的信息
	public void set_shifu(String lianxiren, String real_name,
			String pingjia, String hao_ping_lv, String product_name,
			String str_msg, String phone, String member_img) {
		// Shows the contact name when it is non-empty, otherwise the real name; the phone goes
		// into the call icon's tag for iv_click_phoneClick.
		tv_shifu_name.setText(lianxiren.length() >= 1 ? lianxiren : real_name);
		tv_chanpin.setText(product_name + "," + str_msg);
		iv_click_phone.setTag(phone);
		if (!Common.isEmpty(member_img)) {
			BitmapUtils bitmapUtils = new BitmapUtils(this);
			// member_img is a path on the service host, added to the site root to form the image
			// URL.
			bitmapUtils
					.display(iv_shifu, "http://www.fixservice.example/" + member_img);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Tracks whether the item was handled; only the fall-through branch passes the item to the
		// superclass.
		boolean result = true;// 标记menu响应事件是否处理成功

		int id = item.getItemId();

		if (id == R.id.account_switchin) {// 切换帐号

			Intent intent = new Intent(WaitbackActivity.this,
					LoginActivity.class);// 跳转到下一个ACTIVITY
			startActivity(intent);

		} else if (id == R.id.my_order) {// 我的订单

			Intent intent = new Intent(WaitbackActivity.this,
					MyDingdanActivity.class);// 跳转到下一个ACTIVITY
			startActivity(intent);

		} else if (id == R.id.money_manager) {// 我的钱包

			Intent intent = new Intent(WaitbackActivity.this,
					MoneyActivity.class);// 跳转到下一个ACTIVITY
			startActivity(intent);

		} else if (id == R.id.account_manager) {// 帐号管理

			Intent intent = new Intent(WaitbackActivity.this,
					AccountManagerActivity.class);// 跳转到下一个ACTIVITY
			startActivity(intent);

		} else {
			// This check does not end the chain: after opening the password screen, the menu_canle
			// test below also runs and, since the id differs, result comes from
			// super.onOptionsItemSelected.
			if (id == R.id.password_modify) {// 修改密码

				Intent intent = new Intent(WaitbackActivity.this,
						ChangepassActivity.class);// 跳转到下一个ACTIVITY
				startActivity(intent);

			}

			if (id == R.id.menu_canle) {// 取消菜单

				// Kills the whole app process straight away; no lifecycle callbacks follow.
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {// 系统默认菜单

				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	/**
	 * 监听点击物理返回键 主要并菜单Action Bar上面的返回键区分
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;// 标记keydown事件是否处理成功

		// Back opens the main screen and clears msg and state, and returns true so the default
		// back handling (which would call the overridden finish) does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 事件的KEYCODE为返回键

			Intent intent = new Intent(WaitbackActivity.this,
					MainActivity.class);// 跳转到下一个ACTIVITY
			startActivity(intent);


			msg = "";
			state = "";
			result = true;// 能且只能一次处理成功
		} else {// 其它事件的KEYCODE

			result = false;
		}

		return result;
	}

	// 结束所有正在运行的服务，销毁对象
	protected void close_all() {
		// finish() here only moves the task back, so the activity stays alive with its receiver
		// removed.
		unregisterReceiver(receiver);
		stopService(login_service);
		finish();
	}

	// 接收通知传值
	public void set_message(String msg) {
		// Writes the static field, so the value is read by whichever instance next runs onCreate.
		WaitbackActivity.msg = msg;
		Log.i(TAG, "33------>" + WaitbackActivity.msg);

	}

	Handler hd_auto_run_progress = new Handler();
	int prolength = 0;
	int second_prolength = 0;
	/**
	 * Advances the status progress bar by 1 every 30 ms; on reaching 100 it resets to 1 and
	 * carries on, about 3 s a cycle, until a 10002 message removes the callback.
	 */
	Runnable auto_run_progress = new Runnable() {

		@Override
		public void run() {
			prolength = pb_login_succeed.getProgress() + 1;
			pb_login_succeed.setProgress(prolength);
			if (prolength < 100) {
				hd_auto_run_progress.postDelayed(auto_run_progress, 30);
			} else {
				pb_login_succeed.setProgress(1);
				hd_auto_run_progress.post(auto_run_progress);
			}

		}
	};

	/**
	 * 自定义BroadcastReceiver接收消息
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (guangbo.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Missing int extras read as 0, so a broadcast with no "what" goes to case 0
					// of the handler.
					int what = bundle.getInt("what");
					String obj = bundle.getString("obj");
					int arg1 = bundle.getInt("arg1");
					Message msg = new Message();
					msg.what = what;
					msg.obj = obj;
					msg.arg1 = arg1;
					handler.sendMessage(msg);
				}
			}
		}
	}

	// 拆分时间
	// 第一个参数：总时间
	// 第二个参数：每戳一下的时间，毫秒为单位

	public class TimeCount extends CountDownTimer {
		/**
		 * Instances are built with a 1000 ms interval, so onTick runs about once a second.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 总时间，隔多少毫秒回调
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Only disables the buttons; the 00:00 display and the expiry message come from the
			// last-second check in onTick.
			btn_time_sec.setClickable(false);
			btn_time_min.setClickable(false);

		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			btn_time_sec.setClickable(false);
			btn_time_min.setClickable(false);
			// Example: 1,805,300 ms left gives 1805 s, so seconds = 5, shown as "05", and minutes
			// = (1805 - 5) / 60 = 30, shown as "30".
			btn_time_sec.setText((millisUntilFinished / 1000) % 60 + "");
			btn_time_min.setText(((millisUntilFinished / 1000) - ((millisUntilFinished / 1000) % 60)) / 60
					+ "");
			if (((millisUntilFinished / 1000) % 60 + "").length() == 1) {
				btn_time_sec.setText("0" + (millisUntilFinished / 1000) % 60);
			}
			if ((((millisUntilFinished / 1000) - ((millisUntilFinished / 1000) % 60)) / 60 + "")
					.length() == 1) {
				btn_time_min
						.setText("0" + ((millisUntilFinished / 1000)
								- ((millisUntilFinished / 1000) % 60)) / 60);
			}

			// Minutes times 60 plus seconds is just the whole seconds left (1805 in the example);
			// it is saved on every tick so onCreate and onRestart can read it.
			sysj = ((millisUntilFinished / 1000) - ((millisUntilFinished / 1000) % 60))
					/ 60
					* 60
					+ (millisUntilFinished / 1000) % 60;

			SharedPreferences WAITBACK_TIME = getSharedPreferences(
					"SAVE_TIME_TAG", Context.MODE_PRIVATE);
			WAITBACK_TIME.edit().putLong("SAVE_TIME_MIN", sysj).commit();

			// At 00:01 the customer is told nobody accepted, the display is forced to 00:00, and
			// msg is set so a later onCreate shows 00:00 instead of starting another timer.
			if (btn_time_min.getText().toString().equals("00")) {
				if (btn_time_sec.getText().toString().equals("01")) {
					Toast.makeText(WaitbackActivity.this,
							"很遗憾您当前的报修单还未有师傅接单,请联系客服", Toast.LENGTH_LONG).show();
					btn_time_min.setText("00");
					btn_time_sec.setText("00");
					msg = "不再重新计时";
					tv_show_status_msg.setText("您当前的报修单还未有师傅接单,请联系客服");
				}
			}

		}
	}

	public class ShiFuOnGetRoutePlanResultListener implements
			OnGetRoutePlanResultListener {
		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult arg0) {
			// 计算师傅到达的距离和时间
			if (arg0.error == SearchResult.ERRORNO.NO_ERROR) {

				List<DrivingRouteLine> sss = arg0.getRouteLines();
				sss.get(0).getDistance();

				// Metres become kilometres rounded half-up to one decimal: 12,345 m gives 12.345
				// and then 12.3.
				double_juli = new BigDecimal(sss.get(0).getDistance() / 1000.0)
						.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

				btn_juli.setText(double_juli + "");
				// Duration is in seconds; it is turned into whole minutes and 60 is added, so 1500
				// s shows 85, and the same text is kept in waittime.
				btn_shijian.setText((sss.get(0).getDuration() / 60 + 60 + ""));
				waittime = (sss.get(0).getDuration() / 60 + 60 + "");
			}

		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult arg0) {

		}

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult arg0) {

		}
	}

	// 获取订单详情
	private void show_detail() {
		// Not cancelable by the user; it closes only on success or failure.
		final ProgressDialog selectorDialog = ProgressDialog.show(this, null,
				"获取订单详情中，请稍候...", true, false);

		// The first 10 digits of the millisecond clock are the Unix time in seconds.
		String t = String.valueOf(System.currentTimeMillis()).substring(0, 10);

		String u = str_user_name;
		String p = str_password;

		// The request carries the user name, the timestamp and a signature from Common.toSign over
		// user, password and timestamp, plus the order id from the launching intent.
		String str_url = "https://www.fixservice.example/BuyerAppApi/get_repair_detail/client_type/android/t/"
				+ t + "/u/" + u + "/q/" + common.toSign(u, p, t) + "/id/" + id;

		HttpUtils http_get = new HttpUtils();
		http_get.send(HttpRequest.HttpMethod.GET, str_url, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// Shows the same dialog again while data is arriving.
				selectorDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				selectorDialog.cancel();

				try {

					JSONObject jo = Common.toJSONObject(responseInfo.result);

					// Only status "1" counts as success; every other value just shows a failure
					// toast.
					if (jo.getString("status").equals("1")) {

						JSONObject jo_info = jo.getJSONObject("info");
						str_lianxiren = jo_info.getString("clianxiren") + "";
						str_real_name = jo_info.getString("creal_name") + "";
						str_repair_id = jo_info.getString("id") + "";
						str_real_name = jo_info.getString("creal_name") + "";
						str_order_id = jo_info.getString("order_id") + "";
						str_order_no = jo_info.getString("order_no") + "";
						str_phone = jo_info.getString("uphone") + "";
						str_product_name = jo_info.getString("product_name")
								+ "";
						str_price = jo_info.getString("total_fee") + "";
						pingfen = jo_info.getString("level_pingfen") + "";
						str_msg = jo_info.getString("content") + "";
						str_member_img = jo_info.getString("member_img") + "";

						// A null coordinate falls back to a fixed point so the marker and route
						// can still be drawn.
						if (jo_info.isNull("lat")) {
							lat = 31.249161710015;
						} else {
							lat = jo_info.getDouble("lat");
						}

						if (jo_info.isNull("lng")) {
							lng = 121.48789948569;
						} else {
							lng = jo_info.getDouble("lng");
						}

						set_shifu(str_lianxiren, str_real_name, "", "",
								str_product_name, str_msg, str_phone,
								str_member_img);

						add_new_shifu_marker(lat, lng);

						// ------按经纬度算话费时间
						lat_lng_shifu = new LatLng(lat, lng);

						// Same route setup as in the 19000 handler: without the own-location
						// marker, the first location fix starts the search instead.
						if (oSelf != null) {
							lat_lng_self = new LatLng(oSelf.getExtraInfo()
									.getDouble("lat"), oSelf.getExtraInfo()
									.getDouble("lng"));
							if (rps_shifu != null) {
								rps_shifu.destroy();
							}
							rps_shifu = RoutePlanSearch.newInstance();
							drpo_shifu = new DrivingRoutePlanOption();
							drpo_shifu
									.from(PlanNode.withLocation(lat_lng_shifu));
							drpo_shifu.to(PlanNode.withLocation(lat_lng_self));
							rps_shifu.drivingSearch(drpo_shifu);
							rps_shifu
									.setOnGetRoutePlanResultListener(new ShiFuOnGetRoutePlanResultListener());

						}

						rl_wait_back_box.setVisibility(View.GONE);
						rl_wait_repair_box.setVisibility(View.VISIBLE);

					} else {
						Toast.makeText(WaitbackActivity.this, "获取失败", Toast.LENGTH_SHORT)
								.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(WaitbackActivity.this, "网络无法连接，请重试。", Toast.LENGTH_SHORT)
							.show();
					is_networkingfail = true;
				}

			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				selectorDialog.cancel();
				Toast.makeText(WaitbackActivity.this, "联网失败，请确认是否已联网。", Toast.LENGTH_SHORT)
						.show();
				is_networkingfail = true;
			}
		});
	}

	/**
	 * 地理编码查询接口 实现将地址转换成地理坐标(百度坐标系)
	 * 
	 */
	public class GetGeoCoderResultListener implements
			OnGetGeoCoderResultListener {
		/**
		 * 返回地址编码查询结果
		 * 
		 * @param result
		 *            地理编码查询结果
		 */
		public synchronized void onGetGeoCodeResult(GeoCodeResult result) {
			// A null or failed result sets iResult to 1; success keeps the coordinate in locResult
			// and sets 2.
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {

				iResult = 1;
			} else {
				locResult = result.getLocation();
				iResult = 2;
			}
		}

		/**
		 * 返回反地理编码查询结果
		 * 
		 * @param result
		 *            反地理编码查询结果
		 */
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result != null
					&& result.error != SearchResult.ERRORNO.NO_ERROR) {
			}
		}
	}

	/**
	 * 自定义标记事件监听类
	 * 
	 */
	public class OnMarkerClickListeners implements BaiduMap.OnMarkerClickListener {

		@Override
		public boolean onMarkerClick(Marker oMarker) {
			Bundle mBundle = oMarker.getExtraInfo();
			// The device's own marker (title "is_me") and markers without extra info, such as the
			// technician marker, are skipped.
			if (!"is_me".equals(oMarker.getTitle()) && mBundle != null) {// 师傅的标记没有附加信息
				String id = mBundle.getString("id"), repair_id = mBundle
						.getString("repair_id"), msg = mBundle
						.getString("msg"), time = mBundle.getString("time"), address = mBundle
						.getString("address"), phone = mBundle
						.getString("phone"), fault = mBundle
						.getString("fault"), product = mBundle
						.getString("product"), repair_name = mBundle
						.getString("repair_name");
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// "time" is read as epoch milliseconds; if it does not parse, the raw string
					// is shown as it is.
					time = format.format(Long.parseLong(time));
				} catch (Exception e) {
				}

				String str_new_notice = "报修人：" + repair_name + "\n";
				str_new_notice += "报修产品：" + product + "\n";
				str_new_notice += "报修时间：" + time + "\n";
				str_new_notice += "特别提醒：" + msg + "\n";
				str_new_notice += "故障描述：" + fault + "\n";
				str_new_notice += "报修地址：" + address + "\n";
				tv_show_msg.setText(str_new_notice);
				ll_show_msg.setVisibility(View.VISIBLE);
				tv_show_msg.setTag(repair_id);
			}
			// Returning false does not consume the click, so the map's default marker handling
			// still runs.
			return false;
		}
	}

	private TextView tv_show_msg;
	private LinearLayout ll_show_msg;

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Ignored once is_close is set. Each fix moves the camera to the device at zoom 11 and
			// redraws the own marker.
			if (location != null && !is_close) {
				// Receive Location
				LatLng hmLatLng = new LatLng(location.getLatitude(),
						location.getLongitude());
				bmMapStatus.target(hmLatLng);

				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
						.newMapStatus(bmMapStatus.build());
				mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
						hmLatLng, 11);

				Bundle bundel_oSelf = new Bundle();
				bundel_oSelf.putDouble("lat", location.getLatitude());
				bundel_oSelf.putDouble("lng", location.getLongitude());

				if (oSelf == null) {
					OverlayOptions optionSelf = new MarkerOptions().position(hmLatLng)
							.icon(bdSelf).title("is_me");
					oSelf = mBaiduMap.addOverlay(optionSelf);

					// A route search starts only on the first fix, and only if technician
					// coordinates are already known; later fixes do not recompute it.
					if (lat != null) {
						lat_lng_self = new LatLng(location.getLatitude(),
								location.getLongitude());
						if (rps_shifu != null) {
							rps_shifu.destroy();
						}
						rps_shifu = RoutePlanSearch.newInstance();
						drpo_shifu = new DrivingRoutePlanOption();
						drpo_shifu.from(PlanNode.withLocation(lat_lng_shifu));
						drpo_shifu.to(PlanNode.withLocation(lat_lng_self));
						rps_shifu.drivingSearch(drpo_shifu);
						rps_shifu
								.setOnGetRoutePlanResultListener(new ShiFuOnGetRoutePlanResultListener());

					}
				} else {
					// The old own marker is removed before a new one is added, so only one own
					// marker stays on the map; errors from remove are ignored.
					try {
						oSelf.remove();
					} catch (Exception e) {
					}
					OverlayOptions optionSelf = new MarkerOptions().position(hmLatLng)
							.icon(bdSelf).title("is_me");
					oSelf = mBaiduMap.addOverlay(optionSelf);
				}
				// The Bundle on the marker is where the order-detail code reads the customer's
				// position for the route destination.
				oSelf.setExtraInfo(bundel_oSelf);
				mBaiduMap.setMapStatus(mapStatusUpdate);

			}

		}

	}

}
