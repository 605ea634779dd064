/*
 * Collects a repair request (product type, fault description, phone, address, an optional
 * appointment time and up to six cropped photos) and posts it as a multipart form to the
 * create_repair endpoint. onCreate binds the views and picks appointment mode or immediate-repair
 * mode from the launch extras. It also starts Baidu location updates, which fill the address field
 * through mHandler, and asks the server whether the phone number already has an account. onStart
 * fetches a fresh session id into the SharedPreferences file SHARE_LOGIN_TAG, and every later
 * request reads it from there. Photos go from camera capture to the crop activity to
 * onActivityResult, where the lists drr (file paths) and bmp (framed thumbnails) grow in step and
 * the grid is rebuilt. The SMS-code countdown runs on a background thread that posts one tick per
 * second to mHandler.
 */
package zentebex.maijiaban;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.commom.Bimp;
import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.commom.FileUtils;
import zentebex.maijiaban.ui.LoginActivity;
import zentebex.maijiaban.ui.PhotoActivity;
import zentebex.maijiaban.ui.WaitbackActivity;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 描述：立即报修填写资料
 */
@SuppressLint({"SimpleDateFormat", "SdCardPath"})
@SuppressWarnings("deprecation")
public class ChoiceTimeActivity extends FragmentActivity implements
		AdapterView.OnItemClickListener {

	// Tag for the Log.i calls that trace the photo file paths.
	final String TAG = ChoiceTimeActivity.class.getName();
	// Output Uri handed to the camera; photo() and onActivityResult overwrite it for each capture.
	private Uri photoUri;
	// Request codes passed to startActivityForResult and matched in onActivityResult: camera
	// capture, picked image and crop result.
	private static final int TAKE_PICTURE = 0;
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int CUT_PHOTO_REQUEST_CODE = 2;
	private static final int SELECTIMG_SEARCH = 3;
	// Millisecond time that names the camera file; onActivityResult rebuilds the same
	// tempImage/<time>.JPEG path from it, so it must not change between photo() and the camera
	// result.
	long image_time;
	// flog switches onCreate into appointment mode when present; product_name prefills the product
	// field otherwise.
	private String flog,product_name;

	// Every @ViewInject field is bound by ViewUtils.inject in onCreate, so these are null until
	// that call has run.
	@ViewInject(R.id.ibtn_title_left)
	private ImageButton ibtn_title_left;
	@ViewInject(R.id.ibtn_title_right)
	private ImageButton ibtn_title_right;
	@ViewInject(R.id.btn_surebaoxiu)
	private Button btn_surebaoxiu;
	@ViewInject(R.id.btn_yanzhengma)
	private TextView btn_yanzhengma;

	@ViewInject(R.id.et_input_repair_leixing)
	private EditText et_input_repair_leixing;
	@ViewInject(R.id.et_phone_num)
	private EditText et_phone_num;
	@ViewInject(R.id.et_my_address)
	private EditText et_my_address;
	@ViewInject(R.id.et_chanpin_discraption)
	private EditText et_chanpin_discraption;
	@ViewInject(R.id.et_yanzhengma)
	private EditText et_yanzhengma;

	@ViewInject(R.id.ly_picture)
	private LinearLayout ly_picture;
	@ViewInject(R.id.ll_yanzhengma)
	private LinearLayout ll_yanzhengma;
	@ViewInject(R.id.img_yanzhengma)
	private ImageView img_yanzhengma;

	// Placeholder row that is hidden once a time is confirmed, when layout_showtime takes its
	// place.
	@ViewInject(R.id.tv_when_repair)
	private LinearLayout tv_when_repair;
	@ViewInject(R.id.layout_showtime)
	RelativeLayout layout_showtime;
	// Clickable row that opens the time-wheel dialog; visible only in appointment mode.
	@ViewInject(R.id.ed_choicetime)
	RelativeLayout ed_choicetime;
	// Shows the confirmed appointment text, which the submit handler sends as special_requests.
	@ViewInject(R.id.tv_date)
	private TextView tv_date;
	
	AlertDialog settingDiaLog;
	// settingDiaLogT holds the product-type picker and settingDiaLogP the time picker; each is
	// recreated every time it opens.
	AlertDialog settingDiaLogT;
	AlertDialog settingDiaLogP;
	
	private SimpleDateFormat sDateFormat;
	// Set in onCreate to a value in [100000, 1000000) rendered as a double string, e.g.
	// Math.random() = 0.5 gives (0.5*9+1)*100000 = "550000.0".
	private String str_random;
	// Unix seconds taken on submit; used both in the URL path and as input to the signature.
	String timestamp;
	String q;
	String str1;

	// Instance of Common used for toSign on submit; the static Common helpers are called directly.
	private Common common;

	private HorizontalScrollView selectimg_horizontalScrollView;
	private GridView gridview;
	private GridAdapter adapter;
	private ScrollView activity_selectimg_scrollView;
	private TextView tv_fg;
	// Pixel size of R.dimen.dp10; the grid uses dp*9.4 per cell and dp*1.6 as the thumbnail frame
	// width.
	private float dp;

	private Bitmap mBitmap;
	private String path = "";
	private Common CommonO;
	private Random random;

	private GeoCoder gGeoCoder;
	private GeoCodeOption gGeoCodeOption;

	// Credentials for signing the submit URL; onCreate and onStart replace them with non-empty
	// values saved in SHARE_LOGIN_TAG.
	String userName = "bxr";
	String passWord = "DEFAULT_PASSWORD_PLACEHOLDER";
	

	DateFormat dateFormat = new SimpleDateFormat("dd-HH:mm");

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	@OnClick({ R.id.ibtn_title_left, R.id.et_input_repair_leixing,
			R.id.ibtn_title_right, R.id.btn_yanzhengma, R.id.btn_surebaoxiu,
			R.id.tv_chanpin_dis,R.id.tv_phone_num,R.id.tv_my_address})
	public void Click(View v) {
		// Handles the clicks bound by @OnClick; ids with no matching case are ignored.
		switch (v.getId()) {
		case R.id.ibtn_title_left:// 返回键
			finish();
			break;
		case R.id.et_input_repair_leixing:
			// setContentView comes after show() so the custom layout replaces the content that
			// AlertDialog installs when it is first shown; calling it earlier would be
			// overwritten.
			settingDiaLogT=new AlertDialog.Builder(this).create();
			settingDiaLogT.show();
			settingDiaLogT.setContentView(R.layout.spinner_create);	
			settingDiaLogT.setCanceledOnTouchOutside(false);// 设置点击Dialog外部任意区域不关闭Dialog
			ImageView btn_kongtiao = (ImageView) settingDiaLogT.findViewById(R.id.btn_kongtiao);//空调
			ImageView btn_reshuiqi = (ImageView) settingDiaLogT.findViewById(R.id.btn_reshuiqi);//热水器
			ImageView btn_meiqizao = (ImageView) settingDiaLogT.findViewById(R.id.btn_meiqizao);//煤气灶
			ImageView btn_bingxiang = (ImageView) settingDiaLogT.findViewById(R.id.btn_bingxiang);//冰箱
			ImageView btn_xiyiji = (ImageView) settingDiaLogT.findViewById(R.id.btn_xiyiji);//洗衣机
			ImageView btn_sound = (ImageView) settingDiaLogT.findViewById(R.id.btn_sound);//音响
			ImageView btn_paobuji = (ImageView) settingDiaLogT.findViewById(R.id.btn_paobuji);//跑步机
			ImageView btn_phone=(ImageView) settingDiaLogT.findViewById(R.id.btn_phone);//手机
			ImageView btn_more=(ImageView) settingDiaLogT.findViewById(R.id.btn_more);//更多
	        // Each appliance icon writes a fixed product name into the field and closes the
	        // picker; the field can still be edited by hand afterwards.
	        btn_reshuiqi.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {   
				
				et_input_repair_leixing.setText("热水器");
				settingDiaLogT.dismiss();
			}
		});
	        	
	        btn_bingxiang.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {   
					
					et_input_repair_leixing.setText("冰箱");
					settingDiaLogT.dismiss();
				}
			});
	        btn_meiqizao.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {   
					
					et_input_repair_leixing.setText("燃气灶");
					settingDiaLogT.dismiss();
				}
			});
	        btn_kongtiao.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {   
					
					et_input_repair_leixing.setText("空调");
					settingDiaLogT.dismiss();
				}
			});
	        btn_xiyiji.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {   
					
					et_input_repair_leixing.setText("洗衣机");
					settingDiaLogT.dismiss();
				}
			});
	        btn_sound.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {   
					
					et_input_repair_leixing.setText("功放音响");
					settingDiaLogT.dismiss();
				}
			});
	        btn_paobuji.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {   
					
					et_input_repair_leixing.setText("跑步机");
					settingDiaLogT.dismiss();
				}
			});
	        btn_phone.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {   
					
					et_input_repair_leixing.setText("手机");
					settingDiaLogT.dismiss();
				}
			});
	        // The "more" option clears the field so the user types the product name.
	        btn_more.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {   
					
					et_input_repair_leixing.setText("");
					settingDiaLogT.dismiss();
				}
			});
			break;
		case R.id.ibtn_title_right:/*拍照*/
			photo();
			break;
		case R.id.btn_yanzhengma:// 获取短信验证码
			btn_create_code(v);
			break;
		// Checks run in field order (product, description, phone, address), and the first empty
		// one shows a toast and leaves before any network call.
		case R.id.btn_surebaoxiu:
	
			if(et_input_repair_leixing.getText().toString().trim().equals("")){
				Toast.makeText(this, "产品名称不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if(et_chanpin_discraption.getText().toString().trim().equals("")){
				Toast.makeText(this, "产品描述不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if(et_phone_num.getText().toString().trim().equals("")){
				Toast.makeText(this, "联系方式不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if(et_my_address.getText().toString().trim().equals("")){
				Toast.makeText(this, "报修地址不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The code row appears only after phone_check or a rejected submit shows it. The code
			// must then be non-empty, numeric and longer than three characters, e.g. "1234" passes
			// and "123" fails.
			if (ll_yanzhengma.getVisibility()==View.VISIBLE) {
				// 验证码输入框可见时，检查验证码
				String yanzhengma = et_yanzhengma.getText().toString().trim();
			
				if (!Common.isEmpty(yanzhengma) && Common.isNumeric(yanzhengma)
						&& yanzhengma.length() > 3) {// 如果验证码符合规则
					// 继续
				} else {
					Toast.makeText(this, "验证码有误，请重新输入验证码", Toast.LENGTH_SHORT).show();
					break;
				}
			
			}
			
			// SESSION_ID here is the one get_session_id stored, or empty if no session fetch has
			// succeeded yet.
			SharedPreferences MAP_LOGIN = getSharedPreferences(
					"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);		
			String special_requests = "";
			// The first ten digits of the millisecond clock are the whole seconds, e.g.
			// 1234567890123 becomes "1234567890".
			timestamp = String.valueOf(System.currentTimeMillis()).substring(0,10);
			// Indeterminate and not cancelable; both the success and failure callbacks dismiss it,
			// so the user cannot resubmit while a request is in flight.
			final ProgressDialog selectorDialog = ProgressDialog.show(this, null, "提交中，请稍候...", true, false);
			// The URL carries the timestamp, the user name and a signature computed by toSign over
			// user, password and timestamp.
			final String str_url = str_host
			+ "/BuyerAppApi/create_repair/client_type/android/t/"
			+ timestamp + "/u/" + userName + "/q/"+ common.toSign(userName, passWord, timestamp);
			// Appointment mode is detected from the button label that onCreate set; in immediate
			// mode special_requests stays empty.
			if(btn_surebaoxiu.getText().equals("确认预约")){
				special_requests="预约时间"+tv_date.getText().toString();
			}						
								
			RequestParams params = new RequestParams();
			params.addBodyParameter("special_requests",special_requests);
			params.addBodyParameter("checktype", "2");
			params.addBodyParameter("product_name",et_input_repair_leixing.getText().toString());
			params.addBodyParameter("fault_detail",et_chanpin_discraption.getText().toString());
			params.addBodyParameter("phone", et_phone_num.getText().toString());
			params.addBodyParameter("address",et_my_address.getText().toString());/*我的地址*/
			// The session id goes in the query string while every other field goes in the
			// multipart body.
			params.addQueryStringParameter("NEWPHPSESSID",
					MAP_LOGIN.getString("SESSION_ID", ""));		
			params.addBodyParameter("is_auto_reg", "1");//是否自动注册
			// The verification code is sent only if the user typed one; a hidden code row leaves
			// this field empty.
			if ( Common.isEmpty(et_yanzhengma.getText().toString())==false) {
				params.addBodyParameter("verify", et_yanzhengma.getText().toString());				
			}
			
			// Each cropped file is attached under the same array-style name "file[]", in the order
			// the thumbnails appear in the grid.
			for (int j = 0; j < drr.size(); j++) {
				params.addBodyParameter("file[]",new File(drr.get(j)));
			}

			HttpUtils http_post = new HttpUtils();
			http_post.send(HttpRequest.HttpMethod.POST, str_url, params,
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
							try {
								JSONObject jo = Common
										.toJSONObject(responseInfo.result);
								// Status "0" shows the server's message and reveals the code row,
								// so the user can enter a code and submit again.
								if (jo.getString("status").equals("0")) {
									Toast.makeText(ChoiceTimeActivity.this,
											jo.getString("info"),
											Toast.LENGTH_SHORT).show();
									ll_yanzhengma.setVisibility(View.VISIBLE);
									
								} else {
									// When the captcha image was shown (a number without an
									// account), the phone number is saved as both user name and
									// password, and onCreate and onStart later read these values
									// as the signing credentials.
									SharedPreferences MAP_LOGIN = getSharedPreferences(
											"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);									
									// 选中自动注册
									if (img_yanzhengma.getVisibility()==View.VISIBLE) {
										
										MAP_LOGIN.edit().putString(
												"MAP_LOGIN_USERNAME",
												et_phone_num.getText()
														.toString())
												.commit();
										MAP_LOGIN.edit().putString(
												"MAP_LOGIN_PASSWORD",
												et_phone_num.getText()
														.toString())
												.commit();
									}
									new WaitbackActivity().set_message("重新计时");
									Intent intent = new Intent();
									intent.setClass(ChoiceTimeActivity.this,
											WaitbackActivity.class);
									startActivity(intent);
								}
							} catch (JSONException e) {
								Toast.makeText(ChoiceTimeActivity.this,
										"网络无法连接，请重试。", Toast.LENGTH_SHORT)
										.show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							selectorDialog.cancel();
							Toast.makeText(ChoiceTimeActivity.this,
									"联网失败，请确认是否已联网。", Toast.LENGTH_SHORT)
									.show();
						}
					});
			break;
		}
	}

	@Override
	protected void onStart() {
		// Runs after onCreate and on every return to the screen, so the credentials are reread
		// each time before a new session id is requested.
		super.onStart();
		SharedPreferences MAP_LOGIN = getSharedPreferences(
				"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		// 读取保存的用户名和密码
		String user_name = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
		String pass_word = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
		if (!Common.isEmpty(user_name))
			userName = user_name;
		if (!Common.isEmpty(pass_word))
			passWord = pass_word;

		// The fetch is asynchronous, so the phone_check and phone_num calls made in onCreate use
		// the session id stored on an earlier run, or empty on the first run.
		get_session_id();
	}

	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, as the platform requires window features to be requested
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choicetime);
		// Initialises the Baidu map SDK before init_baidu_map creates its GeoCoder.
		SDKInitializer.initialize(getApplicationContext());
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Injection runs after setContentView so the annotated ids resolve to views in the
		// inflated layout.
		ViewUtils.inject(this);
		bitmapUtils = new BitmapUtils(this);
		common = new Common();
		str_random=(Math.random() * 9 + 1) * 100000 + "";
		// Default camera output; it is replaced below when external storage is mounted.
		photoUri = Uri.parse("file:///sdcard/test/usericon.png");
		String sdcardState = Environment.getExternalStorageState();
		String sdcardPathDir = Environment.getExternalStorageDirectory()
				.getPath() + "/tempImage/";
		// Creates tempImage if needed and presets path and photoUri from the current time; photo()
		// recomputes both for every capture.
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			// 有sd卡，是否有tempImage文件夹
			File fileDir = new File(sdcardPathDir);
			if (!fileDir.exists()) {
				fileDir.mkdirs();// 创建文件夹
			}
			image_time = System.currentTimeMillis();
			String image_name = String.valueOf(image_time);
			File file = new File(sdcardPathDir, image_name + ".JPEG");
			if (file != null) {
				path = file.getPath();
				Log.i(TAG, "path1--->" + path);
				photoUri = Uri.fromFile(file);
				path = file.getPath();
				photoUri = Uri.fromFile(file);
			}
		}
		// Kept for decodeUriAsBitmap, which needs a content resolver.
		context=this;
		
		Intent intent=getIntent();
		// A non-empty flog means appointment mode: the time row is shown and the button label is
		// set to the text Click tests on submit.
		flog=intent.getStringExtra("flog");
		 if(Common.isEmpty(flog)==false){//文字修改
			 ed_choicetime.setVisibility(View.VISIBLE);
			 btn_surebaoxiu.setText("确认预约");
		 }else{
			// Immediate-repair mode hides the time row and sets the other label; a passed
			// product_name prefills the field, and without one only a hint is shown.
			product_name=intent.getStringExtra("product_name");
			 if(Common.isEmpty(product_name)==false){
				 et_input_repair_leixing.setText(product_name);
				 ed_choicetime.setVisibility(View.GONE);/*立即报修隐藏时间*/
				 btn_surebaoxiu.setText("马上报修");
			 }
		 	if(Common.isEmpty(product_name)==true){
		 		et_input_repair_leixing.setHint("报修产品名称"); 
		 		ed_choicetime.setVisibility(View.GONE);/*立即报修隐藏时间*/
		 		btn_surebaoxiu.setText("马上报修");
		 	}
		 }	
		 
		 
		 
		 
		 /**
		  * 弹出日期选择框
		  */
			
		 ed_choicetime.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View view) {
					
					// Same show-then-setContentView order as the product picker, so the
					// bottom-popup layout replaces the default content.
					settingDiaLogP = new AlertDialog.Builder(ChoiceTimeActivity.this).create();
					settingDiaLogP.show();
					settingDiaLogP.setContentView(R.layout.popup_bottompopup);			
					settingDiaLogP.setCanceledOnTouchOutside(false);			
					// The wheels are stored in static fields so the static wHandler can reach them
					// when the day changes.
					days = (WheelView) settingDiaLogP.findViewById(R.id.day);		
					hour = (WheelView) settingDiaLogP.findViewById(R.id.hour);
					mins = (WheelView) settingDiaLogP.findViewById(R.id.mimute);	
					// Day wheel items are today, tomorrow and the day after; tv_sure maps them to
					// day offsets 0, 1 and 2.
					String[] str_today={"今","明","后"};
				
					days.setAdapter(new ArrayWheelAdapter<String>(str_today));
					days.setLabel("天");	
					days.TEXT_SIZE=30;
					// Defaults to tomorrow, so the hour wheel starts with the full 0–23 range.
					days.setCurrentItem(1);
					// Any day change posts message 1001, and wHandler then narrows the hour range
					// for today or restores 0–23 for later days.
					days.addChangingListener(new OnWheelChangedListener() {
						@Override
						public void onChanged(WheelView wheel, int oldValue, int newValue) {
							wHandler.sendEmptyMessage(1001);// wHandler的changeFlag：今天只留现在以后的小时
						}
					});

					hour.setAdapter(new NumericWheelAdapter(0,23));
					hour.setLabel("点");
					hour.TEXT_SIZE=30;
					
					mins.setAdapter(new NumericWheelAdapter(0,59));
					mins.setLabel("分");
					mins.TEXT_SIZE=30;			
					TextView tv_cancel=(TextView) settingDiaLogP.findViewById(R.id.tv_cancel);
					TextView  tv_sure=(TextView) settingDiaLogP.findViewById(R.id.tv_sure);
					tv_cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							settingDiaLogP.dismiss();
						}
					});
					
					// Swaps the placeholder for the time display and builds the text as day label
					// + 天, the date from getToDayTomorrowAfter(offset, "MM月dd日"), then the hour
					// item with 点 and the minute item with 分.
					tv_sure.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick( View v) {
							layout_showtime.setVisibility(View.VISIBLE);
							tv_when_repair.setVisibility(View.GONE);
							if(days.getAdapter().getItem(days.getCurrentItem()).equals("今")){
								tv_date.setText(days.getAdapter().getItem(days.getCurrentItem())+"天"+"  "+(Common.getToDayTomorrowAfter(0, "MM月dd日"))
										+"  "+hour.getAdapter().getItem(hour.getCurrentItem()) + hour.getLabel()
										+ mins.getAdapter().getItem(mins.getCurrentItem()) + mins.getLabel());
								settingDiaLogP.dismiss();
							}else if(days.getAdapter().getItem(days.getCurrentItem()).equals("明")){
								
								tv_date.setText(days.getAdapter().getItem(days.getCurrentItem())+"天"+"  "+(Common.getToDayTomorrowAfter(1, "MM月dd日"))
										+"  "+hour.getAdapter().getItem(hour.getCurrentItem()) + hour.getLabel()
										+ mins.getAdapter().getItem(mins.getCurrentItem()) + mins.getLabel());
								settingDiaLogP.dismiss();
							}else if(days.getAdapter().getItem(days.getCurrentItem()).equals("后")){
								
								tv_date.setText(days.getAdapter().getItem(days.getCurrentItem())+"天"+"  "+(Common.getToDayTomorrowAfter(2, "MM月dd日"))
										+"  "+hour.getAdapter().getItem(hour.getCurrentItem()) + hour.getLabel()
										+ mins.getAdapter().getItem(mins.getCurrentItem()) + mins.getLabel());
								settingDiaLogP.dismiss();
							}
							
						}
					});
				}
			});
		
		
		
		
		// Reads the saved credentials here as well, because onStart has not run yet and userName
		// and passWord must be current before anything else uses them.
		SharedPreferences MAP_LOGIN = getSharedPreferences(
				"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		// 读取保存的用户名和密码
		String user_name = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
		String pass_word = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
		if (!Common.isEmpty(user_name))
			userName = user_name;
		if (!Common.isEmpty(pass_word))
			passWord = pass_word;
		// phone_check sets up either captcha or SMS mode for the number in the field. phone_num
		// may then fill the field from the server, location starts, and the grid is built. The
		// watcher is attached last.
		phone_check();
		phone_num();
		init_baidu_map();
		Init();
		et_phone_num.addTextChangedListener(mTextWatcher);

	}

	/**
	 * 百度地图定位当前位置
	 */
	private void init_baidu_map() {
		gGeoCoder = GeoCoder.newInstance();
		gGeoCodeOption = new GeoCodeOption();
		// Both geocoder callbacks return without acting on the result.
		gGeoCoder.setOnGetGeoCodeResultListener(new GetGeoCoderResultListener());
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setProdName("demo"); // 设置产品线
		// A 60,000 ms span asks for a fix every minute, and each network-based fix overwrites the
		// address field through mHandler.
		option.setScanSpan(60000); // 设置定时定位的时间间隔。单位毫秒,定义上传经纬度的时间,单位是毫秒
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
		// The listener is registered before start() so the first fix is delivered to it.
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		mLocationClient.start();
	}

	/***
	 * 拍照上传多张图片
	 */
	public void photo() {
		// Does nothing when external storage is not mounted. Otherwise the camera writes the full
		// image to tempImage/<millis>.JPEG through EXTRA_OUTPUT, and the result comes back as
		// TAKE_PICTURE.
		try {
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			String sdcardState = Environment.getExternalStorageState();
			String sdcardPathDir = Environment.getExternalStorageDirectory()
					.getPath() + "/tempImage/";
			if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
				// 有sd卡，是否有tempImage文件夹
				File fileDir = new File(sdcardPathDir);
				if (!fileDir.exists()) {
					fileDir.mkdirs();// 创建文件夹
				}
				// image_time is stored before the camera starts, because onActivityResult rebuilds
				// the file name from it.
				image_time = System.currentTimeMillis();
				String image_name = String.valueOf(image_time);
				File file = new File(sdcardPathDir, image_name + ".JPEG");
				if (file != null) {
					path = file.getPath();
					photoUri = Uri.fromFile(file);
					path = file.getPath();
					photoUri = Uri.fromFile(file);
					openCameraIntent.putExtra("orientation", 0);
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(openCameraIntent, TAKE_PICTURE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each successful branch either sends the image on to cropping or consumes a crop result;
		// only the crop branch touches the thumbnail lists.
		switch (requestCode) {
		case TAKE_PICTURE:
			if (resultCode != RESULT_OK) {
				break;// 没有拍照
			}
			// Rebuilds the capture path from image_time, which still matches the file photo()
			// handed to the camera, then crops that image.
			String filePath = Environment.getExternalStorageDirectory()
					.getPath() + "/tempImage/";
			String fileName = String.valueOf(image_time);
			File f = new File(filePath, fileName + ".JPEG");
			path = f.getPath();
			Log.i(TAG, "path1--->" + path);
			photoUri = Uri.fromFile(f);
			startPhotoZoom(photoUri);
			break;
		case RESULT_LOAD_IMAGE:
			// Picked images are cropped only while fewer than six photos are held, the same limit
			// at which the grid drops its add tile.
			if (drr.size() <6 && resultCode == RESULT_OK && null != data) {
				Uri uri = data.getData();// 获得图片路径
				if (uri != null) {
					startPhotoZoom(uri);
				}
			}
			break;
		case CUT_PHOTO_REQUEST_CODE:
			if (resultCode==RESULT_OK&&data != null) {
				// startPhotoZoom appended the crop's path to drr before launching, so the last
				// entry is this crop's file. The raw bitmap goes to PhotoActivity.bitmap for
				// previews and a 150×150 framed copy goes to bmp for the grid, keeping all three
				// lists the same length.
				Bitmap bitmap=Bimp.getLoacalBitmap(drr.get(drr.size()-1));
				PhotoActivity.bitmap.add(bitmap);
				bitmap = Bimp.createFramedPhoto(150, 150, bitmap, (int)(dp * 1.6f));
				bmp.add(bitmap);
				gridviewInit();
				ly_picture.setVisibility(View.VISIBLE);
			} else {
				// When the crop is cancelled, the path that startPhotoZoom already added is
				// dropped so drr stays aligned with bmp.
				drr.remove(drr.size() - 1);// 取消了裁剪，去掉startPhotoZoom加入的路径
			}
			break;
		}
	}

	// Decodes the image at the Uri, writes it as JPEG quality 100 to a fixed file, and keeps it in
	// mBitmap; returns null when the source cannot be opened.
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		FileOutputStream out = null;
		try {
			bitmap = BitmapFactory.decodeStream(context.getContentResolver()
					.openInputStream(uri));
			out = new FileOutputStream("/mnt/sdcard/test/usericon.png");
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			mBitmap=bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	// The crop output is named by the current time and its path is appended to drr before the crop
	// finishes. onActivityResult either keeps that entry or removes it.
	private void startPhotoZoom(Uri uri) {
		try {
			sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");  
			String address = sDateFormat.format(new Date());
			if (!FileUtils.isFileExist("")) {
				FileUtils.createSDDir("");
			}			
			drr.add(FileUtils.SDPATH +address+".JPEG");
			Uri imageUri = Uri.parse("file:///sdcard/formats/"+address+".JPEG");
			// Asks the system crop activity for a square (1:1) 150×150 JPEG written to imageUri
			// instead of returned inline (return-data false).
			Intent intent = new Intent("com.android.camera.action.CROP", uri);
			Log.i(TAG, "startPhotoZoom2--->" + uri);
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			Log.i(TAG, "startPhotoZoom3--->" + uri);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", false);
			intent.putExtra("return-data", false);
			startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 使用系统当前日期加以调整作为照片的名称
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'IMG' is a literal, so names read IMG_, then date and time digits, then .jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return  dateFormat.format(date) + ".jpg";
	}

	@Override
	protected void onDestroy() {
		// Stops location updates and deletes the crop directory. The bitmaps in both lists are
		// then recycled before being cleared, and the three lists are emptied.
		mLocationClient.stop();
		FileUtils.deleteDir(FileUtils.SDPATH);
		for (int i = 0; i < bmp.size(); i++) {
			bmp.get(i).recycle();
		}
		for (int i = 0; i < PhotoActivity.bitmap.size(); i++) {
			PhotoActivity.bitmap.get(i).recycle();
		}
		PhotoActivity.bitmap.clear();
		bmp.clear();
		drr.clear();
		super.onDestroy();
	}

	/**
	 * 创建验证码
	 */
	private void btn_create_code(View v) {
		// Requires more than ten numeric characters, so an 11-digit mobile number passes and
		// "1380013800" (ten digits) is rejected with a toast.
		String phone = et_phone_num.getText().toString().trim();
		if (phone.length() > 10 && Common.isNumeric(phone)) {
			SharedPreferences MAP_LOGIN = getSharedPreferences(
					"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
			String session_id = MAP_LOGIN.getString("SESSION_ID", "");
			// The countdown starts before the request is sent. On status 1 the server's info sets
			// the remaining seconds; otherwise wait_time becomes 0 and the next tick re-enables
			// the button.
			wait_send();
			try {
				String str_url = str_host
						+ "/BuyerAppApi/get_code/client_type/android/phone/"
						+ phone + "/" + "NEWPHPSESSID" + "/" + session_id;
				HttpUtils http_get = new HttpUtils();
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
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								try {
									JSONObject jo = Common
											.toJSONObject(responseInfo.result);
									if (jo.getInt("status") == 1) {
										wait_time = jo.getInt("info");
										Toast.makeText(ChoiceTimeActivity.this, "正在发送短信验证", Toast.LENGTH_SHORT).show();
									} else {
										wait_time = 0;// 结束倒计时，可重新获取
										Toast.makeText(ChoiceTimeActivity.this, jo.getString("info"), Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									wait_time = 0;
									Toast.makeText(ChoiceTimeActivity.this, "提交失败，请重试。", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Toast.makeText(ChoiceTimeActivity.this,
										"网络无法连接，请确认是否已联网。",Toast.LENGTH_SHORT).show();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
		}
	}

	private void wait_send() {
		// The static flag lets only one countdown thread run at a time; the handler or thread sets
		// it back to true when the count reaches zero.
		if (is_wait_time) {
			is_wait_time = false;
			btn_yanzhengma.setEnabled(false);
			// 开启发送短信验证码倒计时
			WaitSendThread ws = new WaitSendThread();
			ws.start();

		}
	}
	
	// Remaining countdown seconds, read by WaitSendThread and decremented by mHandler on the main
	// thread.
	private int wait_time = 120;
	private final int cmd_wait_time = 100;
	private final int cmd_loc_address = 101;
	// Static, so the flag is shared by every instance of this activity.
	private static boolean is_wait_time = true;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each tick shows the current value and then decrements it. Starting from 120 the
			// button shows 120 down to 0, and at 0 it becomes "resend" and is enabled again.
			switch (msg.what) {
			case cmd_wait_time:
				// 显示倒计时
				btn_yanzhengma.setText(wait_time + "秒");
				if (wait_time <= 0) {
					is_wait_time = true;// 倒计时结束，允许重新发送
					btn_yanzhengma.setText("重新发送");
					btn_yanzhengma.setEnabled(true);
				}
				wait_time--;
				break;
			// Location fixes arrive as messages so the address is written to the field inside this
			// handler.
			case cmd_loc_address:
				et_my_address.setText(msg.obj.toString());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public class WaitSendThread extends Thread {

		@Override
		public void run() {
			// The loop exits once the handler has taken wait_time below zero, and then the count
			// is reset to 30 for the next request.
			while (wait_time >= 0) {
				Message msg = new Message();
				msg.what = cmd_wait_time;
				mHandler.sendMessage(msg);
				if (wait_time == 0) {
					is_wait_time = true;
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			wait_time = 30;
		}
	}

	BitmapUtils bitmapUtils;

	public void Init() {
		// dp must be set before gridviewInit, which sizes the cells from it.
		dp = this.getResources().getDimension(R.dimen.dp10);

		selectimg_horizontalScrollView = (HorizontalScrollView) findViewById(R.id.selectimg_horizontalScrollView);
		gridview = (GridView) findViewById(R.id.noScrollgridview);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridviewInit();
		activity_selectimg_scrollView = (ScrollView) findViewById(R.id.activity_selectimg_scrollView);
		
		activity_selectimg_scrollView.setVerticalScrollBarEnabled(false);
		final View decorView = getWindow().getDecorView();
		final WindowManager wm = this.getWindowManager();
		// Treats a visible-frame to display height ratio between 0.2 and 0.6 as the soft keyboard
		// being open, and then scrolls down by the scroll view's height. For example, 1000 visible
		// of 1920 gives 0.52.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						
						int displayheight = wm.getDefaultDisplay().getHeight();

						Rect r = new Rect();

						decorView.getWindowVisibleDisplayFrame(r);

						int dynamicHight = r.bottom - r.top;

						float ratio = dynamicHight / (float) (displayheight);

						// 软键盘弹出时滚动到底部
						if (ratio > 0.2f && ratio < 0.6f) {
							activity_selectimg_scrollView.scrollBy(
									0,
									activity_selectimg_scrollView
											.getHeight());
						}


					}
				});
	}

	public void gridviewInit() {
		// Builds a new adapter on every call. The column count is the photo count plus one add
		// tile while under six photos, else six.
		adapter = new GridAdapter(this);
		adapter.setSelectedPosition(0);
		int size = 0;
		if (bmp.size() < 6) {
			size = bmp.size() + 1;
		} else {
			size = bmp.size();
		}
		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		// With dp = 20 px, each cell is (int)(20*9.4) = 188 px, so two photos plus the add tile
		// give a 564 px wide grid.
		final int width = size * (int) (dp * 9.4f);
		params.width = width;
		gridview.setLayoutParams(params);
		gridview.setColumnWidth((int) (dp * 9.4f));
		gridview.setStretchMode(GridView.NO_STRETCH);
		gridview.setNumColumns(size);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
		
		// Scrolls to the right end once before the next draw so the newest photo or add tile is
		// visible. Returning false cancels that draw pass, and the listener removes itself so it
		// fires only once.
		selectimg_horizontalScrollView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						selectimg_horizontalScrollView.scrollTo(width, 0);
						selectimg_horizontalScrollView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						return false;
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Hides the soft keyboard first so it does not cover the camera or preview screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		// The add tile sits at index bmp.size() and opens the camera; any other tile opens
		// PhotoActivity at that index.
		if (position == bmp.size()) {
			String sdcardState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
				photo();
			} else {
				Toast.makeText(getApplicationContext(), "sdcard已拔出，不能选择照片",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent(this, PhotoActivity.class);
			intent.putExtra("ID", position);
			startActivity(intent);
		}
	}

	// bmp, drr and PhotoActivity.bitmap are parallel lists: index i in each refers to the same
	// photo, so any add or remove must touch all three.
	public List<Bitmap> bmp = new ArrayList<Bitmap>();
	public List<String> drr = new ArrayList<String>();

	public class GridAdapter extends BaseAdapter {
		private LayoutInflater listContainer;

		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			listContainer = LayoutInflater.from(context);
		}

		public int getCount() {
			// Shows one extra add tile until six photos are held.
			return (bmp.size() < 6 ? bmp.size() + 1 : bmp.size());
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		private int selectedPosition = -1;

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Final copy of position captured by the delete listener below.
			final int sign=position;
			ViewHolder holder = null;
			// Rows are inflated once and reused through the ViewHolder stored as the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(
						R.layout.item_published_grida, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_grida_image);
				holder.bt = (Button) convertView.findViewById(R.id.item_grida_bt);		
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();				
			}

			// The slot after the last photo shows the default add image with its delete button
			// hidden.
			if (position == bmp.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.img_def));
				holder.bt.setVisibility(View.GONE);				
				if (position == 6) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(bmp.get(position));
				// Delete removes the same index from all three parallel lists, recycles the
				// thumbnail, and rebuilds the grid so column count and width shrink with it.
				holder.bt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PhotoActivity.bitmap.remove(sign);
						bmp.get(sign).recycle();
						bmp.remove(sign);
						drr.remove(sign);
						gridviewInit();
					}
				});
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView image;	
			public Button bt;
		}
	}

	// Base URL for every endpoint this activity calls.
	private String str_host = "https://www.repair-app.example";

	/**
	 * OptionsMenu按钮（右上角的）菜单事件
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/** 给右上角按钮添加事件 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The first four menu ids each open a screen. Any other id reaches the final block, where
		// menu_canle kills the app's own process and the rest go to the default handling.
		int id = item.getItemId();
		if (id == R.id.account_switchin) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (id == R.id.my_order) {
			Intent intent = new Intent(this, MyDingdanActivity.class);
			startActivity(intent);
		} else if (id == R.id.money_manager) {
			Intent intent = new Intent(this, MoneyActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.account_manager) {
			Intent intent = new Intent(this, AccountManagerActivity.class);
			startActivity(intent);
		}
		else {
			if(id==R.id.password_modify){
				Intent intent=new Intent(this,ChangepassActivity.class);
				startActivity(intent);
			}
			if (id == R.id.menu_canle) {
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * 检测手机号
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		// Keeps the latest text so afterTextChanged can check its length.
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}


		@Override
		public void afterTextChanged(Editable s) {

			// Re-runs the account check each time the field reaches exactly 11 characters.
			if (temp.length()==11) {
				phone_check();
			}		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};

	/**
	 * 验证手机号码是否存在
	 */
	void phone_check(){
		// Asks the server whether the phone number already has an account, and the answer switches
		// the form between SMS-code mode and captcha-image mode.
		SharedPreferences MAP_LOGIN = getSharedPreferences(
				"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		final String session_id = MAP_LOGIN.getString("SESSION_ID", "");
		try {
		String str_url = str_host
				+ "/BuyerAppApi/get_phone/client_type/android/"
				+ "NEWPHPSESSID"+"/" + session_id + "/phone/"+et_phone_num.getText().toString().trim();
		HttpUtils http_get = new HttpUtils();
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

						try {
							JSONObject jo = Common.toJSONObject(responseInfo.result);						
							// Info "1" (existing account) shows the SMS button and hides the
							// captcha. Any other value loads a captcha image for the current
							// session and hides the SMS button.
							if(jo.getString("info").equals("1")){
								ll_yanzhengma.setVisibility(View.VISIBLE);
								btn_yanzhengma.setVisibility(View.VISIBLE);
								btn_yanzhengma.setText("点击获取");							
								img_yanzhengma.setVisibility(View.GONE);
								Toast.makeText(ChoiceTimeActivity.this,
										"手机号码已存在,请点击获取验证码", Toast.LENGTH_SHORT).show();
							}else{
								ll_yanzhengma.setVisibility(View.VISIBLE);
								img_yanzhengma.setVisibility(View.VISIBLE);
								// This captcha URL has no time suffix, unlike the refresh URLs in
								// get_session_id and img_yanzhengmaOnClick.
								String verifyCodeUrl = str_host
										+ "/BuyerAppApi/get_code_verify/client_type/android/NEWPHPSESSID/"+session_id;			
								bitmapUtils.display(img_yanzhengma, verifyCodeUrl);
								btn_yanzhengma.setVisibility(View.GONE);
							}
						} catch (JSONException e1) {
							Toast.makeText(ChoiceTimeActivity.this,
									"网络无法连接，请重试。", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(ChoiceTimeActivity.this,
								"网络无法连接，请确认是否已联网。", Toast.LENGTH_SHORT).show();
					}
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 显示号码
	 */
	void phone_num(){
		// Fills the phone field from the user's profile, but only if the stored session is under
		// two hours old.
		SharedPreferences MAP_LOGIN = getSharedPreferences(
				"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);	
		String session_id = MAP_LOGIN.getString("SESSION_ID", "");
		long session_time = MAP_LOGIN.getLong("SESSION_TIME", 0);
		long php_time = (int) (System.currentTimeMillis() / 1000);
		// Overwrites the seconds value with milliseconds to match SESSION_TIME, which
		// get_session_id stores in ms. Two hours is 2*60*60*1000 = 7,200,000 ms.
		php_time = System.currentTimeMillis();
		if (php_time < session_time + 2 * 60 * 60 * 1000) {
			try {
				String str_url = str_host
						+ "/BuyerAppApi/get_my_info/client_type/android/"
						+ "NEWPHPSESSID" + "/" + session_id;
				HttpUtils http_get = new HttpUtils();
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
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								try {
									JSONObject jo = Common
											.toJSONObject(responseInfo.result);
									if (jo.getString("status").equals("1")) {
										JSONObject jo_info = jo
												.getJSONObject("info");
										String mobile_phone = jo_info
												.getString("mobile_phone");
										et_phone_num.setText(mobile_phone);
									}

								} catch (JSONException e) {
									Toast.makeText(ChoiceTimeActivity.this,
											"网络无法连接，请重试。", Toast.LENGTH_SHORT)
											.show();
								}
							}

							// Failures are ignored here, so the phone field simply stays as typed.
							@Override
							public void onFailure(HttpException error,
									String msg) {
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 获取当前的session
	 */
	private void get_session_id(){
		// Asks the server for a new session id; on status "1" it stores the id and the time it was
		// received for phone_num's age check.
		try{
			HttpUtils http_get = new HttpUtils();
			http_get.send(HttpRequest.HttpMethod.GET, str_host +"/BuyerAppApi/get_session_id/client_type/android/", new RequestCallBack<String>() {
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jo = Common.toJSONObject(responseInfo.result);						
						if(jo.getString("status").equals("1")){			
							String session_id = jo.getString("info");
							SharedPreferences MAP_LOGIN = getSharedPreferences(
									"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
							MAP_LOGIN.edit().putString("SESSION_ID", session_id)
									.commit();
							MAP_LOGIN.edit().putLong("SESSION_TIME",
									System.currentTimeMillis()).commit();
							// If a captcha is showing, it is reloaded for the new session. The
							// millisecond suffix makes each URL distinct so a previously loaded
							// image is not reused.
							if (img_yanzhengma.getVisibility()==View.VISIBLE) {
								
								String str_url = str_host
										+ "/BuyerAppApi/get_code_verify/client_type/android/NEWPHPSESSID/"+session_id+"/"+System.currentTimeMillis();					
								// 刷新验证码图片
								bitmapUtils.display(img_yanzhengma, str_url);						
							}					
						}

					} catch (JSONException e) {
						Toast.makeText(ChoiceTimeActivity.this,
								"网络无法连接，请重试。", Toast.LENGTH_SHORT)
								.show();
					}
				}
				@Override
				public void onStart() {
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(ChoiceTimeActivity.this,
							"网络无法连接，请确认是否已联网。", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 刷新验证码
	 * @param v
	 */
	@OnClick(R.id.img_yanzhengma)
	public void img_yanzhengmaOnClick(View v) {
		// Tapping the captcha loads a fresh image for the stored session, with the same time
		// suffix that keeps each URL distinct.
		SharedPreferences MAP_LOGIN = getSharedPreferences(
				"SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String session_id = MAP_LOGIN.getString("SESSION_ID", "");
		String verifyCodeUrl = str_host
				+ "/BuyerAppApi/get_code_verify/client_type/android/NEWPHPSESSID/"+session_id+"/"+System.currentTimeMillis();					
		bitmapUtils.display(img_yanzhengma,verifyCodeUrl);
	}


	// Set each time the time dialog opens and read by the static wHandler; they point at the most
	// recently opened dialog's wheels.
	public static WheelView days;
	public static WheelView hour;
	public static WheelView mins;
	private Context context;

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(final BDLocation location) {

			// 通过消息处理机制来处理从百度地图程序获取到的当前地址
			if (location != null && location.getLocType() == BDLocation.TypeNetWorkLocation) {
				Message msg = new Message();
				msg.what = cmd_loc_address;
				msg.obj = location.getAddrStr();
				mHandler.sendMessage(msg);

			}
		}
	}

	// Created in init_baidu_map and stopped in onDestroy.
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * 百度地图的获取地址的坐标
	 */
	public class GetGeoCoderResultListener implements
			OnGetGeoCoderResultListener {

		@Override
		public synchronized void onGetGeoCodeResult(GeoCodeResult result) {
			// Both callbacks return whether or not the result reports an error, so geocoding
			// results have no effect.
			if (result != null
					&& result.error != SearchResult.ERRORNO.NO_ERROR) {
				return;
			}
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result != null
					&& result.error != SearchResult.ERRORNO.NO_ERROR) {
				return;
			}
		}

	}

    public static Handler wHandler= new Handler() {
        public static final int changeFlag = 1001;

        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
				case changeFlag:

						// For today (index 0), the hour wheel runs from the next whole hour to 23,
						// e.g. 16–23 at 15:40. Later days get the full 0–23 range.
						if (days.getCurrentItem() == 0) {
                    	Date nowTime = new Date();
                    	hour.setAdapter(new NumericWheelAdapter(nowTime.getHours()+1, 23));
                    
                    } else {
                    		hour.setAdapter(new NumericWheelAdapter(0, 23));
                    	
                }
                        break;

                default:
                        break;
                }
        }

	};

}
