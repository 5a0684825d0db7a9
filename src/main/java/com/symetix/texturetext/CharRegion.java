package com.symetix.texturetext;

/**
 * Where one glyph lies in the texture atlas: its top-left corner and its width in pixels.
 */
public class CharRegion {
    public final float x;
    public final float y;
    public final float width;

    public CharRegion(float x, float y, float width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }
}
