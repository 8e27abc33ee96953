package galnotro.uae.radio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts a screen's background image into its view.
 */
final class BackgroundImage {
	private BackgroundImage() {
	}

	static void load(ImageView view, Resources resources, int resId) {
		// A background has no transparency, so it takes half the memory in RGB_565
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		view.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
	}
}
