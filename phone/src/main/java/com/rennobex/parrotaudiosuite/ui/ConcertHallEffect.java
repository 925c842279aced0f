/*
 * Draws a custom view of four nested circles, one per room, that share their bottom point. The
 * user picks a room by tapping inside a circle and spreads two hand icons symmetrically about the
 * top of the selected circle by dragging vertically. Geometry is computed in setPaint when the
 * size changes, and createAlphaMask rebuilds a view-sized toner bitmap with a transparent hole
 * over the selected circle. onDraw then paints the translucent circle fans, the toner, the rings,
 * the labels and the hands, in that order. A drag moves mCurrentDegreeHand freely and maps it
 * through a per-room range table to one of six reported angles; on release both values snap to
 * that step and the listener is told. In surround mode dragging is ignored and fixed fans and
 * hands are drawn, while accessibility mode replaces drag and tap with a tap that cycles rooms and
 * announces the new one.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rennobex.parrotaudiosuite.constants.SoundRooms;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

import java.util.Locale;

/**
 * This class represents concert hall view.
 */
public class ConcertHallEffect extends AConcertHall {
    /**
     * The six angles a room can report; every range table below maps the hand position onto one of
     * these.
     */
    public static final int ANGLE_30 = 30;
    public static final int ANGLE_60 = 60;
    public static final int ANGLE_90 = 90;
    public static final int ANGLE_120 = 120;
    public static final int ANGLE_150 = 150;
    public static final int ANGLE_180 = 180;
    /**
     * Log tag.
     */
    private static final String TAG = ConcertHallEffect.class.getSimpleName();
    /**
     * Size of circle in transition animation by default.
     */
    private static final int[] CIRCLE_FACTOR_DEFAULT = {16, 14,
            10, 8};
    /**
     * Size of circle in transition animation by surround.
     */
    private static final int[] CIRCLE_FACTOR_SURROUND = {9, 8, 7,
            5};
    /**
     * Angles for living and silent rooms.
     */
    private static final Degrees[] LIVING_AND_SILENT_DEGREES = {new Degrees(Integer.MIN_VALUE, 36, ANGLE_30),
            new Degrees(36, 63, ANGLE_60), new Degrees(63, 82, ANGLE_90), new Degrees(82, 107, ANGLE_120),
            new Degrees(107, 119, ANGLE_150), new Degrees(119, Integer.MAX_VALUE, ANGLE_180)};
    /**
     * Angles for jazz room.
     */
    private static final Degrees[] JAZZ_ROOM_DEGREES = {new Degrees(Integer.MIN_VALUE, 31, ANGLE_30), new Degrees(31, 52, ANGLE_60),
            new Degrees(52, 73, ANGLE_90), new Degrees(73, 93, ANGLE_120), new Degrees(93, 115, ANGLE_150),
            new Degrees(115, Integer.MAX_VALUE, ANGLE_180)};
    /**
     * Hand-to-angle ranges used while dragging in room 3; each entry covers [minDegree, maxDegree)
     * and the first match wins, e.g. a hand of 40 falls in [33,53) and reports 90. The outer
     * bounds are the int extremes, so every hand value below Integer.MAX_VALUE matches.
     */
    private static final Degrees[] CONCERT_HALL_ROOM_DEGREES = {new Degrees(Integer.MIN_VALUE, 23, ANGLE_30),
            new Degrees(23, 33, ANGLE_60), new Degrees(33, 53, ANGLE_90), new Degrees(53, 67, ANGLE_120),
            new Degrees(67, 83, ANGLE_150), new Degrees(83, Integer.MAX_VALUE, ANGLE_180)};
    /*** Degrees on touch up */
    private static final DegreesOnUp[] LIVING_AND_SILENT_DEGREES_ON_UP = {new DegreesOnUp(Integer.MIN_VALUE, 36, ANGLE_30, 20),
            new DegreesOnUp(36, 63, ANGLE_60, 47), new DegreesOnUp(63, 82, ANGLE_90, 70), new DegreesOnUp(82, 107, ANGLE_120, 93),
            new DegreesOnUp(107, 119, ANGLE_150, 117), new DegreesOnUp(119, Integer.MAX_VALUE, ANGLE_180, 135)};
    /**
     * Snap table for room 2 on release: the matched range sets both the reported angle and the
     * hand position, e.g. a hand of 60 lies in [52,73), so the angle becomes 90 and the hand jumps
     * to 63.
     */
    private static final DegreesOnUp[] JAZZ_ROOM_DEGREES_ON_UP = {new DegreesOnUp(Integer.MIN_VALUE, 31, ANGLE_30, 21),
            new DegreesOnUp(31, 52, ANGLE_60, 41), new DegreesOnUp(52, 73, ANGLE_90, 63),
            new DegreesOnUp(73, 93, ANGLE_120, 83), new DegreesOnUp(93, 115, ANGLE_150, 104), new DegreesOnUp(115, Integer.MAX_VALUE, ANGLE_180, 115)};
    /**
     * Snap table for room 3; the hand targets 15 to 90 equal the clamp bounds applied while
     * dragging in that room.
     */
    private static final DegreesOnUp[] CONCERT_HALL_DEGREES_ON_UP = {new DegreesOnUp(Integer.MIN_VALUE, 23, ANGLE_30, 15),
            new DegreesOnUp(23, 33, ANGLE_60, 30),
            new DegreesOnUp(33, 53, ANGLE_90, 46),
            new DegreesOnUp(53, 67, ANGLE_120, 60),
            new DegreesOnUp(67, 83, ANGLE_150, 75),
            new DegreesOnUp(83, Integer.MAX_VALUE, ANGLE_180, 90)};
    /**
     * The context of view.
     */
    private Context mContext;
    /**
     * The width of canvas.
     */
    private int mWidth;
    /**
     * The first start Y point of canvas.
     */
    private float startPoinY;
    /**
     * The size of circle on transition animation.
     */
    private int circleStartSize;
    /**
     * The circle factor size.
     */
    private int circleFactor;
    /**
     * The circle difference.
     */
    private int circleDifferenceDefault = (int) convertDpToPixel(12);
    /**
     * The circle difference when surround.
     */
    private int circleDifferenceSurround = (int) convertDpToPixel(15);
    /**
     * The current circle difference.
     */
    private int circleDifference;
    /**
     * The paint for drawing dynamic back.
     */
    private Paint paintDynamicBack;
    /**
     * The margin of room on left and right.
     */
    private float marginLR = 50;
    /**
     * The radius of large circle.
     */
    private float circleRadius;
    /**
     * The stroke width of circle.
     */
    private float strokeWidth;
    /**
     * The paint of circle text color.
     */
    private Paint paintDefText;
    /**
     * The paint of selected circle text.
     */
    private Paint paintSelectedText;
    /**
     * The paint of circle.
     */
    private Paint paintBorderCircle;
    /**
     * The paint of circle line on selected room.
     */
    private Paint paintSelectedLine;
    /**
     * The paint for hand icons.
     */
    private Paint paintHandIcon;
    /**
     * The main background paint.
     */
    private Paint paintToner;
    /**
     * The main text size.
     */
    private float textSize = 11;
    /**
     * The start X coord on touch.
     */
    private float startX;
    /**
     * The start Y coord on touch.
     */
    private float startY;
    /**
     * The offset of letter from the circle.
     */
    private final float circleNameOffset = convertDpToPixel(7);
    /**
     * The hand angle on touch down.
     */
    private int startAngel;
    /**
     * Offsets, 12 dp each and set in setPaint, that move the hand bitmap left of and above its
     * anchor point at the top of the selected circle.
     */
    private float leftHandMargin;
    private float topHandMargin;
    /**
     * The container for rooms.
     */
    private RectF[] mRectFRooms = new RectF[4];
    /**
     * The gesture detector.
     */
    private GestureDetectorCompat mDetector;
    /**
     * The canvas background color.
     */
    private int colorCanvasBackground;
    /**
     * The main text color.
     */
    private int colorMainText;
    /**
     * Theme colors read once in the constructor; orangeColor strokes the arc between the hands on
     * the selected ring.
     */
    private int colorCenterCircle;
    private int orangeColor;
    /**
     * True if can change the angle.
     */
    private boolean canChangeAngle = true;
    /**
     * The matrix for transformations.
     */
    private Matrix matrix;
    /**
     * The bitmap of main view.
     */
    private Bitmap workingBitmap;
    /**
     * The bitmap of toner.
     */
    private Bitmap bitmapToner;
    /**
     * Wraps workingBitmap so it can be stretched to the view bounds each time the toner is
     * repainted.
     */
    private BitmapDrawable bitmapDrawable;
    /**
     * CLEAR-mode paint that cuts the selected room's circle out of the toner; refreshLayout nulls
     * it so it is rebuilt with the new toner.
     */
    private Paint maskPaint;
    /**
     * When true, dragging is ignored, circle counts come from the surround factors, and onDraw
     * paints fixed fans and hands instead of the two that follow the hand angle.
     */
    private boolean isSurround = false;
    /**
     * Normal typeface.
     */
    private Typeface typeface;
    /**
     * Typeface bold or medium.
     */
    private Typeface typefaceBold;
    /**
     * The bottom padding for canvas.
     */
    private int paddingBottomPx;
    /**
     * Set by setAccessibilityMode; when true, onTouchEvent stops recording touch-down coordinates
     * and no longer snaps the angle on release.
     */
    private boolean accessibilityMode = false;
    /**
     * Spoken hint appended to the content description after the room name and angle.
     */
    String accessibilityActionRoom;

