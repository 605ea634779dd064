/*
 * Starts an activity that sets no content view, so its window shows nothing.
 */
package zentebex.maijiaban.ui;

import android.app.Activity;
import android.os.Bundle;

public class ParkingActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
