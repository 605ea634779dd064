/*
 * Fills three text views from the starting intent's extras, each through a format string. The
 * master's name comes from str_lianxiren, or from str_real_name when that extra is missing or
 * empty.
 */
package zentebex.maijiaban.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import zentebex.maijiaban.R;
import zentebex.maijiaban.commom.Common;

/**
 * 维修完成：显示WaitbackActivity传来的订单（师傅、产品、价格），这里不做支付
 */
public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pay);
		Intent intent = getIntent();
		String shifu = intent.getStringExtra("str_lianxiren");
		if (Common.isEmpty(shifu)) {
			shifu = intent.getStringExtra("str_real_name");
		}
		((TextView) findViewById(R.id.tv_pay_shifu)).setText(getString(R.string.pay_shifu, shifu));
		((TextView) findViewById(R.id.tv_pay_product)).setText(getString(R.string.pay_product,
				intent.getStringExtra("str_product_name")));
		((TextView) findViewById(R.id.tv_pay_price)).setText(getString(R.string.pay_price,
				intent.getStringExtra("str_price")));
	}
}
