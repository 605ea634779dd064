/*
 * Shows a detail screen on which three image buttons switch between three linear-layout panels,
 * keeping one panel visible at a time. It also offers an options menu that opens other screens or
 * ends the process. onCreate sets the xiangqing layout and then injects the annotated views and
 * the click handler, so the panels are bound before any click can arrive.
 */
package zentebex.maijiaban.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zentebex.maijiaban.AccountManagerActivity;
import zentebex.maijiaban.ChangepassActivity;
import zentebex.maijiaban.MoneyActivity;
import zentebex.maijiaban.MyDingdanActivity;
import zentebex.maijiaban.R;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class DingdanActivity extends Activity{
	@ViewInject(R.id.linearlayout_mingxi)
	private LinearLayout linnearlayout_mingxi;
	@ViewInject(R.id.linearlayout_pingjia)
	private LinearLayout linnearlayout_pingjia;
	@ViewInject(R.id.linearlayout_tousu)
	private LinearLayout linnearlayout_tousu;
	
	@ViewInject(R.id.rb_mingxi)
	private ImageView rb_mingxi;
	@ViewInject(R.id.rb_pingjia)
	private ImageView rb_pingjia;
	@ViewInject(R.id.rb_tousu)
	private ImageView rb_tousu;
	
	/*
	 * 明细，评价，投诉点击显示不同的布局
	 * */
	@OnClick({R.id.rb_mingxi,R.id.rb_pingjia,R.id.rb_tousu})
	private void OnClick(View view){
		
		// Each case shows its own panel and sets the other two to GONE rather than INVISIBLE, so
		// hidden panels take no layout space; for example, tapping rb_pingjia leaves only
		// linnearlayout_pingjia visible.
		switch (view.getId()){
		case R.id.rb_mingxi:
			linnearlayout_mingxi.setVisibility(View.VISIBLE);
		
			linnearlayout_pingjia.setVisibility(View.GONE);
			
			linnearlayout_tousu.setVisibility(View.GONE);
			
			
			
			
			break;
		case R.id.rb_pingjia:
			linnearlayout_mingxi.setVisibility(View.GONE);
			linnearlayout_pingjia.setVisibility(View.VISIBLE);
			
			linnearlayout_tousu.setVisibility(View.GONE);
			
			break;
		case R.id.rb_tousu:
			linnearlayout_mingxi.setVisibility(View.GONE);
			linnearlayout_pingjia.setVisibility(View.GONE);
			linnearlayout_tousu.setVisibility(View.VISIBLE);
			
			break;
		
		
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiangqing);
		// Must follow setContentView, because injection looks up view ids in the layout just set;
		// before that, the fields and the click binding would not exist.
		ViewUtils.inject(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the menu inflated from R.menu.main be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		
		boolean result = true;
		int id = item.getItemId();
		// Each recognised item starts its target activity and leaves result true, which tells the
		// framework the selection was handled.
		if (id == R.id.account_switchin) {
			Intent intentAccount = new Intent(this, LoginActivity.class);
			// (new Activity)是你点击后所要传入的实例
			startActivity(intentAccount);
			
		}else if (id == R.id.my_order) {
			Intent intentAccount = new Intent(this, MyDingdanActivity.class);
			// (new Activity)是你点击后所要传入的实例
			startActivity(intentAccount);
		}else if (id == R.id.money_manager) {
			Intent intentAccount = new Intent(this, MoneyActivity.class);
			// (new Activity)是你点击后所要传入的实例
			startActivity(intentAccount);
		}else if (id == R.id.account_manager) {
			Intent intentAccount = new Intent(this, AccountManagerActivity.class);
			// (new Activity)是你点击后所要传入的实例
			startActivity(intentAccount);
		}else{
			// This check and the menu_canle check below are separate ifs. For password_modify the
			// second check fails, so its else branch also passes the item to super, and that
			// return value becomes the result.
			if (id == R.id.password_modify) {
				Intent intentAccount = new Intent(this, ChangepassActivity.class);
				// (new Activity)是你点击后所要传入的实例
				startActivity(intentAccount);
			}
			
			// Killing the app's own process ends it at once, without finishing activities or
			// running their lifecycle callbacks.
			if (id == R.id.menu_canle) {		
							
				//退出程序
				android.os.Process.killProcess(android.os.Process.myPid());
			}else{
				// Other ids fall through to the base Activity, whose return value decides the
				// flag.
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}

}
