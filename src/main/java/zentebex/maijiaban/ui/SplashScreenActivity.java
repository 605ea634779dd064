/*
 * Shows an animated splash or, on first use, hands over to WelcomeActivity instead. Otherwise
 * networkTask is posted to splashHandler; it runs the update check at most once per process
 * through the static CheckLoginCount. It then schedules CLOSESPLASH after SPLASHTIME, which opens
 * MainActivity with the check result as a string extra and finishes.
 */
package zentebex.maijiaban.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import zentebex.maijiaban.MainActivity;
import zentebex.maijiaban.R;
import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.commom.UpdateManager;

public class SplashScreenActivity extends Activity {
	private Animation animatino_action;
	private LinearLayout splash;
	private static final long SPLASHTIME = 1500;
	private static final int STOPSPLASH = 0;
	private static final int CLOSESPLASH = 1;
	
	UpdateManager manager = new UpdateManager(this);
	
	boolean checkUpdate = false;

	@SuppressLint("HandlerLeak")
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				// STOPSPLASH simply forwards to CLOSESPLASH.
				splashHandler.sendEmptyMessage(CLOSESPLASH);
				break;
			case CLOSESPLASH:
				splash.setVisibility(View.GONE);
				Intent localIntent = new Intent(SplashScreenActivity.this,
						MainActivity.class);
				// Sent as the text "true" or "false"; it stays false when the check threw or was
				// skipped.
				localIntent.putExtra("checkUpdate", String.valueOf(checkUpdate));
				SplashScreenActivity.this.startActivity(localIntent);
				SplashScreenActivity.this.finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Static, so it outlives a splash instance while the process lives; it is raised only after
	 * checkUpdate2 returns, so a check that throws is tried again on the next launch.
	 */
	private static int CheckLoginCount = 0;

	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			// Built as CLOSESPLASH up front so that all three branches, the catch included, close
			// the splash after 1500 ms.
			Message msg = new Message();
			msg.what = CLOSESPLASH;
			try {
				if (CheckLoginCount == 0) {
					checkUpdate = manager.checkUpdate2();
					CheckLoginCount++;

					splashHandler.sendMessageDelayed(msg, SPLASHTIME);

				} else {// 进程仍在，已检查过更新
					splashHandler.sendMessageDelayed(msg, SPLASHTIME);
				}
			} catch (Exception e) {
				splashHandler.sendMessageDelayed(msg, SPLASHTIME);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		SharedPreferences first_open = getSharedPreferences("maijiaban_first_open", Activity.MODE_PRIVATE);
		String first_open_check = first_open.getString("first_open_check", "");
		// An empty first_open_check means WelcomeActivity has never recorded its start button;
		// splash and the handler are then never touched.
		if(Common.isEmpty(first_open_check)){
			Intent localIntent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
			startActivity(localIntent);
			finish();
		}else{
			animatino_action = AnimationUtils.loadAnimation(this,
					R.anim.alpha_action);
			splash = (LinearLayout) findViewById(R.id.splashscrren);
			splash.startAnimation(animatino_action);		
			splashHandler.post(networkTask);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so key presses get no default handling while the
		// splash shows.
		return false;
	}	
}
