/*
 * A square gauge drawn as dashed arcs: a rim in the unselected colour with a gap at the bottom,
 * and a bar in the selected colour over it. When spinning, a short bar rotates; in MAIN mode the
 * bar fills the rim in proportion to progress and the view also draws a number, a battery icon and
 * a sub-text; in EMPTY mode only the arc is drawn. setViewHeight must run before drawing or before
 * setBatteryState, because it builds the bounds and every paint from the height. spinToValue
 * animates a percentage into degrees, and setAndroidWearScreen picks the rim gap and the text
 * layout for rectangular or round screens.
 */
package com.renrinix.zik2.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.renrinix.zik2.R;
import com.renrinix.zik2.entities.ZikOptionsWear;
import com.renrinix.zik2.utils.AppConfig;
import com.renrinix.zik2.utils.DLog;

@SuppressLint("HandlerLeak")
public class ProgressWheel extends View {

    public enum WheelMode {
        MAIN, EMPTY
    }

    public enum AndroidWearScreen {
        RECT, ROUND
    }

    // Sizes (with defaults)
    private int circleRadius = 90;
    /**
     * Sweep in degrees of the rotating bar while spinning; read directly in onDraw, so
     * setBarLength takes effect on the next draw.
     */
    private int barLength = 45;
    private int barWidth = 20;
    private int rimWidth = 20;
    /**
     * Copied into textPaint only in setupPaints, so setTextSize takes effect only after the next
     * setViewHeight, as do the width and colour setters.
     */
    private int textSize = 200;
    private int subTextSize = 50;

    /**
     * Side length of the square; it stays 0 until setViewHeight is called.
     */
    private int height;

    private float contourSize = 0;

    // Colors (with defaults)
    private int contourColor = 0xAA000000;
    private int circleColor = 0x00000000;
    private int textColor = 0xFF000000;


    // Paints
    private Paint barPaint;
    private Paint circlePaint;
    private Paint rimPaint;
    private Paint textPaint;
    private Paint subTextPaint;

    private Paint iconPaint;

    // Rectangles
    private RectF circleBounds = new RectF();

    // Animation
    private int spinSpeed = 1;
    private int delayMillis = 0;

    // Other
    private int progress = 0;
    private boolean isSpinning = false;
    private View parentSlider;


    // colors getting from parent resources
    private int colorWheelUnselected;
    private int colorWheelSelected;

    // Icons
    private Bitmap batteryIcon;
    private Bitmap lightingIcon;
    /**
     * The icon that is actually drawn. setupPaints chooses it by screen shape, and setBatteryState
     * later replaces it.
     */
    private Bitmap batteryBitmap;

    // Common
    private String[] splitText;
    private String subText;
    private WheelMode currentMode = WheelMode.MAIN;

    /**
     * Degree value where the next spinToValue animation begins; it holds the last target whose
     * animation reported its end.
     */
    private int startSpinValue = 0;

    private ValueAnimator blinkAnim = new ValueAnimator();
    private Typeface helUltraLight;
    int iconAlpha = 255;


    private AndroidWearScreen mAndroidWearScreen = AndroidWearScreen.RECT;
    /**
     * Degrees the rim extends below the horizontal on each side: 34 on rectangular screens and 49
     * on round ones.
     */
    private int angle = 34;
    private ValueAnimator spinAnimBattery = new ValueAnimator();

