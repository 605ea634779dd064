/*
 * Lets the logged-in buyer edit profile details (real name, a sex choice from three radio buttons,
 * a security question and its answer) and uploads them. onCreate binds the views through
 * initViewAndData and then fills the form from the SAVE_ACCOUNT_TAG preferences. The question
 * field can also be filled from an eight-item popup. The confirm button runs gotoResetAccount,
 * which posts the form to the set_profile endpoint. Only a response with status 1 writes the
 * values back to those same preferences, so the next visit shows what the server accepted.
 */
package zentebex.maijiaban;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.ui.LoginActivity;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

public class AccountManagerActivity extends FragmentActivity implements View.OnClickListener{
	private Common common;
	TextView textview_a,textview_b,textview_c,textview_d;
	TextView textview_e,textview_f,textview_g,textview_h;
	LinearLayout ly_passtishi;
	EditText ed_name,ed_passtishi,ed_daan;
	ImageView iv_account_back;
	RadioButton rb_nan,rb_nv,rb_bm;
	Button surexiugai;	
	public PopupWindow pop;
	private int i;
	/**
	 * Credentials from Common.check_is_login; they stay empty when that returns null, and
	 * gotoResetAccount puts them into the request path and the signature.
	 */
	private String str_user_name = "";
    private String str_password = "";
	String u="";
	String p="";
	String cb="";
	private String TAG= AccountManagerActivity.class.getName();
	/**
	 * Code of the checked radio button ("1", "2" or "0", the same codes onCreate restores); it
	 * keeps its last value, initially empty, when no button is checked.
	 */
	private String selectedType= "";

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean retvalue = true;

