/*
 * Draws a compass image rotated against the stored azimuth, in the view's top-left or bottom-left
 * corner as chosen at construction; callers set the azimuth and the next draw shows it.
 */
package su.selralia.forestplaces.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import su.selralia.forestplaces.R;

/**
 * Кастомный вью для отображения компаса
 */

public class MyCompassView extends View {
    private float mAzimuth = 0;
    private final int PADDING = 8;
    private final Drawable mCompass;
    private final boolean mSideTop;

    public MyCompassView(Context context) {
        super(context);
        mCompass = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_compass_44, null);
        mSideTop = true;
    }

    public MyCompassView(Context context, final boolean sideTop) {
        super(context);
        mCompass = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_compass_44, null);
        mSideTop = sideTop;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The compass drawable itself is tilted by 45 degrees
        final float azimuth = mAzimuth + 45;
        // The padding is in dp and is scaled to pixels: at density 2.0 the 8 dp border becomes 16
        // px.
        int border = (int) (PADDING * this.getResources().getDisplayMetrics().density);
        canvas.save();
        if (mSideTop) {
            // Rotates about the image centre; for an azimuth of 90 the angle is -135 + 360 = 225
            // degrees, the added 360 leaving the turn unchanged.
            canvas.rotate(-azimuth + 360, border + (mCompass.getMinimumWidth() >> 1), border + (mCompass.getMinimumHeight() >> 1));
            mCompass.setBounds(border, border, border + mCompass.getMinimumWidth(), border + mCompass.getMinimumHeight());
        } else {
            canvas.rotate(-azimuth + 360, border + (mCompass.getMinimumWidth() >> 1), getHeight() - (mCompass.getMinimumHeight() >> 1) - border);
            mCompass.setBounds(border, getHeight() - mCompass.getMinimumHeight() - border, border + mCompass.getMinimumWidth(), getHeight() - border);
        }
        mCompass.draw(canvas);
        // Restoring undoes the rotation so later drawing is not turned.
        canvas.restore();
        super.onDraw(canvas);
    }

    /**
     * Only stores the value; nothing here requests a redraw.
     */
    public void setAzimuth(float aAzimuth) {
        mAzimuth = aAzimuth;
    }
}
