// Stand-in for the AvatarView library's PicassoLoader (agency.tango.android.avatarview.loader): hands
// the picture to Picasso; with no URL, or while loading and on a failed load, the view shows a grey
// circle with the name's first letter (nothing when there is no name).
package agency.tango.android.avatarview.loader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import agency.tango.android.avatarview.IImageLoader;
import agency.tango.android.avatarview.views.AvatarView;

public class PicassoLoader implements IImageLoader {

    public PicassoLoader() {
    }

    @Override
    public void loadImage(AvatarView avatarView, String avatarUrl, String name) {
        Drawable initial = initialDrawable(name);
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            avatarView.setImageDrawable(initial);
            return;
        }
        RequestCreator request = Picasso.get().load(avatarUrl);
        if (initial != null) {
            request.placeholder(initial).error(initial);
        }
        request.into(avatarView);
    }

    private static Drawable initialDrawable(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        final String letter = name.trim().substring(0, 1).toUpperCase();
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                super.draw(canvas, paint);
                textPaint.setTextSize(getHeight() / 2);
                canvas.drawText(letter, getWidth() / 2,
                        getHeight() / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
        });
        drawable.getPaint().setColor(Color.GRAY);
        // ImageView draws nothing for a drawable of size 0; it scales this one to the view.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }
}
