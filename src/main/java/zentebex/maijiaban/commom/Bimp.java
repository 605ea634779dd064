/*
 * Bitmap helpers: decoding an image file from a path, and producing a rounded-corner copy of an
 * image at a given size.
 */
package zentebex.maijiaban.commom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * 图片处理
 */
public class Bimp {

	// 读取本地图片，文件不存在时返回null
	public static Bitmap getLoacalBitmap(String url) {
		return BitmapFactory.decodeFile(url);
	}

	// 把图片缩放到x*y，并切成圆角
	public static Bitmap createFramedPhoto(int x, int y, Bitmap image, float outerRadiusRat) {
		Bitmap output = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, x, y);
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps the scaled image only
		// where that mask has pixels, so the corners stay transparent. outerRadiusRat is the
		// corner radius in pixels.
		canvas.drawRoundRect(rect, outerRadiusRat, outerRadiusRat, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(image, null, rect, paint);
		return output;
	}
}
