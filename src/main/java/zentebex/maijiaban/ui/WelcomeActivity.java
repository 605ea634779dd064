/*
 * First-run introduction: if the first-open flag is already set it forwards straight to
 * MainActivity, otherwise it injects views and shows MyScrollLayout with itself as change
 * listener. The start button stores "1" as the flag, so later launches skip both this screen and
 * its branch in the splash.
 */
package zentebex.maijiaban.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import zentebex.maijiaban.MainActivity;
import zentebex.maijiaban.R;
import zentebex.maijiaban.commom.Common;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class WelcomeActivity extends Activity implements OnViewChangeListener{
	private MyScrollLayout mScrollLayout;  
    SharedPreferences first_open;
	/**
	 * Bound by ViewUtils.inject, which only runs in the else branch of initView, so first_open is
	 * set by then.
	 */
	@OnClick(R.id.start_btn)
	private void start_btn(View v) {
		first_open.edit().putString("first_open_check", "1").commit();  
		mScrollLayout.setVisibility(View.GONE);
		Intent localIntent = new Intent(this, MainActivity.class);
		startActivity(localIntent);
		finish();  
	}

    /** Called when the activity is first created. */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_welcome);  
        initView();  
    }
    
	private void initView() {
		first_open = getSharedPreferences("maijiaban_first_open", Activity.MODE_PRIVATE);
		String first_open_check = first_open.getString("first_open_check", "");
		// Non-empty means the start button was pressed before; finish follows so this screen stays
		// off the back stack.
		if (!Common.isEmpty(first_open_check)) {
			Intent localIntent = new Intent(this, MainActivity.class);
			startActivity(localIntent);
			finish();
		} else {
			ViewUtils.inject(this);
			mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);  
	        mScrollLayout.SetOnViewChangeListener(this); 
		}		
	}
	@Override
	public void OnViewChange(int view) {
	}  
   
}
