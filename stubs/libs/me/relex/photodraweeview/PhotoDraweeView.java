// Stand-in for PhotoDraweeView (not served here): only the members this app calls.
package me.relex.photodraweeview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/** Shows the photo like a SimpleDraweeView, without zoom. */
public class PhotoDraweeView extends SimpleDraweeView
{
    public PhotoDraweeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPhotoUri(Uri uri)
    {
        setImageURI(uri);
    }
}
