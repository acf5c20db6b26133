/*
 * Image view that gets its picture from a URI: setImageUri clears the current image and hands the
 * URI to a LoadImageTask subclass, whose Bitmap result is then set on this view.
 */
package com.galtavio.dlnashaing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.net.URI;

/**
 * An asynchronous image loading {@link android.widget.ImageView} for remote images.
 */
public class RemoteImageView extends ImageView {

    RemoteImageView ctx = this;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clearing first keeps the previous picture, such as the last track's cover, from showing
     * while the new one loads.
     */
    public void setImageUri(URI uri) {
        setImageDrawable(null);
        new AssignImageTask().execute(uri);
    }

    private class AssignImageTask extends LoadImageTask {
        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the view empty rather than showing a stale image.
            if (result != null) {
                setImageBitmap(result);
            } else {
                setImageDrawable(null);
            }
        }
    }

}
