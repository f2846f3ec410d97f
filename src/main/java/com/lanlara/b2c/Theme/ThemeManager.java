package com.lanlara.b2c.Theme;

import android.content.Context;

import com.lanlara.b2c.R;

/**
 * Chooses the brand from the installed package name, as the login and main screens do, and builds
 * that brand's ThemePack for the screen's scale.
 */
public class ThemeManager {

    public enum PRESET_BRAND {
        /**
         * Colours are ARGB with full alpha; only this colour differs between brands, since every
         * brand gets the same logo drawable.
         */
        BRAND_LANLARA(0xFF1F6FA8), BRAND_CRAWFORDS(0xFFC8102E), BRAND_CRAWFORDS_IQ(0xFF7A1F5C), BRAND_BROADSPIRE(0xFF00664F),
        BRAND_TIG(0xFF008B99), BRAND_IMPERIAL(0xFF5B2C86), BRAND_DAVIES(0xFF003B5C), BRAND_LV(0xFF00A650);

        final int mColour;

        PRESET_BRAND(int colour) {
            mColour = colour;
        }
    }

    private final ThemePack mThemePack;

    public ThemeManager(Context context, boolean landscape, float scale) {
        mThemePack = new ThemePack(brandForPackage(context.getPackageName()).mColour, R.drawable.brand_logo, scale);
    }

    /** The brand of a package name; an unknown package gets the LanlaRa brand. */
    static PRESET_BRAND brandForPackage(String packageName) {
        // Matching is exact, so a package name with any extra suffix gets the default LanlaRa
        // brand. Two package names map to Davies.
        switch (packageName) {
            case "com.lanlara.b2c.crawford": return PRESET_BRAND.BRAND_CRAWFORDS;
            case "com.lanlara.b2c.crawfordiq": return PRESET_BRAND.BRAND_CRAWFORDS_IQ;
            case "com.lanlara.b2c.broadspire": return PRESET_BRAND.BRAND_BROADSPIRE;
            case "com.lanlara.b2c.tig": return PRESET_BRAND.BRAND_TIG;
            case "com.lanlara.b2c.imperial": return PRESET_BRAND.BRAND_IMPERIAL;
            case "com.lanlara.b2c.davies":
            case "com.lanlara.davies": return PRESET_BRAND.BRAND_DAVIES;
            case "com.lanlara.b2c.lv": return PRESET_BRAND.BRAND_LV;
            default: return PRESET_BRAND.BRAND_LANLARA;
        }
    }

    public ThemePack getCurrentThemePack() {
        return mThemePack;
    }

    public int getCurrentBackgroundResourceID() {
        return R.drawable.background_main;
    }

    /** The number shown for a zero-based index, counting from one: 0 gives "1". */
    public static String getStringZeroBasedNumber(int zeroBasedIndex) {
        // Integer.MAX_VALUE wraps round to a negative number here.
        return String.valueOf(zeroBasedIndex + 1);
    }
}
