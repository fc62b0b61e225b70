// Stand-in for the AvatarView library's AvatarView (agency.tango.android.avatarview.views): a plain
// ImageView that an IImageLoader fills.
package agency.tango.android.avatarview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AvatarView extends ImageView {

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
