/*
 * Shows the app's label and a version line built from the package's versionName through the
 * about_version format string. If the package lookup throws NameNotFoundException, the version
 * view keeps whatever text the layout gave it.
 */
package zentebex.maijiaban;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于：程序名称和版本
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		PackageManager pm = getPackageManager();
		((TextView) findViewById(R.id.tv_about_name)).setText(pm.getApplicationLabel(getApplicationInfo()));
		try {
			String versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.about_version, versionName));
		} catch (NameNotFoundException e) {
		}
	}
}
