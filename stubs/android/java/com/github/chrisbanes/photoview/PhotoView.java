// Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView): a plain ImageView that Glide
// loads into; the app calls no zoom members.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Zoom gestures do nothing here, unlike PhotoView's pinch and double-tap zoom.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
