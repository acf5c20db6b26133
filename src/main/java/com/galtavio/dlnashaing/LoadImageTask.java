/*
 * Fetches the stream of the first URI off the main thread and decodes it with BitmapFactory; only
 * uris[0] is read.
 */
package com.galtavio.dlnashaing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Reads and decodes the image at a URI in the background. The result is null when there is no URI
 * or the image cannot be loaded.
 */
public class LoadImageTask extends AsyncTask<URI, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(URI... uris) {
        if (uris[0] == null) return null;
        try (InputStream in = uris[0].toURL().openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
