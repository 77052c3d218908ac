/*
 * Shows a loading panel with a spinning ring around a play triangle, a fixed heading, a two-line
 * message that changes every three seconds, and a hint. startLoading and stopLoading set the
 * loading flag and visibility. The ring spin and message cycle run only while loading, attached
 * and window-visible, and the attach, detach and window-visibility callbacks resume or pause them.
 * onSizeChanged scales padding, ring size and text sizes against a 740 px reference width.
 */
package com.renbelio.ottpro.ui.highlights;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ElegantHighlightsLoader extends LinearLayout {
    /**
     * Shown in order, wrapping from the last back to the first.
     */
    private static final String[] MESSAGES = {
        "Preparing a special selection for you…",
        "Selecting the highest-rated movies…",
        "Highlighting new additions to your catalog…",
        "Finding movies beyond the recent highlights…",
        "Organizing choices for your next session…"
    };

    private final Ring ring;
    private final TextView eyebrow;
    private final TextView message;
    private final TextView hint;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wanted state; the animations follow it only while the view can actually be seen.
     */
    private boolean loading;
    private int messageIndex;

    ElegantHighlightsLoader(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setFocusable(false);
        setBackgroundColor(Color.TRANSPARENT);

        ring = new Ring(context);
        // Placeholder size, replaced by the scaled size in onSizeChanged.
        addView(ring, new LayoutParams(60, 60));

        eyebrow = text("YOUR HIGHLIGHTS", 0xffffac42);
        eyebrow.setLetterSpacing(.18f);
        addView(eyebrow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        message = text(MESSAGES[0], Color.WHITE);
        message.setMaxLines(2);
        // Fixing the message at two lines keeps the panel height steady as one-line and two-line
        // messages swap.
        message.setMinLines(2);
        message.setTypeface(null, Typeface.BOLD);
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        hint = text("Please wait a moment. Your catalog is being prepared.", 0xffbcbcbc);
        addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView text(String value, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        return view;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Example: a width of 1480 px gives scale 2, side padding 84, a ring of 124 px and message
        // text of 34 px.
        float scale = width / 740f;
        int padding = (int)(42 * scale);
        setPadding(padding, 0, padding, (int)(20 * scale));

        LayoutParams ringParams = (LayoutParams)ring.getLayoutParams();
        ringParams.width = ringParams.height = Math.round(62 * scale);
        ringParams.bottomMargin = Math.round(18 * scale);
        ring.setLayoutParams(ringParams);

        eyebrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * scale);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * scale);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * scale);
        message.setPadding(0, Math.round(10 * scale), 0, Math.round(3 * scale));
    }

    void startLoading() {
        // Repeat calls while loading are ignored, so the cycle is not reset midway.
        if (loading) return;
        loading = true;
        messageIndex = 0;
        message.animate().cancel();
        message.setText(MESSAGES[0]);
        message.setAlpha(1f);
        setVisibility(VISIBLE);
        // When not attached or the window is hidden, animation starts later from
        // onAttachedToWindow or onWindowVisibilityChanged.
        if (isAttachedToWindow() && getWindowVisibility() == VISIBLE) resumeAnimation();
    }

    void stopLoading() {
        loading = false;
        pauseAnimation();
        setVisibility(GONE);
    }

    private void resumeAnimation() {
        // Removing first keeps a single chain of message callbacks queued.
        handler.removeCallbacks(nextMessage);
        handler.postDelayed(nextMessage, 3000);
        ring.start();
    }

    private void pauseAnimation() {
        // Clears every callback on this view's own handler, nextMessage included.
        handler.removeCallbacksAndMessages(null);
        message.animate().cancel();
        message.setAlpha(1f);
        ring.stop();
    }

    private final Runnable nextMessage = new Runnable() {
        @Override public void run() {
            // A callback that fires after a stop or while hidden does nothing and does not repost.
            if (!loading || getWindowVisibility() != VISIBLE) return;
            // Fades out over 180 ms, then advances the index modulo the array length (4 wraps to
            // 0) and fades in over 260 ms. The end action rechecks loading, so a stop during the
            // fade leaves the text unchanged.
            message.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                if (!loading) return;
                messageIndex = (messageIndex + 1) % MESSAGES.length;
                message.setText(MESSAGES[messageIndex]);
                message.animate().alpha(1f).setDuration(260).start();
            }).start();
            // Reposts every 3000 ms, independent of when the fades finish.
            handler.postDelayed(this, 3000);
        }
    };

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loading && getWindowVisibility() == VISIBLE) resumeAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        pauseAnimation();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Guards against this callback arriving before the constructor assigns ring.
        if (ring == null) return;
        if (visibility == VISIBLE && loading) resumeAnimation();
        else pauseAnimation();
    }

    private static final class Ring extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private final Path play = new Path();
        private ValueAnimator animator;
        private float angle;

        Ring(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void start() {
            // A running animator is kept. Otherwise a new one sweeps 0 to 360 degrees linearly
            // every 1.7 s forever, storing each value in angle and redrawing.
            if (animator != null && animator.isRunning()) return;
            animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(1700);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(value -> {
                angle = (float)value.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        /**
         * The animator is discarded so the next start builds a new one; angle keeps its last value
         * until then.
         */
        void stop() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            // Draws inside the top-left square of the smaller side, with a 10% inset; for size 62
            // the oval spans 6.2 to 55.8.
            float size = Math.min(getWidth(), getHeight());
            float center = size / 2f;
            float inset = size * .10f;
            oval.set(inset, inset, size - inset, size - inset);

            paint.setStyle(Paint.Style.FILL); paint.setColor(0x1aff9a26);
            canvas.drawCircle(center, center, size * .33f, paint);

            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(size * .045f); paint.setColor(0x35ffad49);
            canvas.drawOval(oval, paint);

            // The 92-degree arc starts 90 degrees before angle, so at angle 0 it begins at the
            // top. A 16-degree dash follows 8 degrees past its end.
            paint.setColor(0xffffa132); canvas.drawArc(oval, angle - 90, 92, false, paint);
            paint.setColor(0xffffd58a); canvas.drawArc(oval, angle + 10, 16, false, paint);

            paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffb84c);
            // Right-pointing triangle with vertices at (43%, 35%), (43%, 65%) and (66%, 50%) of
            // size.
            play.reset(); play.moveTo(size*.43f, size*.35f); play.lineTo(size*.43f, size*.65f);
            play.lineTo(size*.66f, size*.50f); play.close();
            canvas.drawPath(play, paint);
        }
    }
}
