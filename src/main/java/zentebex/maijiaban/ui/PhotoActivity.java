/*
 * Shows one bitmap from a static list shared across the process, chosen by the ID extra, which
 * defaults to 0.
 */
package zentebex.maijiaban.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import zentebex.maijiaban.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看报修照片：显示bitmap中第ID张
 */
public class PhotoActivity extends Activity {

	public static List<Bitmap> bitmap = new ArrayList<Bitmap>();// 报修照片，由ChoiceTimeActivity添加和删除

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		int id = getIntent().getIntExtra("ID", 0);
		ImageView iv_photo = (ImageView) findViewById(R.id.iv_photo);
		// An index past the end leaves the ImageView with its layout content instead of throwing.
		if (id < bitmap.size()) {
			iv_photo.setImageBitmap(bitmap.get(id));
		}
	}
}
