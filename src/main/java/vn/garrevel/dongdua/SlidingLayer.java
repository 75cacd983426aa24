/*
 * Shows and hides the layer by visibility alone, so isOpened reflects whichever of openLayer or
 * closeLayer ran last. With smoothAnim, openLayer starts the layer one screen height below and
 * slides it up in 250 ms. closeLayer ignores smoothAnim: it stops any running slide and resets the
 * offset before hiding.
 */
package vn.garrevel.dongdua;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layer over its screen: closed (gone) until openLayer shows it, closeLayer hides it again.
 */
public class SlidingLayer extends FrameLayout {
    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public boolean isOpened() {
        return getVisibility() == VISIBLE;
    }

    public void openLayer(boolean smoothAnim) {
        setVisibility(VISIBLE);
        if (smoothAnim) {
            setTranslationY(getResources().getDisplayMetrics().heightPixels);
            animate().translationY(0).setDuration(250).start();
        }
    }

    public void closeLayer(boolean smoothAnim) {
        animate().cancel();
        setTranslationY(0);
        setVisibility(GONE);
    }
}
