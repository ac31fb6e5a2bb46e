/*
 * Scales the whole view vertically from its bottom while animating; animateBars does nothing while
 * an animation is set, and stopBars clears it.
 */
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Stand-in for the mini equalizer library, which no registry here serves: three bars that
 * rise and fall while animating and stand still when stopped.
 */
public class EqualizerView extends View {

    private final Paint paint = new Paint();

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 121, 107));
    }

    public void animateBars() {
        if (getAnimation() != null)
            return;
        Animation bars = new ScaleAnimation(1, 1, 1, 0.2f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        bars.setDuration(400);
        bars.setRepeatCount(Animation.INFINITE);
        bars.setRepeatMode(Animation.REVERSE);
        startAnimation(bars);
    }

    public void stopBars() {
        clearAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bar = getWidth() / 5f;
        for (int i = 0; i < 3; i++)
            canvas.drawRect(2 * i * bar, getHeight() * (i % 2) / 3f, (2 * i + 1) * bar, getHeight(), paint);
    }
}
