package com.lanlara.b2c.Theme;

import android.animation.TimeInterpolator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.animation.DecelerateInterpolator;

/**
 * The look of one brand at one screen size: colours, font and sizes. Sizes are in pixels for a
 * 1280-pixel reference screen, already multiplied by the screen scale.
 */
public class ThemePack {

    /**
     * Values for the press animations the screens play: a view is set to the From values, then
     * animated to the To values and by the Amounts. From + Amount equals To, so every animation
     * ends at full size and full alpha.
     */
    public static class Anim_Settings {
        /**
         * To stays at 1.0 and each Amount is 1 minus From. For example, the button animation fades
         * alpha by 0.5 (0.5 to 1) and grows scale by 0.2 (0.8 to 1).
         */
        public float mAlphaFrom, mAlphaTo = 1.0f, mAlphaAmount;
        public float mScaleFrom, mScaleTo = 1.0f, mScaleAmount;
        public long mDuration, mStartOffset;
        public TimeInterpolator mInterpolator = new DecelerateInterpolator();

        /**
         * Field initialisers run before this body, so mAlphaTo and mScaleTo are already 1.0 when
         * the amounts are worked out.
         */
        Anim_Settings(float alphaFrom, float scaleFrom, long duration, long startOffset) {
            mAlphaFrom = alphaFrom;
            mAlphaAmount = mAlphaTo - alphaFrom;
            mScaleFrom = scaleFrom;
            mScaleAmount = mScaleTo - scaleFrom;
            mDuration = duration;
            mStartOffset = startOffset;
        }
    }

    public float mScale;
    public Typeface mTypeFace = Typeface.DEFAULT;
    public int mThemeColour, mThemeColourDark, mThemeColourLight, mThemeColourVLight;
    public int mTextColour = 0xFF333333, mTextColourDark = 0xFF111111, mTextColourLight = Color.WHITE, mTextColourSilver = 0xFFC0C0C0;
    public int mBackgroundWhite = Color.WHITE;
    public float mFontSizeTiny, mFontSizeSmall, mFontSizeNormal, mFontSizeLarge, mFontSizeXLarge;
    public int mElementPadding, mElementPaddingSmall, mElementMargin, mIconSize;
    public int mMinViewWidth, mMinViewWidthSmall, mMinViewWidthTiny, mMaxViewWidth;
    /** Asset name of the SVG plate drawn behind every SVGButton. */
    public String mSVGButtonBack = "svg_outer_plate.svg";
    /** Drawable id of the brand logo. */
    public int mBrandResourceID;
    public Anim_Settings mAnim_Buttons = new Anim_Settings(0.5f, 0.8f, 300, 0);
    public Anim_Settings mAnim_AvatarClick = new Anim_Settings(0.6f, 0.9f, 400, 0);
    /**
     * Text views start fully transparent and begin after an offset of 100; the other two
     * animations start at once.
     */
    public Anim_Settings mAnim_TextViews = new Anim_Settings(0.0f, 0.9f, 500, 100);

    public ThemePack(int themeColour, int brandResourceID, float scale) {
        // px() reads mScale, so the scale must be set before any of the pixel sizes below.
        mScale = scale;
        mBrandResourceID = brandResourceID;
        mThemeColour = themeColour;
        // Each channel moves 35% of the way to black. For example, red 0x1F (31) becomes (int)(31
        // - 31 * 0.35) = 20.
        mThemeColourDark = blend(themeColour, Color.BLACK, 0.35f);
        mThemeColourLight = blend(themeColour, Color.WHITE, 0.2f);
        mThemeColourVLight = blend(themeColour, Color.WHITE, 0.85f);
        // Font sizes are left as floats and may be fractional pixels. Only the px() sizes are
        // rounded.
        mFontSizeTiny = 18 * scale;
        mFontSizeSmall = 22 * scale;
        mFontSizeNormal = 26 * scale;
        mFontSizeLarge = 32 * scale;
        mFontSizeXLarge = 40 * scale;
        mElementPadding = px(8);
        mElementPaddingSmall = px(4);
        mElementMargin = px(12);
        mIconSize = px(48);
        mMinViewWidth = px(400);
        mMinViewWidthSmall = px(240);
        mMinViewWidthTiny = px(160);
        mMaxViewWidth = px(900);
    }

    private int px(int size) {
        // Rounds to the nearest pixel but never below 1, so a tiny scale can't give a zero size.
        // For example, px(4) at scale 0.1 gives round(0.4) = 0, which is raised to 1.
        return Math.max(1, Math.round(size * mScale));
    }

    /**
     * The result is always opaque because the alpha of both colours is dropped. The cast
     * truncates, and an amount of 0 returns from unchanged.
     */
    private static int blend(int from, int to, float amount) {
        return Color.rgb((int) (Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }
}
