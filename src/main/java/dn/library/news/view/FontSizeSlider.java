/*
 * A dimmed overlay holding a seek bar that sets the shared text size through TextSizeManager.
 * initialize must run before show, hide or setBackgroundColor, because it inflates the slider
 * container and creates the Handler those methods use. show fades the overlay in and, when a
 * positive delay is set, schedules mWorker to hide it again. Touching the slider cancels that
 * timer, and releasing it stores the new size, runs the update handler and restarts the timer. A
 * click on the overlay itself hides it.
 */
package dn.library.news.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import dn.library.news.R;
import dn.library.news.TextSizeManager;
import dn.library.utility.anim.Animations;
import dn.library.utility.anim.CallBack;

public class FontSizeSlider extends RelativeLayout {
    public void setUpdateFontSizeHandler(Runnable mUpdateFontSizeHandler) {
        this.mUpdateFontSizeHandler = mUpdateFontSizeHandler;
    }

    /**
     * Colors only the inflated slider container, not the dim overlay behind it, so it needs
     * initialize to have run first.
     */
    public void setBackgroundColor(int color) {
        mSliderContainer.setBackgroundColor(color);
    }

    private Runnable mUpdateFontSizeHandler;
    private SeekBar mSlider;
    private View mSliderContainer;
    /**
     * Blocks repeated clicks while the hide fade runs; show re-enables it only when its fade-in
     * finishes.
     */
    private boolean isAcceptedClick;
    private Handler mHandler;
    private int mDelayTime;
    /**
     * One shared instance, so removeCallbacks on it can cancel whichever delayed hide is pending.
     */
    private final Runnable mWorker = new Runnable() {
        @Override
        public void run() {
            FontSizeSlider.this.hide();
        }
    };

    public FontSizeSlider(Context context) {
        super(context);
    }

    public FontSizeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontSizeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The overlay's own dim color is set through super because the overridden setBackgroundColor
     * paints the slider container instead.
     */
    public void initialize() {
        isAcceptedClick = true;
        setClickable(true);
        super.setBackgroundColor(getResources().getColor(R.color.blur_dark));
        mSliderContainer = LayoutInflater.from(getContext()).inflate(R.layout.font_size_slider, null);
        mSlider = (SeekBar) mSliderContainer.findViewById(R.id.slider);
        mSliderContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(mSliderContainer);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and setClickable(false) stop a second click from starting another hide
                // during the 150 ms fade.
                if (isAcceptedClick) {
                    isAcceptedClick = false;
                    setClickable(false);
                    hide();
                }
            }
        });

        setUpSlider();
    }

    /**
     * A positive delay turns on auto-hide and starts the overlay hidden; zero or a negative value
     * turns auto-hide off and leaves visibility unchanged.
     */
    public void setDelayTime(int delayTime) {
        mDelayTime = delayTime;
        if (mDelayTime > 0) setVisibility(GONE);
    }

    /**
     * If the overlay is already visible, only the auto-hide timer is restarted; otherwise the
     * fade-in makes it visible at its start and re-arms clicks and the timer at its end.
     */
    public void show() {
        if (getVisibility() == VISIBLE) {
            mHandler.removeCallbacks(mWorker);
            if (mDelayTime > 0)
                mHandler.postDelayed(mWorker,
                        mDelayTime);
        } else {
            startAnimation(Animations.getAlphaAnimation(0f, 1f, 150, new CallBack() {
                @Override
                public void onStarted() {
                    setVisibility(VISIBLE);
                }

                @Override
                public void onFinished() {
                    isAcceptedClick = true;
                    setClickable(true);
                    if (mDelayTime > 0)
                        mHandler.postDelayed(mWorker,
                                mDelayTime);
                }
            }));
        }
    }

    /**
     * Any pending auto-hide is cancelled when the fade starts, and the view goes GONE and
     * non-clickable after the 150 ms fade.
     */
    public void hide() {
        startAnimation(Animations.getAlphaAnimation(1f, 0f, 150, new CallBack() {
            @Override
            public void onStarted() {
                mHandler.removeCallbacks(mWorker);
            }

            @Override
            public void onFinished() {
                setClickable(false);
                setVisibility(GONE);
                requestLayout();
            }
        }));
    }

    /**
     * The Handler is created here, on the thread that calls initialize, and every delayed hide is
     * posted to it.
     */
    private void setUpSlider() {
        mHandler = new Handler();

        // The seek bar works in offsets from the minimum size: with a minimum of 12 and a maximum
        // of 30, the max is 18, and a current size of 16.7 gives progress 4 after the int cast.
        mSlider.setMax(TextSizeManager.getMax() - TextSizeManager.getMin());
        mSlider.setProgress((int) TextSizeManager.getCurrentSize() - TextSizeManager.getMin());
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Cancelling the timer while the user drags keeps the overlay from fading out in
                // the middle of an adjustment.
                mHandler.removeCallbacks(mWorker);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mWorker);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The size is committed only when the finger lifts, so progress 4 with a minimum
                // of 12 stores 16; the handler then lets the caller redraw text.
                TextSizeManager.updateSize(mSlider.getProgress() + TextSizeManager.getMin());
                if (mUpdateFontSizeHandler != null) mUpdateFontSizeHandler.run();
                if (mDelayTime > 0)
                    mHandler.postDelayed(mWorker,
                            mDelayTime);
            }
        });
    }
}