    // creating Dash Effect
    private float[] calculateStrokeSize() {
        // 206 entries alternate on/off from index 0, giving 103 dashes and 103 gaps; the count
        // must stay even, because DashPathEffect needs on/off pairs.
        final int countOnFragments = 206;
        // Uses height as the diameter; setupPaints calls this only after setViewHeight has set it.
        float sizeLine = (float) Math.PI * height;
        float[] intervals = new float[countOnFragments];
        float onWidth = 2;
        // 206 / 2 is 103, so dashes take 206 px. At height 300 the circumference is about
        // 942.5, so each gap is (942.5 - 206) / 200 ≈ 3.68 px.
        float offWidth = (sizeLine - countOnFragments / 2 * onWidth) / 200f;
        for (int i = 0; i < countOnFragments; i++) {
            if (i % 2 == 0) {
                intervals[i] = onWidth;
            } else {
                intervals[i] = offWidth;
            }
        }
        return intervals;
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts with "0" so onDraw has a line to draw before any setText.
        this.splitText = new String[]{"0"};
        colorWheelUnselected = AppConfig.getColor(context, R.attr.wheel_color_unselected);
        colorWheelSelected = AppConfig.getColor(context, R.attr.wheel_color_selected);
        this.batteryIcon = BitmapFactory.decodeResource(getResources(), AppConfig.getImageResourceId(context, R.attr.battery_icon));
        this.lightingIcon = BitmapFactory.decodeResource(getResources(), AppConfig.getImageResourceId(context, R.attr.lighting_icon));
        // parseAttributes recycles the TypedArray itself.
        parseAttributes(context.obtainStyledAttributes(attrs,
                R.styleable.ProgressWheel));
        // createFromAsset throws if this font asset is missing, which stops construction.
        helUltraLight = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica Neue UltraLight.otf");
    }