		// Each item opens its screen. password_modify opens ChangepassActivity and then falls to
		// the inner else, returning the superclass result like any unmatched id. menu_canle kills
		// the whole process.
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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountmanage);
        // Must run before the setText calls below, since it binds ed_name, ed_passtishi, ed_daan
        // and the radio buttons.
        initViewAndData();
        SharedPreferences SAVE_ACCOUNT = getSharedPreferences("SAVE_ACCOUNT_TAG", Context.MODE_PRIVATE);
		 String u=SAVE_ACCOUNT.getString("SAVE_ACCOUNT_USERNAME","");
		 String p=SAVE_ACCOUNT.getString("SAVE_ACCOUNT_PASSWORDTS","");
		 String d=SAVE_ACCOUNT.getString("SAVE_ACCOUNT_ANSWER","");
		 // The default is the field cb, which is empty, so with no saved value none of the three
		 // buttons is checked.
		 String c=SAVE_ACCOUNT.getString("SAVE_ACCOUNT_CHECKBOK", cb);
		 ed_name.setText(u);
		 ed_passtishi.setText(p);
		 ed_daan.setText(d);
		 // Codes map 1 to rb_nan, 2 to rb_nv and 0 to rb_bm, matching what gotoResetAccount
		 // stores.
		 if (c.equals("1")) {
			rb_nan.setChecked(true);
		}else if (c.equals("2")) {
			rb_nv.setChecked(true);
		}else if (c.equals("0")) {
			rb_bm.setChecked(true);
		}
		
	}
	 private void initViewAndData(){
		 common = new Common();
		 	// When this returns null the credentials keep their empty defaults.
		 	Bundle player = Common.check_is_login(this);
			if (player != null) {
				str_user_name = player.getString("user_name");
				str_password = player.getString("password");
				System.out.println("str_user_name"+str_user_name);

			}
			 // The popup holds eight text items a to h, each routed to this activity's onClick,
			 // which copies the item's text into ed_passtishi.
			 View view=LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
			  pop=new PopupWindow(view, LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT, false);
			  textview_a=(TextView) view.findViewById(R.id.a);
			  textview_a.setOnClickListener(this);
			  textview_b=(TextView) view.findViewById(R.id.b);
			  textview_b.setOnClickListener(this);
			  textview_c=(TextView) view.findViewById(R.id.c);
			  textview_c.setOnClickListener(this);
			  textview_d=(TextView) view.findViewById(R.id.d);
			  textview_d.setOnClickListener(this);
			  textview_e=(TextView) view.findViewById(R.id.e);
			  textview_e.setOnClickListener(this);
			  textview_f=(TextView) view.findViewById(R.id.f);
			  textview_f.setOnClickListener(this);
			  textview_g=(TextView) view.findViewById(R.id.g);
			  textview_g.setOnClickListener(this);
			  textview_h=(TextView) view.findViewById(R.id.h);
			  textview_h.setOnClickListener(this);
			  iv_account_back=(ImageView) findViewById(R.id.iv_account_back);
			  iv_account_back.setOnClickListener(this);
			  ed_name=(EditText) findViewById(R.id.ed_name);
			  ed_daan=(EditText) findViewById(R.id.ed_daan);
			  surexiugai=(Button) findViewById(R.id.surexiugai);
			  surexiugai.setOnClickListener(sure_modify);
			  ed_passtishi=(EditText) findViewById(R.id.ed_passtishi);
			  ly_passtishi=(LinearLayout) findViewById(R.id.ly_passtishi);
			  rb_nan=(RadioButton) findViewById(R.id.rb_nan);
			  rb_nv=(RadioButton) findViewById(R.id.rb_nv);
			  rb_bm=(RadioButton) findViewById(R.id.rb_bm);
			  rb_nan.setOnClickListener(radio_listener);
			  rb_nv.setOnClickListener(radio_listener);
			  rb_bm.setOnClickListener(radio_listener);
			  // Outside-touchable with a background drawable lets a tap outside close the popup;
			  // not being focusable, it does not take focus from the edit fields.
			  pop.setBackgroundDrawable(new BitmapDrawable());
			  pop.setOutsideTouchable(true);
			  pop.setFocusable(false);
			  
			  // Gaining focus shows the list below the row and losing focus hides it; the click
			  // listener below toggles it for taps that do not change focus.
			  ly_passtishi.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						pop.showAsDropDown(v);
					}else
					    pop.dismiss();
				}
			});
			  ly_passtishi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (pop.isShowing()) {
						pop.dismiss();
					}else
						pop.showAsDropDown(v);
				}
			});

			  
		
	}
	private View.OnClickListener radio_listener = new View.OnClickListener() {
        public void  onClick(View v) {
                       // 重置，确保多选只能选一个
        		RadioButton rb=(RadioButton) v;
                switch (rb.getId()) {
                case R.id.rb_nan:
                	rb_nv.setChecked(false);
                	rb_bm.setChecked(false);
					break;
                case R.id.rb_nv:                	
                		rb_nan.setChecked(false);
                		rb_bm.setChecked(false);
					break;
                case R.id.rb_bm:
                		rb_nan.setChecked(false);
                		rb_nv.setChecked(false);
					break;
                }
        }
	};
	private View.OnClickListener sure_modify = new View.OnClickListener() {
        public void  onClick(View v) {	
          gotoResetAccount();
        }
	};
	    @Override
	    public void onClick(View v) {
	    	// The back image closes the screen; any popup item replaces the question text with its
	    	// own label and closes the popup.
	    	switch (v.getId()) {
			case R.id.iv_account_back:
				finish();
				break;
			case R.id.a:
				ed_passtishi.setText(textview_a.getText());
				pop.dismiss();
				break;
			case R.id.b:
				ed_passtishi.setText(textview_b.getText());
				pop.dismiss();
				break;		
			case R.id.c:
				ed_passtishi.setText(textview_c.getText());
				pop.dismiss();
				break;
			case R.id.d:
				ed_passtishi.setText(textview_d.getText());
				pop.dismiss();
				break;
			case R.id.e:
				ed_passtishi.setText(textview_e.getText());
				pop.dismiss();
				break;		
			case R.id.f:
				ed_passtishi.setText(textview_f.getText());
				pop.dismiss();
				break;
			case R.id.g:
				ed_passtishi.setText(textview_g.getText());
				pop.dismiss();
				break;
			case R.id.h:
				ed_passtishi.setText(textview_h.getText());
				pop.dismiss();
				break;
	    		
			}
	    }
	    /**
	     *  修改账户信息
	     */
		private void gotoResetAccount() { 
			Log.i(TAG, "修改账户信息中，请等待信息上传");
			// Checked in the order nan, nv, bm; if none is checked, selectedType keeps the value
			// from the previous submit.
			if (rb_nan.isChecked()) {
				selectedType="1";
			}else if(rb_nv.isChecked()) {
				selectedType="2";
			}else if (rb_bm.isChecked()) {
				selectedType="0";
			}
			// A 13-digit millisecond count cut to its first 10 digits gives whole seconds; the
			// same t goes into the path and into toSign.
			String t = String.valueOf(System.currentTimeMillis()).substring(0,10);
					common = new Common();
	    	 // The path carries t, the user name and the q signature from Common.toSign; the form
	    	 // fields travel as POST body parameters.
	    	 String uploadHost = "https://www.repair-shop.example/BuyerAppApi/set_profile/client_type/android" + 
	    			 				"/t/" + t +
	                                "/u/" + str_user_name +
	                                "/q/" + common.toSign(str_user_name, str_password,t);
	    	 System.out.println("uploadHost"+uploadHost);
	    	 RequestParams params = new RequestParams();
	    	 params.addBodyParameter("real_name", ed_name.getText().toString());
	    	 params.addBodyParameter("sex", selectedType);
	    	 // Question and answer are trimmed while the name is sent as typed; the values saved
	    	 // on success follow the same trimming.
	    	 params.addBodyParameter("question", ed_passtishi.getText().toString().trim());
	    	 params.addBodyParameter("answer", ed_daan.getText().toString().trim());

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
	 					// The info message is toasted before status is checked, so the user sees
	 					// the server text on both success and rejection.
	 					JSONObject jo = Common.toJSONObject(responseInfo.result);
	 					Toast.makeText(AccountManagerActivity.this, jo.getString("info"), Toast.LENGTH_SHORT).show();
	 					Log.i(TAG, "帐号管理返回信息----》  "+jo.getString("info"));
	 					if (jo.getInt("status") != 1) {
	 						return;// 服务器未保存，手机上也不保存
	 					}
	 					// Each key is committed separately; these four keys are exactly the ones
	 					// onCreate reads back.
	 					SharedPreferences SAVE_ACCOUNT =getSharedPreferences("SAVE_ACCOUNT_TAG", Context.MODE_PRIVATE);
	 					SAVE_ACCOUNT.edit().putString("SAVE_ACCOUNT_USERNAME", ed_name.getText().toString()).commit();
	 					SAVE_ACCOUNT.edit().putString("SAVE_ACCOUNT_PASSWORDTS", ed_passtishi.getText().toString().trim()).commit();
	 					SAVE_ACCOUNT.edit().putString("SAVE_ACCOUNT_ANSWER", ed_daan.getText().toString().trim()).commit();
	 					SAVE_ACCOUNT.edit().putString("SAVE_ACCOUNT_CHECKBOK", selectedType).commit(); 					

	 				}catch (Exception e) {
						// Any exception while reading the response, such as a missing info or
						// status key, lands here and nothing is saved.
						Toast.makeText(AccountManagerActivity.this, "提交失败，请重试。", Toast.LENGTH_SHORT).show();
					}
	 			}

	 			@Override
	 			public void onFailure(HttpException error, String msg) {
	 			    // A network failure leaves the saved preferences untouched.
	 			    Toast.makeText(AccountManagerActivity.this, "联网失败，请确认是否已联网。", Toast.LENGTH_SHORT).show();
	 			}		
	 		});


		}
}
