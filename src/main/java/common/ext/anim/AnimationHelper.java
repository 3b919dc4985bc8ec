/*
 * Lays a full-window FrameLayout over the decor view and flies a view through it with a 600 ms
 * translation. Each view is removed after its flight, while the container stays until the caller
 * removes it.
 */
package common.ext.anim;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/** Flies a view across the window in a container laid over it. */
public class AnimationHelper {

    public static FrameLayout createContainer(Activity activity) {
        // The decor view spans the whole window, so container positions match window coordinates.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout container = new FrameLayout(activity);
        root.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    /** Moves view from one window point to another, then removes it and tells the listener. */
    public static void flyTo(Context context, final FrameLayout container, final View view, int[] from, int[] to,
                             final Animation.AnimationListener listener) {
        // The view is placed at the start point first, and the animation moves it relative to that
        // point.
        view.setX(from[0]);
        view.setY(from[1]);
        container.addView(view);
        // The offsets are deltas: flying from (100, 200) to (300, 50) animates by (200, -150).
        TranslateAnimation animation = new TranslateAnimation(0, to[0] - from[0], 0, to[1] - from[1]);
        animation.setDuration(600);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                listener.onAnimationStart(a);
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // Removal is posted so it happens after the end callback returns, not while the
                // view is still being animated.
                container.post(() -> container.removeView(view));
                listener.onAnimationEnd(a);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                listener.onAnimationRepeat(a);
            }
        });
        view.startAnimation(animation);
    }
}
