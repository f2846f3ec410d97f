package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.lanlara.b2c.Theme.ThemePack;

/**
 * A square button drawn from SVG assets: an outer plate, optionally an inner icon on it, and an
 * optional label (on the plate when there is no icon, else under it). The command tells the
 * click listener which button was pressed.
 */
public class SVGButton extends LinearLayout {

    /**
     * Handed to the click listener through getCommand() to tell which button was pressed.
     */
    public enum MENU_BUTTON_COMMANDS {
        SVG_BUTTON_COMMAND_YOURCLAIM, SVG_BUTTON_COMMAND_VIRTUALVISIT, SVG_BUTTON_COMMAND_LIVEASSIST, SVG_BUTTON_COMMAND_HELP,
        SVG_BUTTON_COMMAND_LOGOUT, SVG_BUTTON_COMMAND_MESSAGES, SVG_BUTTON_COMMAND_STATUS, SVG_BUTTON_COMMAND_VIDEO,
        SVG_BUTTON_COMMAND_PHOTO, SVG_BUTTON_COMMAND_LIBRARY, SVG_BUTTON_COMMAND_SETTINGS, SVG_BUTTON_COMMAND_FLASH,
        SVG_BUTTON_COMMAND_CAPTURE
    }

    private final MENU_BUTTON_COMMANDS mCommand;
    private final int mSize;
    private final FrameLayout mFrame;
    private final ImageView mOuter;
    private ImageView mInner;
    private TextView mLabel;

    /** A plate with the inner icon asset drawn on it. */
    public SVGButton(Context context, MENU_BUTTON_COMMANDS command, int sizeInPixels, String outerAsset, String innerAsset) {
        // Zero padding makes the plate fill the whole square. The icon is added to the frame
        // afterwards, so it draws on top of the plate.
        this(context, command, sizeInPixels, outerAsset, 0);
        mInner = new ImageView(context);
        // The icon is inset by a fifth on each side. For example, a 100-pixel button gets 20
        // pixels of padding and a 60-pixel icon bitmap.
        int padding = sizeInPixels / 5;
        mInner.setPadding(padding, padding, padding, padding);
        mInner.setImageDrawable(render(innerAsset, sizeInPixels - 2 * padding));
        mFrame.addView(mInner, new FrameLayout.LayoutParams(sizeInPixels, sizeInPixels));
    }

    /** A plate alone, its asset inset by the padding. */
    public SVGButton(Context context, MENU_BUTTON_COMMANDS command, int sizeInPixels, String outerAsset, int innerPadding) {
        super(context);
        mCommand = command;
        mSize = sizeInPixels;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        mFrame = new FrameLayout(context);
        mOuter = new ImageView(context);
        // The padding must be set before changeOuterAsset() reads it to size the bitmap.
        mOuter.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        mFrame.addView(mOuter, new FrameLayout.LayoutParams(sizeInPixels, sizeInPixels));
        // The frame is a fixed square. In this vertical layout, a label added under an icon goes
        // below it.
        addView(mFrame, new LayoutParams(sizeInPixels, sizeInPixels));
        changeOuterAsset(outerAsset);
    }

    public MENU_BUTTON_COMMANDS getCommand() {
        return mCommand;
    }

    /** Adds the label in the theme's font, at the normal font size times the factor. */
    public void addLabel(String text, ThemePack theme, float sizeFactor) {
        mLabel = new TextView(getContext());
        mLabel.setText(text);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setTypeface(theme.mTypeFace);
        mLabel.setTextColor(theme.mTextColourLight);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.mFontSizeNormal * sizeFactor);
        // With an icon, the label sits below the square; without one, it is centred on the plate.
        // Each call adds another label, and changeLabel() updates only the latest.
        if (mInner == null) {
            mFrame.addView(mLabel, new FrameLayout.LayoutParams(mSize, mSize, Gravity.CENTER));
        } else {
            addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void changeLabel(String text) {
        if (mLabel != null) {
            mLabel.setText(text);
        }
    }

    public void changeOuterAsset(String outerAsset) {
        // The plate is rendered at the size minus the padding, so the ImageView has no need to
        // rescale it. For example, 100 pixels with 10 pixels of padding each side gives 80.
        mOuter.setImageDrawable(render(outerAsset, mSize - mOuter.getPaddingLeft() - mOuter.getPaddingRight()));
    }

    /** An inactive button is dimmed and takes no touches. */
    public void setStateActive(boolean active) {
        setEnabled(active);
        // Only the frame is dimmed, so a label below an icon keeps full alpha.
        mFrame.setAlpha(active ? 1.0f : 0.4f);
    }

    public void startOuterAnimation(Animation animation) {
        mOuter.startAnimation(animation);
    }

    public void stopAnimation() {
        // Clears only the plate's animation, which is the only one startOuterAnimation() sets.
        mOuter.clearAnimation();
    }

    /** Draws an SVG asset into a square bitmap; null when the asset can't be read. */
    private Drawable render(String assetName, int sizeInPixels) {
        try {
            SVG svg = SVG.getFromAsset(getContext().getAssets(), assetName);
            // Without a viewBox, renderToCanvas won't scale the drawing to the square. One is made
            // from the document size when that size is known.
            if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
                svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
            }
            // At least 1, since createBitmap rejects a zero or negative size, which padding larger
            // than half the button would give.
            int size = Math.max(1, sizeInPixels);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, size, size));
            return new BitmapDrawable(getResources(), bitmap);
        } catch (Exception e) {
            Log.w("SVGButton", "Can't draw " + assetName + ": " + e);
            return null;
        }
    }
}
