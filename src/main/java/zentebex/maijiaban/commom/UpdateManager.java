/*
 * Compares the installed versionCode with the number the version endpoint reports.
 */
package zentebex.maijiaban.commom;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新检查
 */
public class UpdateManager {

	private Context mContext;
	private String str_url = "http://www.buyer-app.example/BuyerAppApi/get_version/client_type/android";

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	// 服务器上的最新版本号大于本程序的versionCode时返回true（同步请求）
	public boolean checkUpdate2() throws NameNotFoundException, HttpException, JSONException {
		int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		// sendSync blocks until the response arrives, so this must run off the main thread. A
		// non-JSON body throws JSONException from Common.toJSONObject.
		JSONObject jo = Common.toJSONObject(new HttpUtils().sendSync(HttpRequest.HttpMethod.GET, str_url));
		// A status other than 1 returns false without reading info; an installed version 5 and an
		// info of 6 give true.
		return jo.getInt("status") == 1 && jo.getInt("info") > versionCode;
	}
}
