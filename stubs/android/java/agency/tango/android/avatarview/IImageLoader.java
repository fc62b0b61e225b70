// Stand-in for the AvatarView library's IImageLoader (agency.tango.android.avatarview): loads a
// picture into an AvatarView, with the name as the fallback text.
package agency.tango.android.avatarview;

import agency.tango.android.avatarview.views.AvatarView;

public interface IImageLoader {

    void loadImage(AvatarView avatarView, String avatarUrl, String name);
}
