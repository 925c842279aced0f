/*
 * Draws a square, circular battery gauge. It shows a dashed rim in the theme's unselected colour
 * and a dashed arc in the selected colour, swept counter-clockwise from twelve o'clock by progress
 * degrees. In MAIN mode it also shows a large percentage number, with a battery icon above it and
 * a percent label below. The shared progress field is written by setProgress and by two animators:
 * a battery sweep (spinToValue) and an endless rotation (spin). onDraw reads progress on each
 * invalidate. setViewheight must run before setBatteryState or any MAIN-mode draw, because it sets
 * the size, bounds, dash pattern, batteryBitmap and iconPaint.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

@SuppressLint("HandlerLeak")
public class ProgressWheel extends View {
    private static final String TAG = ProgressWheel.class.getSimpleName();
    // Sizes (with defaults)
    private int circleRadius = 90;
    /**
     * Sweep in degrees of the short arc drawn while spinning.
     */
    private int barLength = 45;
    private int barWidth = 20;
    private int rimWidth = 20;
    private int textSize = 200;
    private int subTextSize = 50;
    private float contourSize = 0;
    // Colors (with defaults)
    private int contourColor = 0xAA000000;
    private int circleColor = Color.TRANSPARENT;
    private int textColor = 0xFF000000;
    // Paints
    private Paint barPaint = new Paint();
    private Paint circlePaint = new Paint();
    private Paint rimPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint contourPaint = new Paint();
    private Paint subTextPaint = new Paint();
    // Rectangles
    private RectF circleBounds = new RectF();
    // Animation
    private int spinSpeed = 1;
    private int delayMillis = 0;
    // Other
    int progress = 0;
    /**
     * While true, onDraw draws a barLength arc starting at progress and skips all text; progress
     * holds degrees, written by setProgress and both animators.
     */
    boolean isSpinning = false;
    /**
     * Lines of the centre text, of which only the first is drawn; it starts as a single zero so
     * onDraw has something to draw before setText.
     */
    private String[] splitText = new String[] { "0" };
    private String subText;
    private int height;
    private WheelMode currentMode = WheelMode.MAIN;
    private View parentSlider;
    /**
     * Where the next spinToValue sweep starts: the target of the last ended sweep, or zero after
     * setProgress(0).
     */
    private int startSpinValue = 0;
    private int colorWheelUnselected;
    private int colorWheelSelected;
    /**
     * Icon currently drawn above the number; it points at batteryIcon or lightingIcon depending on
     * battery state.
     */
    private Bitmap batteryBitmap;
    private Paint iconPaint;
    private Bitmap batteryIcon;
    private Bitmap lightingIcon;
    int iconAlpha = 255;
    /**
     * Drives iconPaint's alpha while charging; one instance is reused across calls.
     */
    private ValueAnimator blinkAnim = new ValueAnimator();
    private ValueAnimator spinAnim;
    private ValueAnimator spinAnimBattery = new ValueAnimator();
    private Typeface helUltraLight;
    private Context context;

    /**
     * Reads theme colours and icons before parseAttributes, then loads the UltraLight font from
     * assets; the paints stay unconfigured until setViewheight runs.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        colorWheelUnselected = AppConfig.getColor(context, R.attr.wheel_color_unselected);
        colorWheelSelected = AppConfig.getColor(context, R.attr.wheel_color_selected);
        batteryIcon = BitmapFactory.decodeResource(this.getResources(), AppConfig
                .getImageResourceId(context , R.attr.battery_icon));
        lightingIcon = BitmapFactory.decodeResource(this.getResources(), AppConfig.getImageResourceId(context , R.attr.lighting_icon));

        this.context = context;

        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel));
        helUltraLight = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica Neue UltraLight.otf");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setDrawingCacheEnabled(true);
            setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Builds the dash intervals shared by rim and bar: 398 entries alternating a 4 px dash and a
     * gap, giving 199 dashes and 200 gaps that split the circumference height·π. For height 300:
     * π·300 ≈ 942.5, the dashes take 4·199 = 796, so each gap is (942.5 − 796) / 200 ≈ 0.73 px.
     */
    private float[] calculateStrokeSize() {
        int countOnFragments = 398;

        DLog.e("ProgressWheel", height + "calculateStrokeSize");
        float perimetr = height * (float)Math.PI;
        float[] values = new float[countOnFragments];
        float onWidth = 4;
        float offWidth = ((perimetr - (onWidth * (countOnFragments / 2))) / (countOnFragments / 2 + 1));

        for (int i = 0; i < countOnFragments; i ++) {
            if (i % 2 ==  0) {
                values[i] = onWidth;
            } else {
                values[i] = offWidth;
            }
        }

        return values;
    }

    /**
     * Configures every paint from the current fields, using the height-based dash pattern. It also
     * resets subText to the percent string and batteryBitmap to the battery icon, replacing any
     * earlier setSubText or setBatteryState choice.
     */
    private void setupPaints() {
        DashPathEffect dashPathEffect = new DashPathEffect(calculateStrokeSize(), 0);

        barPaint.setColor(colorWheelSelected);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Style.STROKE);
        barPaint.setPathEffect(dashPathEffect);
        barPaint.setStrokeJoin(Paint.Join.MITER);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(colorWheelUnselected);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Style.STROKE);
        rimPaint.setPathEffect(dashPathEffect);
        rimPaint.setStrokeJoin(Paint.Join.MITER);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Style.FILL);

        textPaint.setColor(textColor);
        textPaint.setStyle(Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(helUltraLight);

        subTextPaint.setColor(textColor);
        subTextPaint.setStyle(Style.FILL);
        subTextPaint.setAntiAlias(true);
        subTextPaint.setTextSize(subTextSize);
        subTextPaint.setTypeface(helUltraLight);
        subText = getContext().getResources().getString(R.string.percent);

        contourPaint.setColor(contourColor);
        contourPaint.setAntiAlias(true);
        contourPaint.setStyle(Style.STROKE);
        contourPaint.setStrokeWidth(contourSize);

        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setAlpha(iconAlpha);

        batteryBitmap = BitmapFactory.decodeResource(this.getResources(), AppConfig.getImageResourceId(context , R.attr.battery_icon));
    }

    /**
     * Insets the arc rectangle by half the rim width on each side, so the stroke, which is centred
     * on the path, stays inside the height×height square; for height 300 and rimWidth 20 the rect
     * is (10,10)-(290,290).
     */
    private void setupBounds() {
        circleBounds = new RectF(rimWidth / 2, rimWidth / 2, height - (rimWidth / 2), height - (rimWidth / 2));
        circleRadius = height/2;
    }

    /**
     * CHARGED shows the lightning icon and IN_USE the battery icon, both fully opaque; CHARGING
     * blinks the lightning icon. iconPaint is created in setupPaints, so setViewheight must come
     * first.
     */
    public void setBatteryState(ZikOptions.BatteryState state) {
        // Stops any blink first, so its update listener cannot overwrite the alpha set below.
        if (blinkAnim.isRunning()) {
            blinkAnim.end();
            blinkAnim.cancel();
        }

        switch (state) {
            case CHARGED:
                batteryBitmap = lightingIcon;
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

    /**
     * Fades the icon alpha from 0 to 255 and back, one second per direction, forever, redrawing on
     * each frame; old listeners are removed first so repeated CHARGING calls do not stack them.
     */
    private void setBatteryStateChanging() {
        blinkAnim.setIntValues(0, 255);
        blinkAnim.removeAllUpdateListeners();
        blinkAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                iconPaint.setAlpha((int) valueAnimator.getAnimatedValue());
                invalidate();
            }
        });
        blinkAnim.setDuration(1000);
        blinkAnim.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnim.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnim.start();

        batteryBitmap = lightingIcon;
    }

    /**
     * Each attribute falls back to the field's current default, and dimensions are truncated to
     * int. The array is recycled at the end, so it must not be used afterwards.
     */
    private void parseAttributes(TypedArray a) {
        barWidth = (int) a.getDimension(R.styleable.ProgressWheel_barWidth, barWidth);
        rimWidth = (int) a.getDimension(R.styleable.ProgressWheel_rimWidth, rimWidth);
        spinSpeed = (int) a.getDimension(R.styleable.ProgressWheel_spinSpeed, spinSpeed);
        delayMillis = a.getInteger(R.styleable.ProgressWheel_delayMillis, delayMillis);
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        barLength = (int) a.getDimension(R.styleable.ProgressWheel_barLength, barLength);
        textSize = (int) a.getDimension(R.styleable.ProgressWheel_textSize, textSize);
        subTextSize = (int) a.getDimension(R.styleable.ProgressWheel_subTextSize, subTextSize);
        textColor = a.getColor(R.styleable.ProgressWheel_textColor, textColor);
        circleColor = a.getColor(R.styleable.ProgressWheel_circleColor, circleColor);
        contourColor = a.getColor(R.styleable.ProgressWheel_contourColor, contourColor);
        contourSize = a.getDimension(R.styleable.ProgressWheel_contourSize, contourSize);
        a.recycle();
    }

    /**
     * Draws in order: the full rim, then either the spinning arc or the progress arc, then the
     * centre fill, and in MAIN mode the number, icon and label. EMPTY draws only the rim, arc and
     * fill, and coordinates assume a height×height view.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the rim
        canvas.drawCircle(height / 2, height / 2, (height / 2) - (rimWidth / 2), rimPaint);

        if (isSpinning) {
            // The arc starts progress degrees past twelve o'clock (−90) and always spans
            // barLength, so the 0..360 loop rotates a fixed-length segment.
            canvas.drawArc(circleBounds, progress - 90, barLength, false, barPaint);
            canvas.drawCircle(height / 2 + rimWidth, height / 2 + rimWidth, circleRadius, circlePaint);
        }
        else {

            if (currentMode == WheelMode.MAIN) {
                // A negative sweep runs counter-clockwise from twelve o'clock, so 50% (180
                // degrees) fills the left half.
                canvas.drawArc(circleBounds, -90, -progress, false, barPaint);

                canvas.drawCircle(height / 2 + rimWidth, height / 2 + rimWidth, circleRadius, circlePaint);


                // Moves the baseline so the glyph box, (descent − ascent) tall, is centred on the
                // view's middle.
                float verticalTextOffset = (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent();
                String printText = splitText[0];

                float horizontalTextOffset = textPaint.measureText(printText) / 2;
                float symbolsWidth = 0;
                float symbolOffset = 0;
                for (int i = 0; i < printText.length(); i++) {
                    char symbol = printText.charAt(i);
                    // For three-character text such as "100", a '1' sets symbolOffset to a tenth
                    // of its width, and that offset stays for the remaining characters.
                    if (symbol == '1' && printText.length() == 3) {
                        symbolOffset = textPaint.measureText(String.valueOf(symbol)) / 10;
                    }

                    canvas.drawText(String.valueOf(symbol), getWidth() / 2 + symbolOffset - horizontalTextOffset + symbolsWidth,
                            getHeight() / 2 + verticalTextOffset, textPaint);
                    symbolsWidth += textPaint.measureText(String.valueOf(symbol));

                    // After a '1' in three-character text, the running width is divided by 1.5.
                    // For "100", the first '0' starts at start + w1/10 + 0.67·w1 instead of start
                    // + w1, which pulls the digits together.
                    if (symbol == '1' && printText.length() == 3) {
                        symbolsWidth /= 1.5;
                    }
                }

                // Splits the height left over by both rims and textSize into two equal bands. For
                // height 300, rim 20 and textSize 200, each band is 30; the icon top sits near 35
                // minus a quarter of its height, and the label baseline at 20 + 30 + 200 + 15 =
                // 265.
                float spaceAreaHeight = ((getHeight() - (rimWidth * 2) - textSize)) / 2;
                canvas.drawBitmap(batteryBitmap, getWidth() / 2 - batteryBitmap.getWidth() / 2, rimWidth + spaceAreaHeight /
                        2 - batteryBitmap.getHeight() / 4, iconPaint);

                // Set on every draw, so the label is always 10 px larger than subTextSize.
                subTextPaint.setTextSize(subTextSize + 10);
                float verticalSubTextOffset = (rimWidth + spaceAreaHeight + textSize) + spaceAreaHeight / 2;

                float horizontalSubTextOffset = subTextPaint.measureText(subText) / 2;
                canvas.drawText(subText, getWidth() / 2 - horizontalSubTextOffset, verticalSubTextOffset, subTextPaint);

            } else if (currentMode == WheelMode.EMPTY) {
                canvas.drawArc(circleBounds, -90, -progress, false, barPaint);
                canvas.drawCircle(height / 2 + rimWidth, height / 2 + rimWidth, circleRadius, circlePaint);
            }
        }
    }

    /**
     * Takes a percentage, converts it to degrees, shows it as the centre text and animates the bar
     * from startSpinValue to that angle over 1.5 s with ease-in-out. It returns early, leaving the
     * text unchanged, when progress already equals the target.
     */
    public void spinToValue(final int oldProgress) {
        final int endProgress = convertPercentToDegre(oldProgress);
        if (progress == endProgress) {
            return;
        }
        // Cancelling also fires the old listener's onAnimationEnd, so startSpinValue becomes the
        // previous target before the new sweep reads it.
        if (spinAnimBattery.isRunning()) {
            spinAnimBattery.cancel();
            spinAnimBattery.end();
        }

        setText("" + String.valueOf(oldProgress));

        spinAnimBattery.setIntValues(startSpinValue, endProgress);
        // The animator is reused, so old listeners are cleared; otherwise earlier targets would
        // also be written to progress and startSpinValue.
        spinAnimBattery.removeAllUpdateListeners();
        spinAnimBattery.removeAllListeners();
        spinAnimBattery.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (int) animation.getAnimatedValue();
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
                // Remembers the target so the next sweep starts here instead of from zero.
                startSpinValue = endProgress;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        spinAnimBattery.setDuration(1500);
        spinAnimBattery.start();
    }

    // Even values just below a full circle are nudged up by one degree
    private static int convertPercentToDegre(int oldProgress) {
        // Truncates percent×3.6. For 98%, 352.8 becomes 352, which is even and inside (350, 360),
        // so it becomes 353. 99% gives 356 and then 357, 100% stays 360, and 97% gives 349, which
        // is left alone.
        int endProgress = (int) (oldProgress * 3.6);
        if (endProgress < 360 && endProgress > 350) {
            if (endProgress % 2 == 0) {
                endProgress++;
            }
        }
        return endProgress;
    }

    /**
     * Cancels the endless rotation and zeroes progress, so the next draw takes the non-spinning
     * branch from an empty bar.
     */
    public void stopSpinning() {
        if(spinAnim != null) {
            spinAnim.cancel();
        }
        isSpinning = false;
        progress = 0;
    }

    /**
     * Starts an endless rotation: progress loops from 0 to 360 every 1.3 s, and onDraw draws the
     * barLength arc at that angle.
     */
    public void spin() {
        isSpinning = true;

        spinAnim = ObjectAnimator.ofInt(0, 360);
        spinAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (int) valueAnimator.getAnimatedValue();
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

    /**
     * Assigns the value directly as the sweep in degrees, with no conversion or animation. Zero
     * means no device: it cancels the battery sweep and resets startSpinValue so the next
     * spinToValue starts empty. Any other value only updates the accessibility text.
     */
    public void setProgress(int progress) {
        if (progress == 0) {
            setContentDescription(context.getString(R.string.no_devices_found));
            if (spinAnimBattery != null) {
                try {
                    spinAnimBattery.cancel();
                } catch (Exception e) {
                    DLog.e(TAG, TAG, e);
                }
            }
            // Reset after the cancel, because cancelling runs the old end listener, which would
            // otherwise store its target here.
            startSpinValue = 0;
        } else {
            setContentDescription(context.getString(R.string.battery).replace("{percent}", progress + ""));
        }

        this.progress = progress;

        invalidate();
    }

    /**
     * Sizes the view as a height×height square, then rebuilds bounds, radius, dash pattern and
     * paints from the new height.
     */
    public void setViewheight(int height) {
        this.height = height;
        setMeasuredDimension(height, height);
        setupBounds();
        setupPaints();
        invalidate();
    }

    public void setWheelMode(WheelMode wheelMode) {
        this.currentMode = wheelMode;
        invalidate();
    }

    /**
     * Only the first line is drawn by onDraw; non-empty text also fills the {percent} placeholder
     * of the battery accessibility string.
     */
    public void setText(String text) {
        this.splitText = text.split("\n");

        if (!TextUtils.isEmpty(text)) {
            setContentDescription(context.getString(R.string.battery).replace("{percent}", text));
        }
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    /**
     * onDraw uses this for the centre fill, but setViewheight overwrites it with height/2.
     */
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

    /**
     * Reaches barPaint only when the next setViewheight rebuilds the paints; the same holds for
     * text size, circle colour and text colour.
     */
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

    /**
     * onDraw also reads this directly for layout, so the text and icon move on the next draw,
     * while the stroke width waits for setViewheight.
     */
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

    /**
     * MAIN draws the number, icon and label; EMPTY draws only the rim, arc and centre fill.
     */
    public enum WheelMode {
        MAIN,
        EMPTY
    }
}
