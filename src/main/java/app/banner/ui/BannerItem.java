/*
 * Holds the settings of one banner: its text, colors, font, style bits and several integer modes,
 * all kept in plain fields behind getters and setters. typeface() turns the font number and style
 * bits into an Android Typeface. getDisplayIconRes() maps the display type to the drawable used in
 * list rows. Several accessors store into fields with other names, such as setSpeed() and speed()
 * sharing textSize, so trace values through the accessors. Items are Serializable and compare by
 * value over all thirteen fields.
 */
package app.banner.ui;

import android.graphics.Color;
import android.graphics.Typeface;

import com.calleno.lightbanner.R;

import java.io.Serializable;
import java.util.Objects;

public final class BannerItem implements Serializable {
    static {
        new BannerItemCompanion(null);
    }

    /**
     * Read by getDisplayIconRes(): 1 selects the push icon, 2 the flash icon, and any other value
     * except 0 the static icon.
     */
    private int displayType;
    /**
     * Public, and read directly by the list adapter for the background of the row icon.
     */
    public int backgroundColor;
    /**
     * Read by typeface(): 1 selects monospace, 3 serif, and any value other than 1, 2 or 3 the
     * default family.
     */
    private int fontFamily;
    /**
     * Backs setOrientation() and getOrientation().
     */
    private int offsetX;
    /**
     * Backs setRasterizeMode() and rasterizeMode().
     */
    private int offsetY;
    public String text;
    public int textColor;
    /**
     * Backs setRasterizeColor() and rasterizeColor().
     */
    private int spacing;
    /**
     * Only setStyle() writes it, always with a value from 0 to 3, which typeface() passes straight
     * to Typeface.create as the style.
     */
    private int styleFlags;
    /**
     * Backs setSpeed() and speed(), and defaults to 12.
     */
    private int textSize;
    /**
     * Backs setBlinkMode() and blinkMode().
     */
    private int shadowOffset;
    /**
     * Backs setBlinkColor() and blinkColor().
     */
    private int shadowColor;
    /**
     * Backs setBlinkRate() and blinkRate(), and defaults to 4.
     */
    private int shadowRadius;

    /**
     * Font 2 selects sans serif in typeface(); display type 0 selects the scroll icon.
     */
    public BannerItem() {
        this.text = "";
        this.fontFamily = 2;
        this.displayType = 0;
        this.styleFlags = 0;
        this.textColor = Color.RED;
        this.backgroundColor = Color.BLACK;
        this.offsetX = 0;
        this.offsetY = 0;
        this.spacing = 0;
        this.textSize = 12;
        this.shadowOffset = 0;
        this.shadowColor = Color.BLACK;
        this.shadowRadius = 4;
    }

    /**
     * Copies every field one by one, so the copy equals obj; a new field must be added here too or
     * copies lose it. obj must not be null.
     */
    public BannerItem(BannerItem obj) {
        this.text = obj.text;
        this.fontFamily = obj.fontFamily;
        this.displayType = obj.displayType;
        this.styleFlags = obj.styleFlags;
        this.textColor = obj.textColor;
        this.backgroundColor = obj.backgroundColor;
        this.offsetX = obj.offsetX;
        this.offsetY = obj.offsetY;
        this.spacing = obj.spacing;
        this.textSize = obj.textSize;
        this.shadowOffset = obj.shadowOffset;
        this.shadowColor = obj.shadowColor;
        this.shadowRadius = obj.shadowRadius;
    }

    public final int rasterizeColor() {
        return this.spacing;
    }

    public final int displayMode() {
        return this.displayType;
    }

    public final void setSpeed(int speed) {
        this.textSize = speed;
    }

    public final void setOrientation(int orientation) {
        this.offsetX = orientation;
    }

    public final void setFontFace(int fontFace) {
        this.fontFamily = fontFace;
    }

    public final void setBlinkRate(int blinkRate) {
        this.shadowRadius = blinkRate;
    }

    public final void setBlinkMode(int blinkMode) {
        this.shadowOffset = blinkMode;
    }

