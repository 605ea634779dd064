/*
 * Returns the named SharedPreferences file from the given context, always opened in MODE_PRIVATE.
 */
package zentebex.maijiaban.commom;

import android.content.Context;
import android.content.SharedPreferences;

public class UtilSharedPreferences {

	public static SharedPreferences getSharedPreferences(Context context,
			String sp_name) {
		return context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
	}
}
