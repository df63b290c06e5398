package com.talnetor.examinationtreasure.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows a picture fitted to the screen width; clip() cuts the centred square from it.
 */
public class ClipViewLayout extends FrameLayout {
    private final ImageView imageView;
    private Bitmap source;

    public ClipViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageSrc(Uri uri, int screenWidth) {
        try (InputStream stream = getContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) return;
            int height = bitmap.getHeight() * screenWidth / bitmap.getWidth();
            source = Bitmap.createScaledBitmap(bitmap, screenWidth, Math.max(height, 1), true);
            imageView.setImageBitmap(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap clip() {
        if (source == null || getWidth() == 0 || getHeight() == 0) return null;
        Bitmap shown = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(shown));
        int side = Math.min(getWidth(), getHeight());
        return Bitmap.createBitmap(shown, (getWidth() - side) / 2, (getHeight() - side) / 2, side, side);
    }
}
