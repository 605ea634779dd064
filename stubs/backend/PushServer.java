// The backend stand-in's push socket (README, stubs/): frames of a 4-byte body length, a 2-byte command (for 10001 a
// 4-byte repair id) and a UTF-8 body. Logs users in (20001), answers heartbeats, pushes 19000 until acknowledged.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class PushServer implements Runnable {
	/** Logged-in connections and not yet acknowledged 19000 messages, by user name; guarded by the store. */
	private static final Map<String, List<OutputStream>> online = new HashMap<String, List<OutputStream>>();
	private static final Map<String, List<JSONObject>> pending = new HashMap<String, List<JSONObject>>();
	private final Socket socket;

	private PushServer(Socket socket) {
		this.socket = socket;
	}

	static void start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				try {
					while (true)
						daemon(new PushServer(server.accept()));
				} catch (IOException e) {
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Sends msg as 19000 to each connection of user, and again at his next login until he acknowledges it. */
	static void push(String user, JSONObject msg) {
		list(pending, user).add(msg);
		for (OutputStream out : list(online, user))
			send(out, 19000, msg.toString());
	}

	private static <T> List<T> list(Map<String, List<T>> map, String user) {
		if (!map.containsKey(user))
			map.put(user, new ArrayList<T>());
		return map.get(user);
	}

	/** One frame in one write, so the reader finds the body with its head. */
	static void send(OutputStream out, int cmd, String body) {
		try {
			byte[] b = body.getBytes(Store.UTF8);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(frame);
			d.writeInt(b.length);
			d.writeShort(cmd);
			d.write(b);
			synchronized (out) {
				out.write(frame.toByteArray());
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	public void run() {
		String user = null;
		OutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			while (true) {
				int len = in.readInt(), cmd = in.readShort();
				if (cmd == 10001)
					in.readInt();
				byte[] b = new byte[len];
				in.readFully(b);
				JSONObject j = len > 0 ? new JSONObject(new String(b, Store.UTF8)) : new JSONObject();
				synchronized (RepairBackend.store) {
					if (cmd == 20001) {
						JSONObject u = RepairBackend.store.signedUser(j.optString("u"), j.optString("q"), j.optString("t"));
						if (u == null) {
							send(out, 10004, "用户名或密码错误，请重新登录");
							return;
						}
						send(out, 10002, "登录成功");
						if (user == null) {
							user = u.getString("name");
							list(online, user).add(out);
							for (JSONObject msg : list(pending, user))
								send(out, 19000, msg.toString());
						}
					} else if (cmd == 20008) {
						send(out, 10008, "");
					} else if (cmd == 20007 && user != null) {
						for (Iterator<JSONObject> i = list(pending, user).iterator(); i.hasNext();)
							if (i.next().optString("repair_id").equals(j.optString("id")))
								i.remove();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			synchronized (RepairBackend.store) {
				if (user != null)
					list(online, user).remove(out);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
