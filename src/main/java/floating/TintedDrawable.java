package floating;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Draws a button's icon white at a fixed size, so ScaleType.CENTER shows it at that size.
 */
public final class TintedDrawable extends DrawableWrapper {
    private final int targetSize;

    public TintedDrawable(Drawable drawable, int targetSize) {
        super(drawable);
        this.targetSize = targetSize;
        setTint(Color.WHITE);
    }

    @Override
    public int getIntrinsicWidth() {
        return targetSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return targetSize;
    }
}
