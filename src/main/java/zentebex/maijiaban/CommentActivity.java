/*
 * Hosts the activity_comment layout in a FragmentActivity and accepts fragment callbacks, though
 * the Bundle it receives is not acted on.
 */
package zentebex.maijiaban;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import zentebex.maijiaban.fragment.FragmentCallBack;

public class CommentActivity extends FragmentActivity implements FragmentCallBack{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
	}
	@Override
	public void callbackFun(Bundle bundle) {
		
	}


}
