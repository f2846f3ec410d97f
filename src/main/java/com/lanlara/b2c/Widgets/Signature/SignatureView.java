/*
 * Works in two modes switched by mDrawing. When it is false, this is a plain ImageView that shows
 * a set image, or a centred "Tap to sign" prompt while it has none. When it is true, touches build
 * one Path, which onDraw strokes and save renders to a JPEG. mHasStrokes records whether any
 * segment was added since the last clear, so a tap without movement doesn't count as a signature.
 */
package com.lanlara.b2c.Widgets.Signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlara.b2c.Theme.ThemePack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A signature box. On the form it shows the saved signature image, or "Tap to sign" before there
 * is one; in Signature_Dialog it is the pad the user signs on.
 */
public class SignatureView extends ImageView {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Package-private so that Signature_Dialog can switch this view into pad mode.
     */
    boolean mDrawing;
    private boolean mHasStrokes;

    public SignatureView(Context context, ThemePack themePack) {
        super(context);
        // The height is the theme's small minimum width, so the box scales with the screen; at
        // scale 1.0 it is 240 px tall.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, themePack.mMinViewWidthSmall));
        setBackgroundColor(themePack.mBackgroundWhite);
        mPaint.setColor(themePack.mTextColourDark);
        mPaint.setTypeface(themePack.mTypeFace);
        mPaint.setTextSize(themePack.mFontSizeNormal);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The stroke width follows the small padding but never drops below 2 px; at scale 0.25 the
        // padding is 1, so the width is 2.
        mPaint.setStrokeWidth(Math.max(2, themePack.mElementPaddingSmall));
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Shows the signature image saved at the path. */
    public void complete(String imageFilePath) {
        setImageBitmap(BitmapFactory.decodeFile(imageFilePath));
    }

    boolean hasStrokes() {
        return mHasStrokes;
    }

    void clear() {
        mPath.reset();
        mHasStrokes = false;
        invalidate();
    }

    /** Writes the strokes, dark on white, to a JPEG file, as a photo is stored. */
    void save(File file) throws IOException {
        // The bitmap matches the view's current size, clamped to at least 1x1 because createBitmap
        // rejects zero sizes, which a view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first, since JPEG keeps no transparency.
        canvas.drawColor(Color.WHITE);
        // The paint is shared with onDraw's prompt, which switches it to FILL, so the stroke style
        // is set again before the path is drawn.
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);
        // Parent folders are created so that the stream can open the file.
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside pad mode, touches fall through to the ImageView's own handling, so clicks still
        // work.
        if (!mDrawing) {
            return super.onTouchEvent(event);
        }
        // ACTION_DOWN starts a new sub-path at the finger, so separate strokes aren't joined.
        // Every other action, MOVE and UP included, extends the path with a straight segment and
        // marks the pad as signed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPath.moveTo(event.getX(), event.getY());
        } else {
            mPath.lineTo(event.getX(), event.getY());
            mHasStrokes = true;
        }
        invalidate();
        // Returning true keeps the gesture's later MOVE and UP events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawing) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mPath, mPaint);
        } else if (getDrawable() == null) {
            mPaint.setStyle(Paint.Style.FILL);
            // The baseline sits half the text size below the centre, which roughly centres the
            // text; a height of 240 and a size of 26 give y = 133.
            canvas.drawText("Tap to sign", getWidth() / 2f, (getHeight() + mPaint.getTextSize()) / 2f, mPaint);
        }
    }
}
