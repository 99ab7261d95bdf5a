/*
 * Draws a stylized record player whose record spins while playing. setRecord picks the label text
 * and color by category, then starts or stops the animator. updateAnimation runs it only while the
 * view is attached, its window is visible and the view is shown, and the attach, detach and
 * visibility callbacks re-evaluate those conditions. onDraw lays everything out in a fixed 340 by
 * 180 design space scaled to fit the view.
 */
package ru.elnotor.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class TurntableView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private ValueAnimator animator;
    private float angle;
    private boolean playing;
    private boolean loaded;
    private String label = "ДЕТСКАЯ ПЛАСТИНКА";
    private int labelColor = Color.rgb(196, 114, 69);

    public TurntableView(Context context) {
        super(context);
        // Purely decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /**
     * Category "pesni" gets its own label and color, and any other category gets the other one.
     * When nothing is loaded, the default two-line label is shown.
     */
    public void setRecord(String category, boolean loaded, boolean playing) {
        this.loaded = loaded;
        label = !loaded ? "ДЕТСКАЯ ПЛАСТИНКА"
            : "pesni".equals(category) ? "ПЕСНИ" : "СКАЗКИ";
        labelColor = "pesni".equals(category)
            ? Color.rgb(202, 160, 76)
            : Color.rgb(196, 114, 69);
        this.playing = playing;
        updateAnimation();
        invalidate();
    }
    private void updateAnimation() {
        boolean shouldRun = playing && isAttachedToWindow()
                && getWindowVisibility() == VISIBLE && isShown();
        if (shouldRun && animator == null) {
            // Each run starts from the current angle, so resuming does not jump. 1800 ms per turn
            // is 60 / 1.8, about 33.3 turns a minute, matching the "33⅓" printed on the deck.
            animator = ValueAnimator.ofFloat(angle, angle + 360f);
            animator.setDuration(1800);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                // Taking the angle modulo 360 keeps it in [0, 360), so the next animator range
                // starts from a small value.
                angle = (float) animation.getAnimatedValue() % 360f;
                invalidate();
            });
            animator.start();
        } else if (!shouldRun && animator != null) {
            animator.cancel();
            animator = null;
        }
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }
    @Override protected void onDetachedFromWindow() {
        // The reference is cleared so that reattaching creates a fresh animator.
        if (animator != null) { animator.cancel(); animator = null; }
        super.onDetachedFromWindow();
    }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }
    /**
     * Also clears the shader and forces fill style, so a previous gradient or stroke setting does
     * not carry over.
     */
    private void color(int value) {
        paint.setColor(value);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
    }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Uniform scale that fits the design space. For example, a 680×180 view gives min(2, 1) =
        // 1, and the translate centers the deck with a 170 px left offset.
        float s = Math.min(w / 340f, h / 180f);
        c.save();
        c.translate((w - 340f * s) / 2f, (h - 180f * s) / 2f);
        c.scale(s, s);
        color(Color.rgb(43, 33, 28));
        r.set(0, 0, 340, 180); c.drawRoundRect(r, 12, 12, paint);
        paint.setShader(new LinearGradient(0, 0, 340, 180,
                Color.rgb(103, 70, 47), Color.rgb(62, 43, 34),
                Shader.TileMode.CLAMP));
        r.set(3, 3, 337, 177); c.drawRoundRect(r, 10, 10, paint);
        color(0x167EADAA);
        paint.setStrokeWidth(0.6f);
        for (int y = 10; y < 176; y += 7) c.drawLine(8, y, 332, y + 2, paint);
        color(0xFF342B25); c.drawCircle(143, 91, 83, paint);
        color(0xFFAC9875); c.drawCircle(143, 89, 81, paint);
        color(0xFF141414); c.drawCircle(143, 89, 77, paint);
        // Only the record disc, grooves and label rotate around the record center; the spindle
        // drawn after restore stays still.
        c.save(); c.rotate(angle, 143, 89);
        paint.setShader(new SweepGradient(143, 89,
            new int[]{0xFF121314, 0xFF303234, 0xFF121314,
                      0xFF28292A, 0xFF121314}, null));
        c.drawCircle(143, 89, 76, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(0.65f);
        paint.setColor(0xFF3B3B3B);
        // 17 groove rings, from radius 33 up to 74.6 in steps of 2.6.
        for (float rr = 33; rr < 75; rr += 2.6f) c.drawCircle(143, 89, rr, paint);
        color(labelColor); c.drawCircle(143, 89, 30, paint);
        color(0xFF251C17); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(10f);
        // A loaded record shows one line at size 10. Otherwise two smaller lines at size 7 are
        // drawn.
        if (loaded) c.drawText(label, 143, 80, paint);
        else {
            paint.setTextSize(7f);
            c.drawText("ДЕТСКАЯ", 143, 74, paint);
            c.drawText("ПЛАСТИНКА", 143, 83, paint);
        }
        paint.setTextSize(5.5f);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        c.drawText("ДОБРЫЕ ИСТОРИИ", 143, 101, paint); c.restore();
        color(0xFFDFD4BD); c.drawCircle(143, 89, 4, paint);
        color(0xFF3B3732); c.drawCircle(143, 89, 1.4f, paint);
        color(0xFF292622); c.drawCircle(279, 30, 16, paint);
        color(0xFFB7AB95); c.drawCircle(279, 30, 11, paint);
        // The tonearm pivots at (279, 30) and swings 35 degrees onto the record when loaded.
        c.save(); c.rotate(loaded ? 35 : 0, 279, 30);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(7);
        paint.setColor(0xFF2A2420);
        c.drawLine(281, 34, 281, 116, paint);
        c.drawLine(281, 116, 266, 137, paint);
        paint.setStrokeWidth(5);
        paint.setColor(0xFFD3C8B1);
        c.drawLine(279, 30, 279, 114, paint);
        c.drawLine(279, 114, 264, 135, paint);
        color(0xFF242422); r.set(255, 129, 268, 147);
        c.drawRoundRect(r, 3, 3, paint); c.restore();
        // Indicator lamp: amber while playing, dim brown otherwise.
        color(playing ? 0xFFE7AC59 : 0xFF6A5947); c.drawCircle(26, 151, 3, paint);
        color(0xFFE1CAA5); paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(7); c.drawText("33⅓", 36, 154, paint);
        paint.setTextAlign(Paint.Align.RIGHT); paint.setTextSize(6);
        c.drawText("STEREO", 320, 161, paint); c.restore();
    }
}