    /**
     * Constructor.
     * @param context the context
     * @param attrs   the attrs
     */
    public ConcertHallEffect(Context context, AttributeSet attrs) {
        // Colors, text size and typefaces are fixed here; geometry that depends on the view size
        // is left to setPaint, which runs from onSizeChanged.
        super(context, attrs);
        this.mContext = context;
        colorCanvasBackground = Color.TRANSPARENT;
        colorMainText = AppConfig.getColor(context, R.attr.text_main_color);
        colorCenterCircle = ContextCompat.getColor(context, R.color.center_circle);
        orangeColor = AppConfig.getColor(context, R.attr.theme_second_color);


        // marginLR is the space left on each side when the concert_hall_size square is centered in
        // the screen width, e.g. a 1080 px screen and an 800 px size give 140 px; setPaint
        // recomputes it.
        int viewSize = (int) getResources().getDimension(R.dimen.concert_hall_size);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        marginLR = (screenWidth - viewSize) / 2.0f;

        // Japanese labels use a smaller 14 dp text size; other languages use 17 dp.
        if ("ja".equals(Locale.getDefault().getLanguage())) {
            textSize = convertDpToPixel(14);
        } else {
            textSize = convertDpToPixel(17);
        }

        // Overwritten right away by setCircleStartSize, which picks the default or surround
        // spacing.
        circleDifference = (int) convertDpToPixel(15);
        setCircleStartSize(mSelectedRoomIndex);
        // Long-press is turned off so that a finger held still before dragging still produces
        // onScroll callbacks.
        mDetector = new GestureDetectorCompat(context, new MyGestureListener());
        mDetector.setIsLongpressEnabled(false);
        this.matrix = new Matrix();

        // The hardware layer is skipped in the layout editor, where isInEditMode returns true.
        if (!isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // The light face is for unselected room names and the medium face for the selected one;
        // both are loaded from the app assets.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica Neue UltraLight.otf");
        typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Medium.otf");
        accessibilityActionRoom = mContext.getString(R.string.vo_pch_room_control);
    }

    public boolean isCanChangeAngle() {
        return canChangeAngle;
    }

    /**
     * When false, drags still redraw but leave mCurrentDegreeHand and the reported angle
     * unchanged.
     */
    public void setCanChangeAngle(boolean canChangeAngle) {
        this.canChangeAngle = canChangeAngle;
    }

    /**
     * Change current room on touch.
     */
    public void changeCurrentRoom() {
        // The boxes are nested, so a tap inside an inner circle's box also lies in every outer
        // box. The loop runs to the end and the last, innermost match ends up selected; e.g. with
        // room 0 selected, a tap in box 2 first selects 1, then 2.
        for (int i = 0; i < mRectFRooms.length; i++) {
            // contains tests the bounding rectangle, so a tap in a corner outside the drawn circle
            // still counts; startX and startY are the coordinates recorded on ACTION_DOWN.
            if (mRectFRooms[i].contains(startX, startY)) {
                if (i != mSelectedRoomIndex) {
                    mSelectedRoomIndex = i;
                    setCircleStartSize(i);
                    // Re-derives the hand position from mCurrentDegree for the new room, so the
                    // reported angle stays the same across the switch.
                    convertAngleOnSwitchRoom(i);
                    invalidate();
                }
            }
        }
        // Runs even when nothing changed, for example when the tap missed every box; the toner
        // hole is redrawn and the listener receives the room size again.
        createAlphaMask();
        mListener.onRoomSizeChanged(this, getRoomSize());
    }

    /**
     * A fresh detector is built each time so that the new listener takes effect; the accessibility
     * listener handles only single taps.
     */
    public void setAccessibilityMode(boolean accessibilityMode) {
        this.accessibilityMode = accessibilityMode;
        if (accessibilityMode) {
            mDetector = new GestureDetectorCompat(mContext, new AccessibilityGestureListener());
            mDetector.setIsLongpressEnabled(false);
        } else {
            mDetector = new GestureDetectorCompat(mContext, new MyGestureListener());
            mDetector.setIsLongpressEnabled(false);
        }
    }

    /**
     * Switch to the next room, wrapping around after the last one.
     */
    public void changeNextRoom() {
        // Rooms cycle 0, 1, 2, 3 and back to 0.
        if (mSelectedRoomIndex == 3) {
            mSelectedRoomIndex = 0;
        } else {
            mSelectedRoomIndex++;
        }
        // Same steps as a tap on a new room: circle count, hand conversion, redraw, toner hole,
        // then listener notification.
        setCircleStartSize(mSelectedRoomIndex);
        convertAngleOnSwitchRoom(mSelectedRoomIndex);
        invalidate();
        createAlphaMask();
        mListener.onRoomSizeChanged(this, getRoomSize());
    }

    private void setAccessibilityText() {
        // The content description reads as room name, current angle with a degree sign, then the
        // action hint. The announcement speaks only the name, and only on API 16 or newer, where
        // announceForAccessibility exists.
        String textToPronounce = mNamesRooms[mSelectedRoomIndex];
        setContentDescription(textToPronounce + " " + mCurrentDegree + "\u00B0. " + accessibilityActionRoom);

        if (Build.VERSION.SDK_INT >= 16) {
            announceForAccessibility(textToPronounce);
        }
    }

    /**
     * Set room size by saved room value.
     *
     * @param room the saved room
     */
    public void setRoomSize(String room) {
        // SoundRooms maps the saved value to an index from 0 to 3. Unlike a tap, this path does
        // not notify the listener. It requires setPaint to have filled mRectFRooms, because
        // createAlphaMask reads it.
        mSelectedRoomIndex = SoundRooms.switchInt(room);
        setCircleStartSize(mSelectedRoomIndex);
        convertAngleOnSwitchRoom(mSelectedRoomIndex);
        createAlphaMask();
        invalidate();
        // Same description text as setAccessibilityText, but without an announcement.
        setContentDescription(mNamesRooms[mSelectedRoomIndex] + " " + mCurrentDegree + "\u00B0. " + accessibilityActionRoom);

    }

    /**
     * Set current angle
     *
     * @param angle the angle in degrees
     */
    public void setCurrentAngle(int angle) {
        // Only the reported angle changes; the hands are drawn from mCurrentDegreeHand, which
        // convertAngleOnSwitchRoom derives from this value on the next room change.
        mCurrentDegree = angle;
        invalidate();
    }

    public int getCurrentAngle() {
        return mCurrentDegree;
    }

    /**
     * Set circle start sizes.
     *
     * @param selectedRoom the index of selected room
     */
    private void setCircleStartSize(int selectedRoom) {
        // By room index the circle counts are 16, 14, 10, 8 by default and 9, 8, 7, 5 in surround,
        // with spacing of 12 dp or 15 dp respectively.
        int[] circleFactors;
        if (isSurround) {
            circleFactors = CIRCLE_FACTOR_SURROUND;
            circleDifference = circleDifferenceSurround;
        } else {
            circleFactors = CIRCLE_FACTOR_DEFAULT;
            circleDifference = circleDifferenceDefault;
        }
        switch (selectedRoom) {
            case 0:
                circleFactor = circleFactors[0];
                break;
            case 1:
                circleFactor = circleFactors[1];
                break;
            case 2:
                circleFactor = circleFactors[2];
                break;

            case 3:
                circleFactor = circleFactors[3];
                break;
            // Any index outside 0 to 3 keeps the previous circleFactor.
            default:
                break;
        }
        // Radius of the largest circle in each fan, e.g. room 2 by default is 10 × 12 dp = 120 dp;
        // onDraw recomputes it from the same product before every fan.
        circleStartSize = circleFactor * circleDifference;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds geometry, paints and bitmaps for the new size before the listener hears of it.
        refreshLayout();
        mListener.onSizeChanged();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Recycles and clears both bitmaps and the mask paint so that createAlphaMask allocates them
     * again at the current view size. setPaint must run first, because createAlphaMask reads the
     * room boxes and center built there.
     */
    public void refreshLayout() {
        if (workingBitmap != null) {
            workingBitmap.recycle();
            workingBitmap = null;
        }
        if (bitmapToner != null) {
            bitmapToner.recycle();
            bitmapToner = null;
        }
        if (maskPaint != null) {
            maskPaint.setXfermode(null);
            maskPaint = null;
        }
        setPaint();
        createAlphaMask();
        invalidate();
    }

    /**
     * Only redraws; startPoinY picks up the new padding the next time setPaint runs, via
     * refreshLayout or a size change.
     */
    public void setPaddingBottom(int paddingPX) {
        paddingBottomPx = paddingPX;
        invalidate();
    }

    /**
     * Draw the theme's plain background color in canvas to create mask bitmap
     *
     * @param canvas the canvas to fill
     */
    private void drawColorInAlphaMask(Canvas canvas) {
        // Themes 1 and 5 use a flat black or white background; for other themes nothing is drawn
        // here.
        if (AppConfig.getThemeColor() == 1) {
            canvas.drawColor(Color.BLACK);
        } else if (AppConfig.getThemeColor() == 5) {
            canvas.drawColor(Color.WHITE);
        }
    }

    /**
     * Needs a laid-out view: it reads mRectFRooms from setPaint, and createBitmap throws when the
     * width or height is zero.
     */
    public void createAlphaMask() {
        RectF r = mRectFRooms[mSelectedRoomIndex];
        int width = (int) r.width();
        // Half the box width is the selected circle's radius, e.g. circleRadius 400 px with
        // strokeWidth 90 px gives 400 − 2 × 90 = 220 px for room 2.
        int radius = width / 2;
        // Allocation happens once per size: refreshLayout nulls bitmapToner, so the background
        // source, its drawable, a view-sized ARGB_4444 toner and paintToner are rebuilt together.
        if (bitmapToner == null) {
            paintToner = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintToner.setColor(colorCanvasBackground);
            if (workingBitmap == null) {
                // Themes 1 and 5 get a solid bitmap; other themes decode the theme's gradient
                // image.
                if (AppConfig.getThemeColor() == 1 || AppConfig.getThemeColor() == 5) {
                    workingBitmap = Bitmap.createBitmap(getWidth(),
                            getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas c = new Canvas(workingBitmap);
                    drawColorInAlphaMask(c);
                } else {
                    workingBitmap = BitmapFactory.decodeResource(getResources(), AppConfig.getImageResourceId(getContext(), R.attr.main_background_gradient));
                }
            }
            bitmapDrawable = new BitmapDrawable(getResources(), workingBitmap);
            bitmapToner = Bitmap.createBitmap(getWidth(),
                    getHeight(), Bitmap.Config.ARGB_4444);
        }
        // Each call first paints the whole background, stretched to the view, over the toner,
        // which fills the previous hole again before the new one is cut.
        Canvas canvasToner = new Canvas(bitmapToner);
        bitmapDrawable.setAlpha(255);
        bitmapDrawable.setBounds(0, 0, getWidth(), getHeight());
        bitmapDrawable.draw(canvasToner);
        if (maskPaint == null) {
            maskPaint = new Paint();
            // The alpha of 150 makes onDraw lay the toner semi-transparently over the circle fans
            // drawn before it.
            paintToner.setAlpha(150);
            maskPaint.setColor(colorCanvasBackground);
            maskPaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.CLEAR));

        }
        // CLEAR erases to full transparency a disc at the selected circle's center, startPoinY +
        // strokeWidth × index, so the fans show without the toner inside the selected circle.
        canvasToner.drawCircle(mWidth / 2, startPoinY + strokeWidth * mSelectedRoomIndex, radius, maskPaint);
    }

    /**
     * Set canvas paints.
     */
    private void setPaint() {
        // Derives all geometry from the current view size and builds the paints; refreshLayout
        // calls it before createAlphaMask.
        int viewSize = (int) getResources().getDimension(R.dimen.concert_hall_size);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        marginLR = (screenWidth - viewSize) / 2.0f;

        mWidth = getWidth();
        // startPoinY is the center of the outer circle: the view's vertical middle raised by the
        // bottom padding, e.g. a height of 800 and padding of 40 give 360.
        startPoinY = getHeight() - (getHeight() / 2) - paddingBottomPx;
        // When the view spans the screen, the outer radius is half of concert_hall_size, e.g. 1080
        // px wide with 140 px margins gives 400 px.
        circleRadius = (mWidth - marginLR * 2) / 2;
        // strokeWidth is the radius step between neighbouring circles: a quarter of the outer
        // radius less 5 dp, e.g. 400 / 4 − 10 = 90 px at 2x density.
        strokeWidth = circleRadius / 4 - convertDpToPixel(5);
        float left = mWidth / 2 - circleRadius;
        float top = startPoinY - circleRadius;
        float right = mWidth / 2 + circleRadius;
        float bottom = startPoinY + circleRadius;
        // Each inner box loses strokeWidth on both sides and 2 × strokeWidth at the top while
        // keeping the same bottom. Circle i therefore has radius circleRadius − i × strokeWidth
        // and center startPoinY + i × strokeWidth, and all four touch at the bottom; with the
        // numbers above the radii are 400, 310, 220 and 130 px.
        for (int i = 0; i < 4; i++) {
            mRectFRooms[i] = new RectF(left, top, right, bottom);
            left += strokeWidth;
            top += strokeWidth * 2;
            right -= strokeWidth;
        }

        // Circle
        paintBorderCircle = new Paint();
        paintBorderCircle.setColor(colorMainText);
        paintBorderCircle.setStyle(Paint.Style.STROKE);
        paintBorderCircle.setAntiAlias(true);
        paintBorderCircle.setStrokeWidth(3);
        // onDraw overrides this alpha for each ring: 40 for rings outside the selected one and 80
        // for the rest.
        paintBorderCircle.setAlpha(80);

        Paint paintSelectedCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSelectedCircle.setColor(colorMainText);
        paintSelectedCircle.setStyle(Paint.Style.FILL);
        paintSelectedCircle.setAlpha(180);
        paintSelectedCircle.setAntiAlias(true);

        Paint centerCirclePaint = new Paint();
        centerCirclePaint.setColor(colorCenterCircle);
        centerCirclePaint.setStyle(Paint.Style.FILL);
        centerCirclePaint.setAntiAlias(true);

        // Circle selected
        paintSelectedLine = new Paint();
        paintSelectedLine.setColor(orangeColor);
        paintSelectedLine.setStyle(Paint.Style.STROKE);
        paintSelectedLine.setAntiAlias(true);
        // Thicker orange stroke for the arc spanning the two hands on the selected ring.
        paintSelectedLine.setStrokeWidth(7);

        // Lines on hand
        Paint paintHand = new Paint();
        paintHand.setColor(orangeColor);
        paintHand.setStyle(Paint.Style.STROKE);
        paintHand.setStrokeWidth(2);
        paintHand.setAntiAlias(true);

        paintHandIcon = new Paint(Paint.FILTER_BITMAP_FLAG);
        leftHandMargin = convertDpToPixel(12);
        topHandMargin = convertDpToPixel(12);

        // Text
        paintDefText = new Paint();
        paintDefText.setTypeface(typeface);
        paintDefText.setColor(colorMainText);
        paintDefText.setStyle(Paint.Style.STROKE);
        paintDefText.setAntiAlias(true);
        paintDefText.setLinearText(true);
        paintDefText.setAlpha(255);
        paintDefText.setTextAlign(Paint.Align.CENTER);
        paintDefText.setTextSize(textSize);

        // Text selected
        paintSelectedText = new Paint();
        paintSelectedText.setTypeface(typefaceBold);
        paintSelectedText.setColor(colorMainText);
        paintSelectedText.setStyle(Paint.Style.STROKE);
        paintSelectedText.setAntiAlias(true);
        paintSelectedText.setAlpha(255);
        paintSelectedText.setLinearText(true);
        paintSelectedText.setTextAlign(Paint.Align.CENTER);
        // The selected room name is drawn in the medium face and 2 px larger.
        paintSelectedText.setTextSize(textSize + 2);

        // Dynamic back circles
        paintDynamicBack = new Paint();
        paintDynamicBack.setColor(colorMainText);
        paintDynamicBack.setStyle(Paint.Style.FILL_AND_STROKE);
        paintDynamicBack.setAntiAlias(true);
        paintDynamicBack.setStrokeWidth(2);
        paintDynamicBack.setStrokeJoin(Paint.Join.ROUND);
        // An alpha of 7 keeps each fan circle faint; where a fan's nested circles overlap, the
        // tint builds up toward the fan's center.
        paintDynamicBack.setAlpha(7);
    }

    /**
     * Snaps both values from the first matching [min, max) range, e.g. in room 0 or 1 a hand of 50
     * falls in [36,63), so the angle becomes 60 and the hand 47.
     */
    private void setAngleOnUpForRoom(DegreesOnUp[] degreesOnUps) {
        for (DegreesOnUp degreesOnUp : degreesOnUps) {
            if ((mCurrentDegreeHand >= degreesOnUp.minDegree) && (mCurrentDegreeHand < degreesOnUp.maxDegree)) {
                mCurrentDegree = degreesOnUp.targetDegree;
                mCurrentDegreeHand = degreesOnUp.targetDegreeHand;
                break;
            }
        }
    }

    /**
     * Sets only the reported angle while dragging, so the hand keeps moving smoothly between
     * steps; e.g. in room 2 a hand of 80 lies in [73,93) and reports 120.
     */
    private void calculateAngleForRoom(Degrees[] degrees) {
        for (Degrees degree : degrees) {
            if ((mCurrentDegreeHand >= degree.minDegree) && (mCurrentDegreeHand < degree.maxDegree)) {
                mCurrentDegree = degree.targetDegree;
                break;
            }
        }
    }

    /**
     * Unlike the other rooms, the angle is looked up and sent to onAngleChanging before the hand
     * is clamped to 20..135; because the outer ranges are open-ended, the reported angle is the
     * same either way.
     */
    private void calculateAngleLivingAndSilentRoom() {
        calculateAngleForRoom(LIVING_AND_SILENT_DEGREES);
        mListener.onAngleChanging(this, mCurrentDegree);
        if (mCurrentDegreeHand <= 20) {
            mCurrentDegreeHand = 20;
        }
        if (mCurrentDegreeHand >= 135) {
            mCurrentDegreeHand = 135;
        }
    }

    /**
     * Room 2 clamps the hand to 21..115 before mapping, so the largest step, 180, is reached
     * exactly at the clamp of 115.
     */
    private void calculateAngleJazzRoom() {
        if (mCurrentDegreeHand <= 21) {
            mCurrentDegreeHand = 21;
        }
        if (mCurrentDegreeHand >= 115) {
            mCurrentDegreeHand = 115;
        }
        calculateAngleForRoom(JAZZ_ROOM_DEGREES);
        mListener.onAngleChanging(this, mCurrentDegree);

    }

    /**
     * Room 3 clamps the hand to 15..90 before mapping, e.g. a drag to 100 stops at 90 and reports
     * 180.
     */
    private void calculateAngleConcertHallRoom() {
        if (mCurrentDegreeHand <= 15) {
            mCurrentDegreeHand = 15;
        }
        if (mCurrentDegreeHand > 90) {
            mCurrentDegreeHand = 90;
        }
        calculateAngleForRoom(CONCERT_HALL_ROOM_DEGREES);
        mListener.onAngleChanging(this, mCurrentDegree);
    }

    /**
     * Rooms 0 and 1 share one table, while rooms 2 and 3 each have their own; onScroll calls this
     * after every drag step.
     */
    private void calculateAngle() {
        switch (mSelectedRoomIndex) {
            case 0:
            case 1:
                calculateAngleLivingAndSilentRoom();
                break;
            case 2:
                calculateAngleJazzRoom();
                break;

            case 3:
                calculateAngleConcertHallRoom();
                break;
            default:
                break;
        }
    }

    /**
     * On release the snapped angle goes to onAngleChanged, as opposed to onAngleChanging during
     * the drag.
     */
    private void setAngleOnUpLivingAndSilentRoom() {
        setAngleOnUpForRoom(LIVING_AND_SILENT_DEGREES_ON_UP);
        mListener.onAngleChanged(this, mCurrentDegree);
    }

    private void setAngleOnUpJazzRoom() {
        setAngleOnUpForRoom(JAZZ_ROOM_DEGREES_ON_UP);
        mListener.onAngleChanged(this, mCurrentDegree);

    }

    private void setAngleOnUpConcertHall() {
        setAngleOnUpForRoom(CONCERT_HALL_DEGREES_ON_UP);
        mListener.onAngleChanged(this, mCurrentDegree);

    }

    /**
     * Called from onTouchEvent on ACTION_UP; any index outside 0..3 only redraws.
     */
    public void setCurrentAngleOnUp() {
        switch (mSelectedRoomIndex) {
            case 0:
            case 1:
                setAngleOnUpLivingAndSilentRoom();
                break;
            case 2:
                setAngleOnUpJazzRoom();
                break;

            case 3:
                setAngleOnUpConcertHall();
                break;

            default:
                break;
        }
        invalidate();
    }

    public boolean isSurround() {
        return isSurround;
    }

    /**
     * setCircleStartSize switches circleFactor and circleDifference to the new mode's values after
     * invalidate, which only schedules the redraw, so the next onDraw uses them. Like
     * createAlphaMask, this needs a laid-out view.
     */
    public void setIsSurround(boolean isSurround) {
        this.isSurround = isSurround;
        invalidate();
        createAlphaMask();
        setCircleStartSize(getSelectedRoom());
    }

    /**
     * Used when switching to room 2: each step's hand value, from 21 to 125, falls in the room 2
     * drag range that maps back to the same angle, e.g. 90 gives 63, which lies in [52,73). An
     * angle outside the six steps leaves the hand unchanged.
     */
    private void convertAngleLivingAndSilentRoom() {
        if (mCurrentDegree == 30) {
            mCurrentDegreeHand = 21;
        } else if (mCurrentDegree == 60) {
            mCurrentDegreeHand = 41;
        } else if (mCurrentDegree == 90) {
            mCurrentDegreeHand = 63;
        } else if (mCurrentDegree == 120) {
            mCurrentDegreeHand = 83;
        } else if (mCurrentDegree == 150) {
            mCurrentDegreeHand = 104;
        } else if (mCurrentDegree == 180) {
            mCurrentDegreeHand = 125;
        }
    }

    /**
     * Used for room 3: the hand values from 15 to 90 lie in room 3's ranges for the same angles,
     * e.g. 120 gives 60, which lies in [53,67).
     */
    private void convertAngleJazzRoom() {
        if (mCurrentDegree == 30) {
            mCurrentDegreeHand = 15;
        } else if (mCurrentDegree == 60) {
            mCurrentDegreeHand = 30;
        } else if (mCurrentDegree == 90) {
            mCurrentDegreeHand = 45;
        } else if (mCurrentDegree == 120) {
            mCurrentDegreeHand = 60;
        } else if (mCurrentDegree == 150) {
            mCurrentDegreeHand = 75;
        } else if (mCurrentDegree == 180) {
            mCurrentDegreeHand = 90;
        }
    }

    /**
     * Used for rooms 0 and 1: the hand values map back to the same step through the shared table,
     * e.g. 150 gives 117, which lies in [107,119). The value 140 exceeds the drag clamp of 135,
     * which applies only once a drag moves the hand.
     */
    private void convertAngleConcertHallRoom() {
        if (mCurrentDegree == 30) {
            mCurrentDegreeHand = 23;
        } else if (mCurrentDegree == 60) {
            mCurrentDegreeHand = 47;
        } else if (mCurrentDegree == 90) {
            mCurrentDegreeHand = 70;
        } else if (mCurrentDegree == 120) {
            mCurrentDegreeHand = 93;
        } else if (mCurrentDegree == 150) {
            mCurrentDegreeHand = 117;
        } else if (mCurrentDegree == 180) {
            mCurrentDegreeHand = 140;
        }
    }


    /**
     * Room 2 uses convertAngleLivingAndSilentRoom, room 3 uses convertAngleJazzRoom, and rooms 0
     * and 1 use convertAngleConcertHallRoom; in each case the hand values land in the ranges
     * calculateAngle uses for that room.
     */
    private void convertAngleOnSwitchRoom(int convertToRoom) {
        if ((convertToRoom == 2)) {
            convertAngleLivingAndSilentRoom();
        } else if (convertToRoom == 3) {
            convertAngleJazzRoom();
        } else if (convertToRoom == 1 || convertToRoom == 0) {
            convertAngleConcertHallRoom();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The rotation pivot is the selected circle's center, and handTopActive is that circle's
        // top, where fans and hands are anchored before rotation; scaleLineStopY is the outer
        // circle's top, used for the labels.
        final float scaleLineStartX = mWidth / 2.0f;
        final float scaleLineStartY = startPoinY + strokeWidth * mSelectedRoomIndex;
        final float scaleLineStopX = mWidth / 2.0f;
        final float scaleLineStopY = startPoinY - circleRadius;
        final float handTopActive = mRectFRooms[mSelectedRoomIndex].centerY() - (mRectFRooms[mSelectedRoomIndex].height() / 2);
        int counter = 0;
        // Without surround, two fans of circleFactor concentric circles are drawn at the selected
        // circle's top, rotated by −hand and +hand about its center; positive Canvas rotation
        // turns clockwise, so the +hand fan lies to the right.
        if (!isSurround) {
            canvas.save();
            canvas.rotate(-mCurrentDegreeHand, scaleLineStartX, scaleLineStartY);
            // circleStartSize is reused as a shrinking radius and reset before each fan, e.g. 8
            // circles at 12 dp steps run from 96 dp down to 12 dp.
            circleStartSize = circleDifference * circleFactor;
            while (counter < circleFactor) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize,
                        paintDynamicBack);
                circleStartSize -= circleDifference;
                counter++;
            }
            canvas.restore();

            canvas.save();
            canvas.rotate(mCurrentDegreeHand, scaleLineStartX, scaleLineStartY);
            circleStartSize = circleDifference * circleFactor;
            counter = 0;
            while (counter < circleFactor) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize,
                        paintDynamicBack);
                circleStartSize -= circleDifference;
                counter++;
            }
            canvas.restore();
        } else {
            // Surround draws five fixed fans at +30, −30, 0, +150 and −150 degrees; the unrotated
            // fan needs no save and restore.
            canvas.save();
            canvas.rotate(30, scaleLineStartX, scaleLineStartY);
            circleStartSize = circleDifference * circleFactor;
            counter = 0;
            while (counter < circleFactor) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize,
                        paintDynamicBack);
                circleStartSize -= circleDifference;
                counter++;
            }
            canvas.restore();

            canvas.save();
            canvas.rotate(-30, scaleLineStartX, scaleLineStartY);
            circleStartSize = circleDifference * circleFactor;
            counter = 0;
            while (counter < circleFactor) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize,
                        paintDynamicBack);
                circleStartSize -= circleDifference;
                counter++;
            }
            canvas.restore();

            circleStartSize = circleDifference * circleFactor;
            counter = 0;
            while (counter < circleFactor) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize,
                        paintDynamicBack);
                circleStartSize -= circleDifference;
                counter++;
            }

            canvas.save();
            canvas.rotate(150, scaleLineStartX, scaleLineStartY);
            circleStartSize = circleDifference * circleFactor;
            counter = 0;
            while (counter < circleFactor) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize,
                        paintDynamicBack);
                circleStartSize -= circleDifference;
                counter++;
            }
            canvas.restore();

            canvas.save();
            canvas.rotate(-150, scaleLineStartX, scaleLineStartY);
            circleStartSize = circleDifference * circleFactor;
            counter = 0;
            while (counter < circleFactor) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize,
                        paintDynamicBack);
                circleStartSize -= circleDifference;
                counter++;
            }

            canvas.restore();
        }

        //Back toner
        canvas.drawBitmap(bitmapToner, 0, 0, paintToner);

        // The rings are drawn after the toner, so the toner does not dim them. Rings with a lower
        // index than the selected one, which are the larger outer ones, get alpha 40 and the rest
        // get 80.
        for (int i = 0; i < 4; i++) {
            if (i < mSelectedRoomIndex) {
                paintBorderCircle.setAlpha(40);
            } else {
                paintBorderCircle.setAlpha(80);
            }
            canvas.drawArc(mRectFRooms[i], 0, 360, false, paintBorderCircle);
        }
        // Android arc angles start at 3 o'clock and grow clockwise, so a start of −(hand + 90)
        // with a sweep of 2 × hand spans hand degrees on each side of the top; e.g. a hand of 47
        // runs from −137 to −43, between the two hand icons.
        if ((mSelectedRoomIndex != -1) && !isSurround) {
            paintSelectedLine.setColor(orangeColor);
            canvas.drawArc(mRectFRooms[mSelectedRoomIndex],
                    -(mCurrentDegreeHand + 90), mCurrentDegreeHand * 2, false,
                    paintSelectedLine);
        }
        // Label baselines start just inside the outer ring's top and move down 2 × strokeWidth per
        // ring, matching how each box's top moves in setPaint.
        float textY = scaleLineStopY + (strokeWidth / 2) + textSize + circleNameOffset;
        for (int i = 0; i < 4; i++) {
            // Names of rooms 2 and 3 are split on spaces, or on newlines if there is no space;
            // only the first two pieces are drawn.
            if ((i == 3) || (i == 2)) {
                try {
                    String[] words = mNamesRooms[i].split(" ");
                    if (words.length == 1) {
                        words = mNamesRooms[i].split("\n");
                    }
                    float textY1 = 0;
                    float textY2 = 0;
                    // Room 2 centers its two lines on textY. Room 3 moves them down by a third of
                    // its box height less half a stroke, while a one-word room 3 name stays at
                    // textY.
                    if (i == 2) {
                        textY1 = textY - (textSize / 2);
                        textY2 = textY + (textSize / 2);
                    } else {
                        textY1 = textY - (strokeWidth / 2) + (mRectFRooms[i].height() / 3) - textSize / 2;
                        textY2 = textY - (strokeWidth / 2) + (mRectFRooms[i].height() / 3) + textSize / 2;
                    }

                    if (i == mSelectedRoomIndex) {
                        if (words.length > 1) {
                            canvas.drawText(words[0], scaleLineStopX, textY1, paintSelectedText);
                            canvas.drawText(words[1], scaleLineStopX, textY2, paintSelectedText);
                        } else {
                            canvas.drawText(words[0], scaleLineStopX, textY, paintSelectedText);
                        }
                    } else {
                        if (words.length > 1) {
                            canvas.drawText(words[0], scaleLineStopX, textY1, paintDefText);
                            canvas.drawText(words[1], scaleLineStopX, textY2, paintDefText);
                        } else {
                            canvas.drawText(words[0], scaleLineStopX, textY, paintDefText);
                        }
                    }

                } catch (Exception e) {
                    // Any exception while splitting or drawing falls back to the whole name on one
                    // line at textY and is logged.
                    if (i == mSelectedRoomIndex) {
                        canvas.drawText(mNamesRooms[i], scaleLineStopX, textY, paintSelectedText);
                    } else {
                        canvas.drawText(mNamesRooms[i], scaleLineStopX, textY, paintDefText);
                    }
                    DLog.e(TAG, TAG, e);
                }
            } else {
                if (i == mSelectedRoomIndex) {
                    canvas.drawText(mNamesRooms[i], scaleLineStopX, textY, paintSelectedText);
                } else {
                    canvas.drawText(mNamesRooms[i], scaleLineStopX, textY, paintDefText);
                }
            }
            textY += strokeWidth * 2;
        }
        // Without surround, two hand bitmaps sit at the selected circle's top, turned by +hand and
        // −hand about its center.
        if (!isSurround) {
            // Hand
            canvas.save();
            canvas.rotate(mCurrentDegreeHand, scaleLineStartX, scaleLineStartY);
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            int matrixRotateAngleRigth = 0;
            // Past 90 degrees the icon is turned back by hand − 90 about its own center, so its
            // net tilt stops at 90; e.g. a hand of 117 gives a rotation of 333, and 117 + 333 =
            // 450, which is 90.
            if (mCurrentDegreeHand > 90) {
                matrixRotateAngleRigth = (360 - (mCurrentDegreeHand - 90));
            }
            matrix.setRotate(matrixRotateAngleRigth, handActive.getWidth() / 2,
                    handActive.getHeight() / 2);
            // Places the bitmap's top-left corner leftHandMargin left of and topHandMargin above
            // the anchor; translating after setRotate keeps the spin about the icon's own center.
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);
            canvas.restore();

            canvas.save();
            canvas.rotate(-mCurrentDegreeHand, scaleLineStartX, scaleLineStartY);
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            // Mirror of the right hand: for a hand of 117 the icon turns 27, and −117 + 27 = −90.
            int matrixRotateAngleLeft = 0;
            if (mCurrentDegreeHand > 90) {
                matrixRotateAngleLeft = mCurrentDegreeHand - 90;
            }
            matrix.setRotate(matrixRotateAngleLeft, handActive.getWidth() / 2, handActive.getHeight() / 2);
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);
            canvas.restore();
        } else {
            // Surround draws five fixed hands at 0, +30, −30, +150 and −150. The two at ±150 are
            // also turned about their own center, giving net tilts of 150 + 340 = 490, which is
            // 130, and −150 + 20 = −130.
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);

            canvas.save();
            canvas.rotate(30, scaleLineStartX, scaleLineStartY);
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);
            canvas.restore();

            canvas.save();
            canvas.rotate(-30, scaleLineStartX, scaleLineStartY);
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);
            canvas.restore();

            canvas.save();
            canvas.rotate(150, scaleLineStartX, scaleLineStartY);
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            matrix.preRotate(340, handActive.getWidth() / 2, handActive.getHeight() / 2);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);
            canvas.restore();

            canvas.save();
            canvas.rotate(-150, scaleLineStartX, scaleLineStartY);
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            matrix.preRotate(20, handActive.getWidth() / 2, handActive.getHeight() / 2);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);
            canvas.restore();
        }

        super.onDraw(canvas);
    }

    /**
     * The detector sees each event first, so on a tap onSingleTapUp runs changeCurrentRoom with
     * the coordinates recorded at the earlier ACTION_DOWN, and only afterwards does ACTION_UP snap
     * the angle. Returning true keeps the view receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.mDetector.onTouchEvent(event);
        if (!accessibilityMode) {
            // startAngel holds the hand position at touch down, so every scroll step is measured
            // from the same base.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startY = event.getY();
                startX = event.getX();
                startAngel = mCurrentDegreeHand;
            }
            // Outside accessibility mode every release snaps, including a tap that changed rooms.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setCurrentAngleOnUp();
            }
        }
        return true;

    }

    /**
     * Drag and tap handling used outside accessibility mode.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            if (!isSurround) {
                // Uses the total vertical distance since ACTION_DOWN rather than the per-step
                // distanceY, so dragging down spreads the hands and dragging up closes them.
                float diffY = e2.getY() - startY;
                if (canChangeAngle) {
                    // About 3.7 px of vertical movement per hand degree, truncated; e.g. 80 px
                    // down from a start of 47 gives 47 + 21 = 68, which in room 0 or 1 reports 90.
                    mCurrentDegreeHand = ((int) ((int) diffY / 3.7f + startAngel));
                    calculateAngle();
                }
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap selects the innermost room box that contains the touch-down point.
            changeCurrentRoom();
            return super.onSingleTapUp(e);
        }
    }

    /**
     * Handles only single taps, which cycle to the next room and announce it; scrolling does
     * nothing in this mode.
     */
    private class AccessibilityGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            changeNextRoom();
            setAccessibilityText();
            return super.onSingleTapUp(e);
        }

    }

    /**
     * A half-open hand range [minDegree, maxDegree) and the angle it reports while dragging.
     */
    private static class Degrees {
        int minDegree;
        int maxDegree;
        int targetDegree;

        public Degrees(int minDegree, int maxDegree, int targetDegree) {
            this.minDegree = minDegree;
            this.maxDegree = maxDegree;
            this.targetDegree = targetDegree;
        }
    }

    /**
     * A half-open hand range with the angle and the hand position it snaps to on release.
     */
    private static class DegreesOnUp {
        int minDegree;
        int maxDegree;
        int targetDegree;
        int targetDegreeHand;

        public DegreesOnUp(int minDegree, int maxDegree, int targetDegree, int targetDegreeHand) {
            this.minDegree = minDegree;
            this.maxDegree = maxDegree;
            this.targetDegree = targetDegree;
            this.targetDegreeHand = targetDegreeHand;
        }
    }
}
