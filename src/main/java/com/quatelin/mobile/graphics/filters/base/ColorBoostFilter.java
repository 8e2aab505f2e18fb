/*
 * Multiplies one chosen colour channel of each pixel by one plus the percentage, capping the
 * result at 255 and leaving alpha and the other two channels unchanged. Since requiresBitmap is
 * not overridden, the base class splits the pixel array among threads and calls filterPixels once
 * per slice.
 */
package com.quatelin.mobile.graphics.filters.base;

import android.graphics.Color;

import com.quatelin.mobile.graphics.filters.BitmapFilter;
import com.quatelin.mobile.graphics.filters.ColorChannel;

public class ColorBoostFilter extends BitmapFilter {

    private ColorChannel channel;

    private float percent;

    public ColorBoostFilter(ColorChannel channel, float percent) {
        this.channel = channel;
        this.percent = percent;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void filterPixels(int[] pixels, int start, int count, int width, int height) {
        // Only indices start to start + count - 1 are touched, so threads working on neighbouring
        // slices never write the same pixel.
        for(int i = start; i < start + count; i++) {

            int A = Color.alpha(pixels[i]);

            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);

            switch(this.channel) {
            case RED:
                // With percent 0.5 and red 200, the product is 300 and is capped to 255. With
                // percent 0.2 and red 100, the product is 120.
                R = (int) ((float) R * (percent + 1.0f));
                if(R > 255)
                    R = 255;
                break;
            case GREEN:
                G = (int) ((float) G * (percent + 1.0f));
                if(G > 255)
                    G = 255;
                break;
            case BLUE:
                B = (int) ((float) B * (percent + 1.0f));
                if(B > 255)
                    B = 255;
                break;
            }

            pixels[i] = Color.argb(A, R, G, B);
        }
    }

}