    private void setupPaints() {
        // One dash effect is shared by the bar and the rim, so their dashes line up.
        DashPathEffect dashPathEffekt = new DashPathEffect(calculateStrokeSize(), 0);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(colorWheelSelected);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setPathEffect(dashPathEffekt);
        barPaint.setStrokeJoin(Paint.Join.MITER);
        barPaint.setStrokeWidth(barWidth);

        rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimPaint.setColor(colorWheelUnselected);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setPathEffect(dashPathEffekt);
        rimPaint.setStrokeJoin(Paint.Join.MITER);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(helUltraLight);

        subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subTextPaint.setColor(textColor);
        subTextPaint.setStyle(Paint.Style.FILL);
        subTextPaint.setTextSize(subTextSize);
        subTextPaint.setTypeface(helUltraLight);

        // Runs on every setViewHeight and overwrites any value given to setSubText.
        subText = getContext().getResources().getString(R.string.percent);

        Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        contourPaint.setColor(contourColor);
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStrokeWidth(contourSize);
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setAlpha(iconAlpha);


        // Reads the screen shape, so call setAndroidWearScreen before setViewHeight. This also
        // replaces any icon chosen by setBatteryState.
        if (mAndroidWearScreen == AndroidWearScreen.RECT) {
            batteryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.battery);
        } else {
            batteryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.battery_moto);
        }
    }

    private void setupBounds() {
        // Square bounds inset by half the rim width
        circleBounds = new RectF(rimWidth / 2, rimWidth / 2, height - rimWidth / 2, height - rimWidth / 2);
        // Overwrites any value passed to setCircleRadius.
        circleRadius = height / 2;
    }

    public void setBatteryState(ZikOptionsWear.BatteryState state) {
        // Stops the blink first so that a pending update cannot change the alpha after the switch.
        // iconPaint is null until setViewHeight has run.
        if (blinkAnim.isRunning()) blinkAnim.cancel();

        switch (state) {
            case CHARGED:
                batteryBitmap = lightingIcon;
                // Full alpha is restored because the blink may have stopped partway.
                iconPaint.setAlpha(255);
                break;
            case IN_USE:
                iconPaint.setAlpha(255);
                batteryBitmap = batteryIcon;
                break;
            case CHARGING:
                setBatteryStateChanging();
                break;
        }
    }

    private void setBatteryStateChanging() {

        // Fades from 0 to 255 over 1 s and reverses without end, so one full pulse takes 2 s.
        blinkAnim.setIntValues(0, 255);
        // Clears earlier listeners so repeated calls do not stack updates.
        blinkAnim.removeAllUpdateListeners();
        blinkAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                iconPaint.setAlpha((Integer) valueAnimator.getAnimatedValue());
                invalidate();
            }
        });

        blinkAnim.setDuration(1000);
        blinkAnim.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnim.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnim.start();
        batteryBitmap = lightingIcon;
    }


    private void parseAttributes(TypedArray a) {
        // Indexes are positions within R.styleable.ProgressWheel; dimensions are truncated to int.
        barWidth = (int) a.getDimension(10, barWidth);
        rimWidth = (int) a.getDimension(5, rimWidth);
        spinSpeed = (int) a.getDimension(6, spinSpeed);
        delayMillis = a.getInteger(7, delayMillis);
        // A negative delay is clamped to 0.
        if (delayMillis < 0)
            delayMillis = 0;
        barLength = (int) a.getDimension(11, barLength);
        textSize = (int) a.getDimension(1, textSize);
        subTextSize = (int) a.getDimension(2, subTextSize);
        textColor = a.getColor(0, textColor);
        circleColor = a.getColor(8, circleColor);
        contourColor = a.getColor(12, contourColor);
        contourSize = a.getDimension(13, contourSize);
        a.recycle();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Android's 0° is at 3 o'clock and angles grow clockwise. With angle 34 the arc starts at
        // 34° and sweeps −248° to 146°, leaving a 112° gap at the bottom.
        canvas.drawArc(circleBounds, angle, -180 - angle * 2, false, rimPaint);
        if (isSpinning) {
            // Subtracting 90 puts progress 0 at 12 o'clock.
            canvas.drawArc(circleBounds, progress - 90, barLength, false, barPaint);
            canvas.drawCircle(height / 2 + rimWidth, height / 2 + rimWidth, circleRadius, circlePaint);
        } else if (currentMode == WheelMode.MAIN) {
            // Starts at the rim's left end, −180 − angle, and scales progress 0 to 360 onto the
            // 180 + 2·angle span: progress 180 with angle 34 sweeps 124°.
            canvas.drawArc(circleBounds, -180 - angle, (180 + 2 * angle) / 360f * progress, false, barPaint);
            canvas.drawCircle(height / 2 + rimWidth, height / 2 + rimWidth, circleRadius, circlePaint);
            final float devider;
            if (mAndroidWearScreen == AndroidWearScreen.RECT) {
                // The divider places items at fractions of height. On rectangular screens at
                // height 300 the icon centre sits at 300 × 2.75 / 12.5 = 66.
                devider = 12.5f;
            } else {
                devider = 17;
            }
            // Half the font height minus the descent is the offset from the baseline to the visual
            // centre; it is added twice below.
            float textHeight = (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent();

            String printText = splitText[0];
            float textWidth = textPaint.measureText(printText) / 2;

            canvas.drawText(printText, this.getWidth() / 2 - textWidth, height * (4 / devider) + textHeight * 2, textPaint);
            canvas.drawBitmap(batteryBitmap, this.getWidth() / 2 - batteryBitmap.getWidth() / 2, height * (2.75f / devider) - batteryBitmap.getHeight() / 2, iconPaint);

            // The size is applied again on every draw before measuring.
            subTextPaint.setTextSize(subTextSize);
            float subTextWidth = subTextPaint.measureText(subText) / 2;
            float subTextHeight = (subTextPaint.descent() - subTextPaint.ascent()) / 2 - subTextPaint.descent();
            canvas.drawText(subText, this.getWidth() / 2 - subTextWidth, height * (8.4f / devider) + subTextHeight * 2, subTextPaint);
        } else if (currentMode == WheelMode.EMPTY) {
            // Same arc as MAIN, without the number, icon or sub-text.
            canvas.drawArc(circleBounds, -180 - angle, (180 + 2 * angle) / 360f * progress, false, barPaint);

            canvas.drawCircle(height / 2 + rimWidth, height / 2 + rimWidth, circleRadius, circlePaint);
        }

    }

    public void spinToValue(final int value) {
        // value is a percentage and is converted to degrees before it is compared with progress.
        final int degreeValue = convertPercentToDegre(value);
        if (progress != degreeValue) {
            if (spinAnimBattery.isRunning()) {
                spinAnimBattery.cancel();
            }
            // Starts from startSpinValue rather than the current progress, so a new call animates
            // from the last target.
            spinAnimBattery.setIntValues(startSpinValue, degreeValue);
            spinAnimBattery.removeAllUpdateListeners();
            spinAnimBattery.removeAllListeners();
            spinAnimBattery.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The label shows the target percentage from the first frame onward.
                    setText("" + String.valueOf(value));
                    progress = (Integer) animation.getAnimatedValue();
                    invalidate();
                }
            });
            spinAnimBattery.setInterpolator(new AccelerateDecelerateInterpolator());

            spinAnimBattery.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android runs this end callback after a cancel as well, so a cancelled run
                    // still records its target.
                    startSpinValue = degreeValue;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // The run waits 1.5 s and then animates for 1.5 s.
            spinAnimBattery.setDuration(1500);
            spinAnimBattery.setStartDelay(1500);
            spinAnimBattery.start();
        }


    }

    private static int convertPercentToDegre(int value) {
        // Truncates: 50 gives 180, 100 gives 360, 33 gives 118.8, which becomes 118.
        return (int) (value * 3.6);
    }


    private ValueAnimator spinAnim;

    public void stopSpinning() {

        if (spinAnim != null) {

            // Stops the endless 0–360 loop; progress returns to 0 for the next draw.
            spinAnim.cancel();
        }
        isSpinning = false;

        progress = 0;
    }

    public void spin() {
        isSpinning = true;
        // With no target, ObjectAnimator.ofInt only produces values; this listener copies each one
        // into progress.
        spinAnim = ObjectAnimator.ofInt(new int[]{0, 360});

        spinAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        spinAnim.setRepeatCount(ValueAnimator.INFINITE);
        spinAnim.setDuration(1300);
        spinAnim.start();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int i) {
        // A zero value also stops any pending battery animation and resets its start, so the next
        // spinToValue animates up from 0.
        if (i == 0) {
            if (spinAnimBattery != null) {
                try {
                    spinAnimBattery.cancel();
                    spinAnimBattery.end();
                } catch (Exception ex) {
                    DLog.e("ProgressWheel", ex.getMessage(), ex);
                }

            }
            startSpinValue = 0;
        }

        // i is in degrees, not percent.
        progress = i;
        invalidate();
    }

    public void setViewHeight(int height) {
        this.height = height;
        this.setMeasuredDimension(height, height);
        // Bounds come first, then paints, whose dash lengths depend on height; invalidate runs
        // once both are ready.
        setupBounds();
        setupPaints();
        invalidate();
    }


    public void setProgressTime(int timeLeft, int percent) {
        isSpinning = false;
        // Uses the same percent-to-degree factor as convertPercentToDegre; the label shows
        // timeLeft instead of the percentage.
        progress = (int) (3.6 * percent);
        setText(Integer.toString(timeLeft));
    }

    public boolean isSpinning() {
        return isSpinning;
    }

    public void setWheelMode(WheelMode mode) {
        this.currentMode = mode;
        invalidate();
    }


    public void setText(final String text) {
        // An empty string gives a single empty element, so index 0 always exists.
        this.splitText = text.split("\n");
    }

    public void setSubText(String subtext) {
        this.subText = subtext;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public int getBarLength() {
        return barLength;
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public Shader getRimShader() {
        return rimPaint.getShader();
    }

    public void setRimShader(Shader shader) {
        // rimPaint is null before setViewHeight, and setupPaints creates a new one, dropping this
        // shader.
        this.rimPaint.setShader(shader);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getSpinSpeed() {
        return spinSpeed;
    }

    public void setSpinSpeed(int spinSpeed) {
        this.spinSpeed = spinSpeed;
    }


    public int getRimWidth() {
        return rimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public View getParentSlider() {
        return parentSlider;
    }

    public void setParentSlider(View parentSlider) {
        this.parentSlider = parentSlider;
    }

    public void setAndroidWearScreen(AndroidWearScreen mAndroidWearScreen) {
        // angle is read on every draw, while the battery drawable choice waits for the next
        // setViewHeight.
        this.mAndroidWearScreen = mAndroidWearScreen;
        if (this.mAndroidWearScreen == AndroidWearScreen.RECT) {
            angle = 34;
        } else angle = 49;


    }
}
