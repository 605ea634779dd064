/*
 * Declares one callback that hands a Bundle to its implementer.
 */
package zentebex.maijiaban.fragment;

import android.os.Bundle;

public interface FragmentCallBack{
	public void callbackFun(Bundle arg);
	
}
