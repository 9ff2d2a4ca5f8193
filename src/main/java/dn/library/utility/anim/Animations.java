/*
 * Builds alpha and translate animations with a duration and fill-after, and when a CallBack is
 * given attaches a Listener fed from two sources: the animation's own start and end events, and
 * two Runnables posted to the main looper, one at once and one after the duration. The Listener's
 * flags let whichever source fires first win, so each callback runs at most once. The timers start
 * when the animation is built, not when a view starts it, so the caller should start it right away
 * for both paths to line up.
 */
package dn.library.utility.anim;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Animations that keep their end state. The CallBack (may be null) is called once at start and
 * once at the end: by the animation itself when the view draws, else by a main-thread timer.
 */
public final class Animations {
    private static final long DEFAULT_DURATION = 250;

    public static Animation getAlphaAnimation(float from, float to, long duration, CallBack callBack) {
        return setUp(new AlphaAnimation(from, to), duration, callBack);
    }

    public static Animation getAlphaAnimation(float from, float to, CallBack callBack) {
        return getAlphaAnimation(from, to, DEFAULT_DURATION, callBack);
    }

    public static Animation getTranslateXAnimation(float from, float to, long duration, CallBack callBack) {
        // Only the X deltas are set and Y stays 0; these constructor values are absolute pixel
        // offsets.
        return setUp(new TranslateAnimation(from, to, 0, 0), duration, callBack);
    }

    public static Animation getTranslateYAnimation(float from, float to, CallBack callBack) {
        return setUp(new TranslateAnimation(0, 0, from, to), DEFAULT_DURATION, callBack);
    }

    private static Animation setUp(Animation animation, long duration, CallBack callBack) {
        animation.setDuration(duration);
        // Fill-after keeps the view drawn at the end state; the view's real position and alpha
        // property stay unchanged.
        animation.setFillAfter(true);
        if (callBack != null) {
            Listener listener = new Listener(callBack);
            animation.setAnimationListener(listener);
            Handler handler = new Handler(Looper.getMainLooper());
            // The start callback is posted now rather than tied to the view, so it fires even if
            // the view is never drawn.
            handler.post(listener.mStart);
            // Fires after exactly the duration; if the real end event came first, the mFinished
            // flag turns this into a no-op.
            handler.postDelayed(listener.mFinish, duration);
        }
        return animation;
    }

    private static final class Listener implements Animation.AnimationListener {
        private final CallBack mCallBack;
        /**
         * Plain booleans suffice: the posted Runnables and the animation events all run on the
         * main thread.
         */
        private boolean mStarted, mFinished;
        final Runnable mStart = new Runnable() {
            @Override
            public void run() {
                start();
            }
        };
        final Runnable mFinish = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        Listener(CallBack callBack) {
            mCallBack = callBack;
        }

        private void start() {
            if (!mStarted) {
                mStarted = true;
                mCallBack.onStarted();
            }
        }

        private void finish() {
            // Calling start first guarantees onStarted runs before onFinished even when only the
            // finish timer or end event arrives.
            start();
            if (!mFinished) {
                mFinished = true;
                mCallBack.onFinished();
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
            start();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            finish();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
