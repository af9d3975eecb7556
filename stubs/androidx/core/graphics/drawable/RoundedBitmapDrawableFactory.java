/*
 * Stand-in for AndroidX core's RoundedBitmapDrawableFactory (see RoundedBitmapDrawable).
 */
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class RoundedBitmapDrawableFactory {
    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        // The resources are ignored here, so no display density is set; AndroidX reads the density
        // from them to size the drawable.
        return new RoundedBitmapDrawable(bitmap);
    }
}