    public final void setRasterizeMode(int rasterizeMode) {
        this.offsetY = rasterizeMode;
    }

    public final void setDisplayMode(int displayMode) {
        this.displayType = displayMode;
    }

    public final int fontFace() {
        return this.fontFamily;
    }

    public final int blinkMode() {
        return this.shadowOffset;
    }

    public final int blinkColor() {
        return this.shadowColor;
    }

    public final void setRasterizeColor(int rasterizeColor) {
        this.spacing = rasterizeColor;
    }

    public final void setBlinkColor(int blinkColor) {
        this.shadowColor = blinkColor;
    }

    public final int rasterizeMode() {
        return this.offsetY;
    }

    public final int blinkRate() {
        return this.shadowRadius;
    }

    public final int speed() {
        return this.textSize;
    }

    public final boolean isBold() {
        return (this.styleFlags & 1) == 1;
    }

    public final int getOrientation() {
        return this.offsetX;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || BannerItem.class != other.getClass()) {
            return false;
        }
        BannerItem bannerItem = (BannerItem) other;
        // text is compared with Objects.equals and the int fields with ==, so items that differ in
        // any single mode or color are unequal.
        return this.fontFamily == bannerItem.fontFamily && this.displayType == bannerItem.displayType && this.styleFlags == bannerItem.styleFlags && this.textColor == bannerItem.textColor && this.backgroundColor == bannerItem.backgroundColor && this.offsetX == bannerItem.offsetX && this.offsetY == bannerItem.offsetY && this.spacing == bannerItem.spacing && this.textSize == bannerItem.textSize && this.shadowOffset == bannerItem.shadowOffset && this.shadowColor == bannerItem.shadowColor && this.shadowRadius == bannerItem.shadowRadius && Objects.equals(this.text, bannerItem.text);
    }

    @Override
    public int hashCode() {
        // Sums the text hash and every int field, wrapping silently on overflow, and negative
        // colors such as Color.RED add in as negative ints. The sum covers the same fields as
        // equals, so equal items always get equal hashes.
        return this.text.hashCode() + this.fontFamily + this.displayType + this.styleFlags + this.textColor + this.backgroundColor + this.offsetX + this.offsetY + this.spacing + this.textSize + this.shadowOffset + this.shadowColor + this.shadowRadius;
    }

    // Bit 1 is bold, bit 2 is italic, matching the Typeface style constants.
    public final void setStyle(boolean bold, boolean italic) {
        // Overwrites earlier flags, so calling this with false, false clears both bits.
        this.styleFlags = bold ? 1 : 0;
        if (italic) {
            // Example: bold and italic give 1 + 2 = 3, which is Typeface.BOLD_ITALIC; italic alone
            // gives 2.
            this.styleFlags = (bold ? 1 : 0) + 2;
        }
    }

    public final Typeface typeface() {
        // Example: font 3 with flags 3 returns the serif family in bold italic, while font 0 or 4
        // falls to the default family.
        int i = this.fontFamily;
        if (i == 1) {
            return Typeface.create(
                    Typeface.MONOSPACE,
                    this.styleFlags
            );
        } else if (i != 2) {
            if (i != 3) {
                return Typeface.create(Typeface.DEFAULT, this.styleFlags);
            }
            return Typeface.create(Typeface.SERIF, this.styleFlags);
        } else {
            return Typeface.create(
                    Typeface.SANS_SERIF,
                    this.styleFlags
            );
        }
    }

    public final boolean isItalic() {
        return (this.styleFlags & 2) == 2;
    }

    public final int getDisplayIconRes() {
        // Negative or unknown types fall through to the static icon.
        int i = this.displayType;
        int drawable;
        if (i == 0) {
            drawable = R.drawable.ic_display_scroll;
        } else if (i != 1) {
            drawable = i != 2 ? R.drawable.ic_display_static : R.drawable.ic_display_flash;
        } else {
            drawable = R.drawable.ic_display_push;
        }
        return drawable;
    }
}
