/*
 * Keeps a broadcast receiver registered for the whole life of the service, registering it in
 * onCreate and unregistering it in onDestroy. onBind returns null, so the service can only be
 * started, not bound.
 */
package zentebex.maijiaban.commom;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * 守护服务：每收到推送服务的存活广播，就回一个广播，让推送服务更新最后存活时间
 */
public class LiveService extends Service {

	private BroadcastReceiver live_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Answers every matching broadcast, keeping no state between them.
			sendBroadcast(new Intent("zentebex.maijiaban.is_live_live_send"));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(live_receiver, new IntentFilter("zentebex.maijiaban.is_live_map_send"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(live_receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
