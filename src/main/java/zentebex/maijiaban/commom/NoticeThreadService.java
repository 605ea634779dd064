/*
 * Keeps a long-lived TCP connection on a worker thread, logs in with stored credentials, sends
 * heartbeats and turns each received frame into a Message for a static Handler, which rebroadcasts
 * it to the app. Other components queue one outgoing frame by broadcasting cmd and content; the
 * receiver stores them in shared fields and raises a volatile flag that the worker thread polls.
 * Liveness broadcasts are exchanged with a guard service, which is restarted when its timestamp
 * goes stale. The persisted MAP_SERVICE_START value decides in onDestroy whether the process exits
 * or the service is restarted.
 */
package zentebex.maijiaban.commom;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import zentebex.maijiaban.ChoiceTimeActivity;
import zentebex.maijiaban.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeThreadService extends Service {

	/**
	 * At most one worker thread per instance; null means none is running, which is what onStart
	 * checks before starting one.
	 */
	private Thread socket_thread = null;
	private String str_user_name = null;
	private String str_password = null;
	private String str_url = "www.service-host.example";// 建立连接用的参数
	/**
	 * Seconds; reconnect multiplies by 1000, so each blocking read gives up after 5000 ms.
	 */
	private final int iSoTimeout = 5;// 建立连接用的参数
	private Notification myNotify = null;
	/**
	 * Recreated on every onStart; the worker thread posts every status and frame through it.
	 */
	private static Handler handler;// 处理提示数据的handler
	/**
	 * Retry pause in seconds, also appended to status texts; 1 gives Thread.sleep(1000).
	 */
	private int stop_time = 1;
	private String guangbo = "zentebex.maijiaban.MainActivity.MYBROADCAST";
	private String guangbo_send_socket = "zentebex.maijiaban.MapActivity.send_socket";
	/**
	 * The worker thread sends the frame only after seeing true and then clears it, so a second
	 * broadcast arriving before the send overwrites the first.
	 */
	private volatile boolean is_have_send_msg = false;// 最后写入，cmd和content先就绪
	private int cmd = 20006;
	private String content = "";
	private JSONObject jsOut;
	private byte[] out_cmd;
	/**
	 * is_close ends the worker loop; is_login false makes the next loop pass call reconnect.
	 */
	private boolean is_close = true, is_login = false;// 是否手动关闭
	private Common common;
	private long long_last_up_time = System.currentTimeMillis();
	/**
	 * Milliseconds; if the guard's last broadcast is older than 7000 ms, the worker thread starts
	 * the guard service again.
	 */
	private long long_restart_live_time = 7000;
	public static String is_run = "";
	private SQLiteDatabase db;

	@Override
	public void onCreate() {
		super.onCreate();
		common = new Common();
	}

	// socket接收广播
	private SendSocket send_socket_receiver;

	/**
	 * Handles two actions: a queued outgoing frame and the guard service's liveness ping.
	 */
	public class SendSocket extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent_SendSocket) {
			// 发送数据
			if (guangbo_send_socket.equals(intent_SendSocket.getAction())) {
				Bundle bundle = intent_SendSocket.getExtras();
				if (bundle != null) {
					try {
						// Bundle.getInt yields 0 when "cmd" is absent; the flag is set last so cmd
						// and content are ready before the thread reads them.
						cmd = bundle.getInt("cmd");
						content = bundle.getString("content");
						is_have_send_msg = true;
					} catch (Exception e) {
					}
				}
			}
			// 守护服务的存活通知，更新最后存活时间
			if ("zentebex.maijiaban.is_live_live_send".equals(intent_SendSocket.getAction())) {
				long_last_up_time = System.currentTimeMillis();
				intent_SendSocket.getExtras();
			}
		}
	}

	// 启动socket_receiver
	private void start_socket_receiver() {
		// Registered once per instance; onStart only calls this while the field is null.
		send_socket_receiver = new SendSocket();
		IntentFilter filter = new IntentFilter();
		// 发送socket数据广播
		filter.addAction(guangbo_send_socket);
		// 设置更新时的时间
		filter.addAction("zentebex.maijiaban.is_live_live_send");
		registerReceiver(send_socket_receiver, filter);
	}

	// 启动notify
	@SuppressLint("NewApi")
	private void start_notify() {

		Intent intent_msg_service = new Intent(this, ChoiceTimeActivity.class);
		// Below API 16 no notification is built and the service never enters the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intent_msg_service.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi = PendingIntent.getActivity(NoticeThreadService.this, 0, intent_msg_service, 0);
			Notification.Builder builder = new Notification.Builder(NoticeThreadService.this).setSmallIcon(R.drawable.ic_launcher)
					.setTicker("报修一站通 ,启动！").setContentTitle("报修一站通！").setContentText("欢迎您回来！")
					// 获取PendingIntent
					.setContentIntent(pi);
			myNotify = builder.build();
			// No-clear and ongoing keep the notification from being swiped away; insistent repeats
			// its sound.
			myNotify.flags |= Notification.FLAG_NO_CLEAR;
			myNotify.flags |= Notification.FLAG_INSISTENT;
			myNotify.flags |= Notification.FLAG_ONGOING_EVENT;
			
			// 1339 is the notification id; close_all removes it with stopForeground(true).
			startForeground(1339, myNotify);

		}

	}

	// 启动handler
	@SuppressLint("HandlerLeak")
	private void start_handler() {
		// The no-argument Handler binds to the looper of the calling thread, so handleMessage runs
		// on the main thread, not the socket thread.
		handler = new Handler() {
			int isum = 0;
			String str_obj = "";

			@Override
			public void handleMessage(Message msg) {
				// what == 1 is dropped; everything else goes out on the guangbo action with
				// "what", "obj" and "arg1" extras.
				if (msg.what != 1) {
					Intent intentss = new Intent(guangbo);
					intentss.putExtra("what", msg.what);
					try {
						// A null obj throws here; the catch skips "obj" but the broadcast is still
						// sent.
						str_obj = msg.obj.toString();
						intentss.putExtra("obj", str_obj);
						// Progress frames also raise a system notification.
						if (msg.what == 19000) {
							send_icon_msg_system(str_obj);
						}
					} catch (Exception e) {
					}
					try {
						intentss.putExtra("arg1", msg.arg1);
					} catch (Exception e) {
					}
					sendBroadcast(intentss);
				}
				super.handleMessage(msg);
			}
		};

	}

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The default implementation delivers the start to onStart, where all setup happens.
		return super.onStartCommand(intent, 1, startId);
	}

	@SuppressLint({ "NewApi", "HandlerLeak" })
	@Override
	public void onStart(Intent intent, int startId) {

		SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		// Credentials are read only on the first start of this instance.
		if (str_user_name == null) {
			str_user_name = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
			str_password = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
		}
		start_handler();
		if (socket_thread == null) {
			// Cleared before the thread starts so its loop condition is false on entry.
			is_close = false;
			socket_thread = new Thread(new login());
			socket_thread.start();
		}

		start_notify();
		if (send_socket_receiver == null) {
			start_socket_receiver();
		}
		// Value 1 tells onDestroy to restart the service instead of exiting.
		MAP_LOGIN.edit().putInt("MAP_SERVICE_START", 1).commit();
	}

	public void stop_login() {
		// The thread finishes its current pass, leaves the loop and closes the socket; dropping
		// the reference lets a later onStart create a new thread.
		is_close = true;
		socket_thread = null;
	}

	@Override
	public void onDestroy() {
		SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		int m = MAP_LOGIN.getInt("MAP_SERVICE_START", 0);
		// Any value other than 1 (0 if never set, 2 after close_all) takes the exit path.
		if (m != 1) {
			// close_all ends the process, so the unregister below is reached only on the restart
			// path.
			close_all();
		} else {
			stop_login();// 结束本实例的连接线程，由新启动的服务重新连接
			Common.start_cmd_service(NoticeThreadService.this);
		}
		if (send_socket_receiver != null) {
			unregisterReceiver(send_socket_receiver);
		}
	}

	public void close_all() {
		is_close = true;
		socket_thread = null;
		stopForeground(true);

		SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		// Persists 2 so the stored value is no longer 1.
		MAP_LOGIN.edit().putInt("MAP_SERVICE_START", 2).commit();

		unregisterReceiver(send_socket_receiver);
		send_socket_receiver = null;
		// Ends the whole process, worker thread included.
		System.exit(0);
	}

	/**
	 * Runs the connection loop: reconnect and log in when needed, send a queued frame, send
	 * heartbeats, read one frame per pass and dispatch it by command code.
	 */
	public class login implements Runnable {
		private Socket socket = null;
		long last_heartbeat_time = System.currentTimeMillis();
		String str_out = "";
		byte[] buffer = new byte[3072];
		String temp = "";
		int len = 0;
		int short_versions = 0, short_cmd = 0;
		BufferedReader in = null;
		DataInputStream ini = null;
		PrintWriter out = null;
		DataOutputStream outt = null;
		/**
		 * Starts at 5 and is reset to 8 after any complete frame or when a reconnect is forced.
		 * With a 5 s read timeout, the initial 5 means about five silent reads before the next
		 * heartbeat triggers a new login.
		 */
		int is_duanxian = 5;// 剩余可容忍的读取超时次数，降到0时重新连接
		int int_repair_id = 0;
		String return_msg = null;
		String[][] arrDate = null;

		@Override
		public void run() {

			while (!is_close) {

				try {
					if (!is_login) {
						// reconnect sets is_login true once the login frame is sent; reply 10002
						// sets it again.
						reconnect();
					}
					if (is_have_send_msg) {
						out_cmd = common.socket_code(cmd, content);
						outt.write(out_cmd);
						outt.flush();
						is_have_send_msg = false;
					}
					// 每2秒一次心跳信号，多次未回应时重新连接并登录
					if (System.currentTimeMillis() - last_heartbeat_time > 2000) {
						last_heartbeat_time = System.currentTimeMillis();
						if (is_duanxian <= 0) {
							is_duanxian = 8;
							is_login = false;
						}
						out_cmd = common.socket_code(20008, "");
						outt.write(out_cmd);
						outt.flush();
						continue;
					} else {
						// 守护服务超时未更新时间时，重新启动守护服务
						if (System.currentTimeMillis() - long_last_up_time > long_restart_live_time) {
							// The ping broadcast below is what the guard uses to know this process
							// is alive.
							Common.start_live_service(NoticeThreadService.this);
						}
						Intent intentss = new Intent("zentebex.maijiaban.is_live_map_send");
						intentss.putExtra("live", "我是主进程，我还活着，请不要担心，赶紧更新时间吧");
						sendBroadcast(intentss);

						// 读取超时时减少存活计数，继续循环
						try {
							// Frame layout: int body length, short command, an extra int only for
							// 10001, then the body, decoded with the platform charset. When len is
							// 0 or less, temp keeps the previous body.
							len = ini.readInt();
							short_cmd = ini.readShort();
							if (short_cmd == 10001) {
								int_repair_id = ini.readInt();
							}
							if (len > 0) {
								// The buffer only grows: a 5000-byte body replaces the 3072-byte
								// buffer and later frames reuse it.
								if (buffer.length < len) {
									buffer = new byte[len];
								}
								ini.readFully(buffer, 0, len);
								temp = new String(buffer, 0, len);
							}
						} catch (SocketTimeoutException e) {
							// A read timeout is not an error; only the counter drops.
							is_duanxian--;
							continue;
						}
					}
					is_duanxian = 8;// 重置为存活

					Message msg = new Message();
					// Command 1 is forwarded as what 0, the same code used for status texts.
					if (short_cmd == 1) {
						msg.what = 0;
						msg.obj = temp;
						handler.sendMessage(msg);
					} else if (short_cmd == 19000) {
						msg.what = 19000;
						msg.obj = temp;
						handler.sendMessage(msg);
						// A body without repair_id throws, and the generic catch below resets the
						// login and pauses.
						JSONObject js = new JSONObject(temp);
						String repair_id = js.getString("repair_id");
						jsOut = new JSONObject();
						// Acknowledges with code 20007 and {"id": repair_id}.
						jsOut.put("id", repair_id);
						str_out = jsOut.toString();
						out_cmd = common.socket_code(20007, str_out);
						outt.write(out_cmd);
						outt.flush();
					} else if (short_cmd == 10012 || short_cmd == 10013 ) {
						msg.what = short_cmd;
						msg.obj = temp;
						handler.sendMessage(msg);
						
						JSONObject JsOut = new JSONObject(temp);
						jsOut = new JSONObject();
						// Acknowledges with code 20012 and the received msg_id.
						jsOut.put("msg_id", JsOut.getString("msg_id"));
						str_out = jsOut.toString();
						out_cmd = common.socket_code(20012, str_out);
						outt.write(out_cmd);
						outt.flush();
					} else if (short_cmd == 10002) {
						is_login = true;
						Message msg15 = new Message();
						msg15.what = 10002;
						msg15.obj = "登录成功!";
						handler.sendMessage(msg15);

					} else if (short_cmd == 10003) {

						msg.what = 10003;
						msg.obj = temp;
						handler.sendMessage(msg);
						is_login = false;
						// 账号下线
						is_close = true;
						break;
					} else if (short_cmd == 10004) {

						msg.what = 10004;
						msg.obj = temp;
						handler.sendMessage(msg);
						is_login = false;
						// 密码异常，结束连接
						is_close = true;
						break;
					} else {
						msg.what = short_cmd;
						msg.obj = temp;
						handler.sendMessage(msg);
					}

				} catch (UnknownHostException e) {
					return_msg = e.getMessage();
				} catch (IOException e) {
					return_msg = e.getMessage();
				} catch (Exception e) {
					if (e != null) {
						return_msg = e.getMessage();
					} else {
						return_msg = "数据异常！";
					}
				}
				// Any caught exception lands here: the error text plus the pause is posted as what
				// 0, the login is reset, and is_close is cleared so the loop continues after the
				// pause.
				if (return_msg != null) {
					Message m1 = new Message();
					m1.what = 0;
					m1.obj = return_msg + stop_time + "秒后重新连接!";
					handler.sendMessage(m1);
					is_login = false;
					is_close = false;
					return_msg = null;
					try {
						Thread.sleep(stop_time * 1000);
					} catch (InterruptedException e) {
					}
				}
			}
			try {
				if (socket != null) {
					socket.close();// 结束连接时关闭socket及其流
				}
			} catch (IOException e) {
			}
		}

		// 重新连接并登录
		private void reconnect() {

			try {

				// Closing the old socket also closes the streams wrapped around it.
				if (socket != null) {
					socket.close();
				}
				// Port 8001; the read timeout governs every readInt and readFully in run.
				socket = new Socket(str_url, 8001);
				socket.setKeepAlive(true);
				socket.setSoTimeout(iSoTimeout * 1000);

				// Same guard check as in the read path, repeated because a reconnect may follow a
				// long stall.
				if (System.currentTimeMillis() - long_last_up_time > long_restart_live_time) {
					Common.start_live_service(NoticeThreadService.this);
				}
				Intent intentss = new Intent("zentebex.maijiaban.is_live_map_send");
				intentss.putExtra("live", "我是主进程，我已重启，我还活着，请不要担心，赶紧更新时间吧");
				sendBroadcast(intentss);

				Message m1 = new Message();
				m1.what = 0;
				m1.obj = "程序连接成功，开始登录!";
				handler.sendMessage(m1);

				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				ini = new DataInputStream(socket.getInputStream());// 封装输入流
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				outt = new DataOutputStream(socket.getOutputStream());// 封装输出流

				// 建立连成功后自动登录
				SharedPreferences MAP_LOGIN = getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
				String str_device = MAP_LOGIN.getString("DEVICE_TAG", "");
				long timel = System.currentTimeMillis();
				// The first 10 digits of the millisecond clock are the seconds: 1234567890123
				// gives "1234567890".
				String time = String.valueOf(timel).substring(0, 10);
				jsOut = new JSONObject();
				jsOut.put("t", time);
				// q = md5(user + md5(password) + t), tying the hash to the timestamp sent in t.
				jsOut.put("q", common.md5(str_user_name + common.md5(str_password) + time));
				jsOut.put("u", str_user_name);
				jsOut.put("d", str_device);
				str_out = jsOut.toString();

				// Marked logged in before the server answers; a later error or 10003/10004 clears
				// it.
				is_login = true;
				out_cmd = common.socket_code(20001, str_out);
				outt.write(out_cmd);
				outt.flush();

				// 登录数据再发送一次
				outt.write(out_cmd);
				outt.flush();

			} catch (UnknownHostException e) {

				// Host and I/O failures pause stop_time seconds; JSON and digest failures return
				// at once, so the next pass retries immediately.
				is_login = false;
				Message m1e = new Message();
				m1e.what = 0;
				m1e.obj = "网络无法连接," + stop_time + "秒后重新连接3";
				handler.sendMessage(m1e);
				try {
					Thread.sleep(stop_time * 1000);
				} catch (InterruptedException ie) {
				}
			} catch (JSONException e) {
				is_login = false;
				Message m1e = new Message();
				m1e.what = 0;
				m1e.obj = "json解析异常," + stop_time + "秒后重新连接3";
				handler.sendMessage(m1e);
			} catch (IOException e) {
				is_login = false;
				Message m1e = new Message();
				m1e.what = 0;
				m1e.obj = "网络无法连接," + stop_time + "秒后重新连接";
				handler.sendMessage(m1e);
				try {
					Thread.sleep(stop_time * 1000);
				} catch (InterruptedException ie) {
				}
			} catch (NoSuchAlgorithmException e) {
				is_login = false;
				Message m1e = new Message();
				m1e.what = 0;
				m1e.obj = "网络无法连接2," + stop_time + "秒后重新连接";
				handler.sendMessage(m1e);
			}

		}
	}

	// 新建消息通知栏提示
	public void send_sys_news(String sys_news, int msg_id) {
		JSONObject jb;
		String news = null;
		try {
			// If parsing fails, news stays null and the text shows "null".
			jb = new JSONObject(sys_news);
			news = jb.get("msg").toString();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		Notification notification = new Notification(R.drawable.ic_launcher, "公司通知：" + news,
				System.currentTimeMillis());

		Intent intent_msg = new Intent(getApplicationContext(), NoticeThreadService.class);
		intent_msg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent_msg, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(getApplicationContext(), "公司通知！", news, pendingIntent);
		// Assigning rather than or-ing leaves auto-cancel as the only flag.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tixin27);
		// Reusing a msg_id replaces the earlier notification with that id.
		manager.notify(msg_id, notification);
	}

	// 进度消息通知栏提示
	public void send_icon_msg_system(String json_msg) {

		JSONObject jb;
		String product_name = "", msg = "", status = "";
		try {
			jb = new JSONObject(json_msg);
			// Fields read before a missing key keep their values; the two unused reads make a
			// missing repair_id or lianxiren throw here.
			product_name = jb.getString("product_name");
			msg = jb.getString("msg");
			status = jb.getString("status");
			jb.getString("repair_id");
			jb.getString("lianxiren");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Notification notification = new Notification(R.drawable.ic_launcher, "新进度消息！" + product_name + status,
				System.currentTimeMillis());
		Intent intent_msg = new Intent(getApplicationContext(), NoticeThreadService.class);
		intent_msg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent_msg, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(getApplicationContext(), "新进度消息！", product_name + status + msg, pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tixin27);
		// The id is the current time in seconds, so two messages within the same second replace
		// each other.
		manager.notify((int) (System.currentTimeMillis() / 1000), notification);
	}

}
