// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage: an image read from a file or
// content Uri through the context's ContentResolver.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class InputImage {

    private final Context context;
    private final Uri uri;

    private InputImage(Context context, Uri uri) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
    }

    /** @throws IOException when the Uri cannot be opened. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        InputImage image = new InputImage(context, uri);
        image.openInputStream().close();
        return image;
    }

    /** Opens the image's bytes (stand-in only: the recognizer reads the image through this). */
    public InputStream openInputStream() throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("cannot open " + uri);
        return in;
    }
}
