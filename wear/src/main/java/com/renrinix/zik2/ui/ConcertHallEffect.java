/*
 * Draws a control made of four nested circular rooms and a pair of mirrored hands that set a
 * spread angle, and handles touch input for it. setPaint lays out the room rectangles and paints
 * from the view size. createAlphaMask builds an overlay bitmap with a hole over the selected room,
 * and onDraw layers faint ripple rings, that overlay, the room rings, the selected arc, the room
 * names and the hand icons, in that order. A vertical drag turns the hands and snaps
 * mCurrentDegree to a 30–180 step through per-room tables; lifting the finger moves the hands to a
 * detent, and a tap selects the room under the touch-down point, with changes reported through
 * mListener. Layout has to happen before any method that reads mRectFRooms.
 */
package com.renrinix.zik2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renrinix.zik2.R;
import com.renrinix.zik2.constants.SoundRooms;
import com.renrinix.zik2.utils.AppConfig;
import com.renrinix.zik2.utils.DLog;

import java.util.Locale;

public class ConcertHallEffect extends AConcertHall {
    public static final int ANGLE_30 = 30;
    public static final int ANGLE_60 = 60;
    public static final int ANGLE_90 = 90;
    public static final int ANGLE_120 = 120;
    public static final int ANGLE_150 = 150;
    public static final int ANGLE_180 = 180;
    /**
     * Number of ripple rings drawn per hand position, indexed by room; each ring is
     * circleDifference smaller in radius than the last, so room 0 outside surround mode gets 16
     * rings.
     */
    private static final int[] CIRCLE_FACTOR_DEFAULT = {16, 14, 10, 8};
    private static final int[] CIRCLE_FACTOR_SURROUND = {9, 8, 7, 5};
    /**
     * Drag snap table: the first row whose half-open range [minDegree, maxDegree) holds
     * mCurrentDegreeHand gives mCurrentDegree. The open-ended first and last rows mean every int
     * finds a row; a hand angle of 70 lands in [63, 82) and yields ANGLE_90.
     */
    private static final Degrees[] LIVING_AND_SILENT_DEGREES = {
            new Degrees(Integer.MIN_VALUE, 36, ANGLE_30),
            new Degrees(36, 63, ANGLE_60),
            new Degrees(63, 82, ANGLE_90),
            new Degrees(82, 107, ANGLE_120),
            new Degrees(107, 119, ANGLE_150),
            new Degrees(119, Integer.MAX_VALUE, ANGLE_180)};
    /**
     * Used for room 2; a hand angle of 60 falls in [52, 73) and gives ANGLE_90.
     */
    private static final Degrees[] JAZZ_ROOM_DEGREES = {
            new Degrees(Integer.MIN_VALUE, 31, ANGLE_30),
            new Degrees(31, 52, ANGLE_60),
            new Degrees(52, 73, ANGLE_90),
            new Degrees(73, 93, ANGLE_120),
            new Degrees(93, 115, ANGLE_150),
            new Degrees(115, Integer.MAX_VALUE, ANGLE_180)};
    /**
     * Used for room 3, with narrower bands because its hand is clamped to 15–90 while dragging.
     */
    private static final Degrees[] CONCERT_HALL_ROOM_DEGREES = {
            new Degrees(Integer.MIN_VALUE, 23, ANGLE_30),
            new Degrees(23, 33, ANGLE_60),
            new Degrees(33, 53, ANGLE_90),
            new Degrees(53, 67, ANGLE_120),
            new Degrees(67, 83, ANGLE_150),
            new Degrees(83, Integer.MAX_VALUE, ANGLE_180)};
    /**
     * Release tables: besides the snapped angle, each row gives the hand position to jump to, so
     * the drawn hands settle on a fixed detent. A hand at 100 in room 0 or 1 falls in [82, 107)
     * and settles at 93 with ANGLE_120.
     */
    private static final DegreesOnUp[] LIVING_AND_SILENT_DEGREES_ON_UP = {
            new DegreesOnUp(Integer.MIN_VALUE, 36, ANGLE_30, 20),
            new DegreesOnUp(36, 63, ANGLE_60, 47),
            new DegreesOnUp(63, 82, ANGLE_90, 70),
            new DegreesOnUp(82, 107, ANGLE_120, 93),
            new DegreesOnUp(107, 119, ANGLE_150, 117),
            new DegreesOnUp(119, Integer.MAX_VALUE, ANGLE_180, 135)};
    /**
     * Room 2 release detents; the last row settles at 115, the same value the room 2 drag clamp
     * caps the hand at.
     */
    private static final DegreesOnUp[] JAZZ_ROOM_DEGREES_ON_UP = {
            new DegreesOnUp(Integer.MIN_VALUE, 31, ANGLE_30, 21),
            new DegreesOnUp(31, 52, ANGLE_60, 41),
            new DegreesOnUp(52, 73, ANGLE_90, 63),
            new DegreesOnUp(73, 93, ANGLE_120, 83),
            new DegreesOnUp(93, 115, ANGLE_150, 104),
            new DegreesOnUp(115, Integer.MAX_VALUE, ANGLE_180, 115)};
    /**
     * Room 3 release detents; a hand at 40 falls in [33, 53) and settles at 46 with ANGLE_90.
     */
    private static final DegreesOnUp[] CONCERT_HALL_DEGREES_ON_UP = {
            new DegreesOnUp(Integer.MIN_VALUE, 23, ANGLE_30, 15),
            new DegreesOnUp(23, 33, ANGLE_60, 30),
            new DegreesOnUp(33, 53, ANGLE_90, 46),
            new DegreesOnUp(53, 67, ANGLE_120, 60),
            new DegreesOnUp(67, 83, ANGLE_150, 75),
            new DegreesOnUp(83, Integer.MAX_VALUE, ANGLE_180, 90)};
    /**
     * Replaced in the constructor and again in setPaint, where the round-watch flag picks 22 or 17
     * dp.
     */
    private float marginLR = 16.5f;
    private float textSize = 11f;
    /**
     * Extra 5 dp added to every room name's baseline.
     */
    private final float circleNameOffset = convertDpToPixel(5f);
    private BitmapDrawable bitmapDrawable;
    private Paint paintBorderCircle;
    private Paint paintSelectedLine;
    private Paint paintDefText;
    private Paint paintHandIcon;
    private Paint paintSelectedText;
    /**
     * Ripple paint; with alpha 7 a single ring barely shows, and only the overlap of many filled
     * rings builds visible shading.
     */
    private Paint paintDynamicBack;
    /**
     * Draws bitmapToner over the ripples; it gets alpha 150 when the mask paint is first built.
     */
    private Paint paintToner;
    /**
     * Uses PorterDuff CLEAR, so the circle it draws erases bitmapToner pixels to full transparency
     * instead of painting colour.
     */
    private Paint maskPaint;
    /**
     * View-sized copy of the background with a transparent hole over the selected room; it is
     * allocated again only after refreshLayout recycles it.
     */
    private Bitmap bitmapToner;
    /**
     * Touch-down position, used by the drag math and by the room hit test on a tap.
     */
    private float startX, startY;
    /**
     * Centre line of the largest room; room i is centred at startPoinY + strokeWidth * i.
     */
    private float startPoinY;
    private float circleRadius;
    /**
     * Inset between neighbouring rooms: each smaller room's rectangle is strokeWidth narrower on
     * each side and 2 * strokeWidth shorter from the top.
     */
    private float strokeWidth;
    private Bitmap workingBitmap;
    private Typeface typeface;
    private Typeface typefaceBold;
    private int mWidth;
    /**
     * Hand angle at touch-down; a drag adds to this rather than to the live value, so the angle
     * follows the total finger travel.
     */
    private int startAngel;
    private boolean mIsRoundWatch;
    /**
     * Room bounds from largest (index 0) to smallest (index 3), filled by setPaint; the entries
     * stay null until the view has been sized, so methods reading them must not run before
     * onSizeChanged.
     */
    private RectF[] mRectFRooms = new RectF[4];
    /**
     * Half the hand icon's width, used to centre the icon on its anchor point; both margins are
     * taken from the width.
     */
    private float leftHandMargin;
    private float topHandMargin;
    private GestureDetectorCompat mDetector;
    private Matrix matrix;
    /**
     * When false, a drag still redraws but leaves the hand angle unchanged.
     */
    private boolean canChangeAngle = true;
    /**
     * Surround mode draws five fixed hand positions, uses CIRCLE_FACTOR_SURROUND and ignores
     * drags.
     */
    private boolean isSurround = false;
    /**
     * Colour value 0, which is fully transparent.
     */
    private int colorCanvasBackground = 0;
    private int colorMainText;
    private int colorCenterCircle;
    private int orangeColor;
    private boolean isRussionOrJapaneseLanguage;
    /**
     * Radius step in pixels between successive ripple rings.
     */
    private int circleDifference;
    private int circleFactor;
    /**
     * Reused in onDraw as a running radius and reset there before each ring loop.
     */
    private int circleStartSize;

    public ConcertHallEffect(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorMainText = AppConfig.getColor(context, R.attr.text_main_color);
        colorCenterCircle = ContextCompat.getColor(context, R.color.center_circle);
        orangeColor = AppConfig.getColor(context, R.attr.theme_second_color);
        DLog.e("com.rennobex.parrotaudiosuite.ui_ConcertHallEffect.java",
                Locale.getDefault().getLanguage() + " = = = = = ");
        marginLR = convertDpToPixel(marginLR);
        // Japanese and Russian interface languages get a smaller base text size here, plus a
        // larger selected-name size and a lower room-0 label when drawing.
        isRussionOrJapaneseLanguage = "ja".equals(Locale.getDefault().getLanguage()) || "ru".equals(Locale.getDefault().getLanguage());
        if (isRussionOrJapaneseLanguage) {
            textSize = convertDpToPixel(10.2f);
        } else {
            textSize = convertDpToPixel(12f);
        }

        // At 7.8 dp per ring, the outermost ring in room 0 outside surround mode has radius 16 *
        // 7.8 = 124.8 dp.
        circleDifference = (int) convertDpToPixel(7.8f);
        // Sets circleFactor for whatever room index is current when the view is built; a later
        // setRoomSize, tap or surround change recomputes it.
        setCircleStartSize(mSelectedRoomIndex);

        mDetector = new GestureDetectorCompat(context, new MyGestureListener());
        // With long-press off, GestureDetector keeps delivering onScroll to a finger that rests
        // before it moves, instead of switching into long-press handling.
        mDetector.setIsLongpressEnabled(false);
        matrix = new Matrix();
        if (Build.MODEL.contains("SmartWatch")) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Both fonts are loaded once here; Typeface.createFromAsset throws if an asset path is
        // absent.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica Neue UltraLight.otf");
        this.typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Medium.otf");
    }


    public boolean isCanChangeAngle() {
        return canChangeAngle;
    }

    public void setCanChangeAngle(boolean canChangeAngle) {
        this.canChangeAngle = canChangeAngle;
    }

    /**
     * The rooms are nested and share their bottom edge, so a tap point can sit inside several
     * rectangles. The loop walks from largest to smallest and selects again on every hit, so the
     * smallest room holding the point wins: with room 0 selected, a tap inside room 2 but outside
     * room 3 selects room 1 and then room 2. The test uses bounding rectangles, so a corner
     * outside a drawn ring still counts.
     */
    public void changeCurrentRoom() {
        for (int i = 0; i < mRectFRooms.length; i++) {
            if (mRectFRooms[i].contains(startX, startY) && i != mSelectedRoomIndex) {
                mSelectedRoomIndex = i;
                setCircleStartSize(i);
                convertAngleOnSwitchRoom(mSelectedRoomIndex);
                invalidate();
            }
        }

        // Runs and notifies the listener even when no room changed, for example after a tap
        // outside every rectangle.
        createAlphaMask();
        mListener.onRoomSizeChanged(this, getRoomSize());
    }

    /**
     * Needs mRectFRooms filled, because createAlphaMask reads the selected rectangle; the hand is
     * moved to the position that matches the kept mCurrentDegree in the new room.
     */
    public void setRoomSize(String room) {
        mSelectedRoomIndex = SoundRooms.switchInt(room);
        setCircleStartSize(mSelectedRoomIndex);
        convertAngleOnSwitchRoom(mSelectedRoomIndex);
        createAlphaMask();
        invalidate();
    }

    /**
     * Sets only the snapped angle; mCurrentDegreeHand, which positions the hands, is left as it
     * is.
     */
    public void setCurrentAngle(final int angle) {
        mCurrentDegree = angle;
        invalidate();
    }

    /**
     * Picks the ring count for the room from the table for the current mode; an index outside 0–3
     * keeps the previous circleFactor. Room 2 in surround mode gets factor 7, so circleStartSize
     * becomes 7 * circleDifference.
     */
    private void setCircleStartSize(int selectedRoom) {
        int[] circleFactors;
        if (isSurround) {
            circleFactors = CIRCLE_FACTOR_SURROUND;
        } else {
            circleFactors = CIRCLE_FACTOR_DEFAULT;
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
            default:
                break;
        }
        circleStartSize = circleFactor * circleDifference;
    }

    /**
     * Rebuilds the layout first, so mRectFRooms and the bitmaps match the new size before the
     * listener hears of the change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        refreshLayout();
        mListener.onSizeChanged();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Recycling and nulling the bitmaps and the mask paint forces createAlphaMask to rebuild them
     * at the current view size instead of reusing ones sized for the old bounds.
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
        // setPaint must run before createAlphaMask, which reads the room rectangles and centre
        // line that setPaint computes.
        setPaint();
        createAlphaMask();

        invalidate();
    }

    /**
     * Themes 1 and 5 get a solid black or white fill; any other theme value leaves the canvas
     * untouched here.
     */
    private void drawColorInAlphaMask(Canvas canvas) {
        if (AppConfig.getTheme() == 1) {
            canvas.drawColor(Color.BLACK);
        } else if (AppConfig.getTheme() == 5) {
            canvas.drawColor(Color.WHITE);
        }
    }

    /**
     * Builds the overlay once per layout, then on every call repaints the background into it and
     * clears a circle centred on the selected room. onDraw draws the result over the ripples, so
     * they are covered outside that room. getWidth() and getHeight() must be positive, since
     * Bitmap.createBitmap rejects a zero size.
     */
    public void createAlphaMask() {
        RectF roomRect = mRectFRooms[mSelectedRoomIndex];
        int width = (int) roomRect.width();
        // A room 200 px wide gives a hole of radius 101, one pixel past the ring.
        int radius = width / 2 + 1;

        if (bitmapToner == null) {
            paintToner = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintToner.setColor(colorCanvasBackground);
            if (workingBitmap == null) {
                // Themes 1 and 5 fill a blank view-sized bitmap with a flat colour; other themes
                // decode a gradient image taken from a theme attribute.
                if (AppConfig.getTheme() == 1 || AppConfig.getTheme() == 5) {
                    workingBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas workingCanvas = new Canvas(workingBitmap);
                    drawColorInAlphaMask(workingCanvas);
                } else {
                    workingBitmap = BitmapFactory.decodeResource(getResources(),
                            AppConfig.getImageResourceId(getContext(), R.attr.main_background_gradient));
                }
            }
            bitmapDrawable = new BitmapDrawable(getResources(), workingBitmap);
            bitmapToner = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }


        // Drawing the full background first fills in the previous hole, so after a room switch
        // only the new hole remains.
        Canvas canvasToner = new Canvas(bitmapToner);

        bitmapDrawable.setAlpha(255);
        bitmapDrawable.setBounds(0, 0, getWidth(), getHeight());
        bitmapDrawable.draw(canvasToner);

        if (maskPaint == null) {
            maskPaint = new Paint();
            // The overlay is drawn at alpha 150, so the background over the ripples is partly
            // see-through.
            paintToner.setAlpha(150);
            maskPaint.setColor(colorCanvasBackground);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        // Clear a transparent hole over the selected room
        canvasToner.drawCircle(mWidth / 2, startPoinY + strokeWidth * mSelectedRoomIndex, radius, maskPaint);
    }

    public void setIsRoundWatch(boolean isRoundWatch) {
        mIsRoundWatch = isRoundWatch;
    }

    /**
     * Derives all geometry from the current size: the centre line sits just below mid-height, and
     * the largest radius is limited either by the width less both margins or by the height less
     * one margin. Each smaller room is then inset from the one before it.
     */
    private void setPaint() {

        mWidth = getWidth();
        int mHeight = getHeight();
        marginLR = convertDpToPixel(mIsRoundWatch ? 22f : 17f);
        // h - h / 2 uses integer division, so an odd height rounds the half up: 321 gives 161.
        float halfHeight = getHeight() - getHeight() / 2;
        startPoinY = halfHeight + convertDpToPixel(mIsRoundWatch ? 8f : 2.5f);
        // A 300 x 320 px view with marginLR of 20 px gets circleRadius (300 - 40) / 2 = 130; if 3
        // dp is 3 px, strokeWidth is 130 / 4 - 3 = 29.5.
        if (mWidth < mHeight) {
            circleRadius = (mWidth - marginLR * 2) / 2f;
        } else {
            circleRadius = (mHeight - marginLR) / 2f;
        }
        strokeWidth = circleRadius / 4f - convertDpToPixel(3f);
        float left = mWidth / 2 - circleRadius;
        float top = startPoinY - circleRadius;
        float right = mWidth / 2 + circleRadius;
        float bottom = startPoinY + circleRadius;

        // Each step narrows the box by strokeWidth per side and lowers its top by twice that while
        // the bottom stays fixed, so every rectangle stays square and all rings touch at the
        // bottom.
        for (int i = 0; i < 4; i++) {
            mRectFRooms[i] = new RectF(left, top, right, bottom);
            left += strokeWidth;
            top += strokeWidth * 2;
            right -= strokeWidth;
        }

        paintBorderCircle = new Paint();
        paintBorderCircle.setColor(colorMainText);
        paintBorderCircle.setStyle(Paint.Style.STROKE);
        paintBorderCircle.setAntiAlias(true);
        paintBorderCircle.setStrokeWidth(1.23f);
        paintBorderCircle.setAlpha(80);

        final Paint paintSelectedCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSelectedCircle.setColor(colorMainText);
        paintSelectedCircle.setStyle(Paint.Style.FILL);
        paintSelectedCircle.setAlpha(180);
        paintSelectedCircle.setAntiAlias(true);

        final Paint centerCirclePaint = new Paint();
        centerCirclePaint.setColor(colorCenterCircle);
        centerCirclePaint.setStyle(Paint.Style.FILL);
        centerCirclePaint.setAntiAlias(true);

        paintSelectedLine = new Paint();
        paintSelectedLine.setColor(orangeColor);
        paintSelectedLine.setStyle(Paint.Style.STROKE);

        paintSelectedLine.setAntiAlias(true);
        paintSelectedLine.setStrokeWidth(3);

        Paint paintHand = new Paint();
        paintHand.setColor(orangeColor);
        paintHand.setStyle(Paint.Style.STROKE);

        paintHand.setStrokeWidth(2f);
        paintHand.setAntiAlias(true);

        paintHandIcon = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Half the hand icon's size, so translating by it centres the icon on the ring-top anchor.
        leftHandMargin = handActive.getWidth() / 2;
        topHandMargin = handActive.getWidth() / 2;

        paintDefText = new Paint();
        paintDefText.setTypeface(this.typeface);
        paintDefText.setColor(colorMainText);
        paintDefText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintDefText.setAntiAlias(true);
        paintDefText.setLinearText(true);
        paintDefText.setAlpha(255);
        paintDefText.setTextAlign(Paint.Align.CENTER);
        // Unselected names are drawn 3 px larger than textSize; selected names are 2 px larger, or
        // 3.9 px for Japanese and Russian.
        paintDefText.setTextSize(textSize + 3f);

        paintSelectedText = new Paint();
        paintSelectedText.setTypeface(this.typefaceBold);
        paintSelectedText.setColor(colorMainText);
        paintSelectedText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintSelectedText.setAntiAlias(true);
        paintSelectedText.setAlpha(255);
        paintSelectedText.setLinearText(true);
        paintSelectedText.setTextAlign(Paint.Align.CENTER);
        if (isRussionOrJapaneseLanguage) {
            paintSelectedText.setTextSize(textSize + 3.9f);
        } else {
            paintSelectedText.setTextSize(textSize + 2f);
        }

        paintDynamicBack = new Paint();
        paintDynamicBack.setColor(colorMainText);

        paintDynamicBack.setStyle(Paint.Style.FILL_AND_STROKE);
        paintDynamicBack.setAntiAlias(true);
        paintDynamicBack.setStrokeWidth(2);
        paintDynamicBack.setStrokeJoin(Paint.Join.ROUND);
        paintDynamicBack.setAlpha(7);
    }

    /**
     * Rooms 0 and 1 share one table; an index outside 0–3 leaves both angles untouched and sends
     * no listener call.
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
     * Stops at the first match; for the tables in this class one always exists, so mCurrentDegree
     * is always replaced.
     */
    private void calculateAngleForRoom(final Degrees[] degrees) {
        for (Degrees degree : degrees) {
            if (mCurrentDegreeHand >= degree.minDegree && mCurrentDegreeHand < degree.maxDegree) {
                mCurrentDegree = degree.targetDegree;
                break;
            }
        }
    }

    /**
     * Snaps from the unclamped angle and only then clamps the hand to 20–135; the clamped ends
     * fall in the same first and last rows, so the order does not change the snapped result.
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
     * Clamps the hand to 21–115 before snapping; 115 sits in [115, MAX_VALUE) and gives ANGLE_180.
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
     * The upper clamp uses > rather than >=, but the hand still ends at 90 or below, and 90 lands
     * in [83, MAX_VALUE), giving ANGLE_180.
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
     * Unlike the drag tables, a match here also moves the hand, so after release the drawn hands
     * jump to the row's detent.
     */
    private void setAngleOnUpForRoom(final DegreesOnUp[] degrees) {
        for (DegreesOnUp degree : degrees) {
            if (mCurrentDegreeHand >= degree.minDegree && mCurrentDegreeHand < degree.maxDegree) {
                mCurrentDegree = degree.targetDegree;
                mCurrentDegreeHand = degree.targetDegreeHand;
                break;
            }
        }
    }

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
     * Called on ACTION_UP; it invalidates even when the index matches no room.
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
     * Needs laid-out rooms, because createAlphaMask reads mRectFRooms; the ring count is then
     * recomputed from the surround or default table for the current room.
     */
    public void setIsSurround(boolean isSurround) {
        this.isSurround = isSurround;
        invalidate();
        createAlphaMask();
        setCircleStartSize(getSelectedRoom());
    }

    /**
     * Maps a snapped angle back to a hand position after a room change; an mCurrentDegree that is
     * none of the six angles leaves the hand untouched.
     */
    private void convertAngleLivingAndSilentRoom() {
        if (mCurrentDegree == ANGLE_30) {
            mCurrentDegreeHand = 21;
        } else if (mCurrentDegree == ANGLE_60) {
            mCurrentDegreeHand = 41;
        } else if (mCurrentDegree == ANGLE_90) {
            mCurrentDegreeHand = 63;
        } else if (mCurrentDegree == ANGLE_120) {
            mCurrentDegreeHand = 83;
        } else if (mCurrentDegree == ANGLE_150) {
            mCurrentDegreeHand = 104;
        } else if (mCurrentDegree == ANGLE_180) {
            mCurrentDegreeHand = 125;
        }
    }

    private void convertAngleJazzRoom() {
        if (mCurrentDegree == ANGLE_30) {
            mCurrentDegreeHand = 15;
        } else if (mCurrentDegree == ANGLE_60) {
            mCurrentDegreeHand = 30;
        } else if (mCurrentDegree == ANGLE_90) {
            mCurrentDegreeHand = 45;
        } else if (mCurrentDegree == ANGLE_120) {
            mCurrentDegreeHand = 60;
        } else if (mCurrentDegree == ANGLE_150) {
            mCurrentDegreeHand = 75;
        } else if (mCurrentDegree == ANGLE_180) {
            mCurrentDegreeHand = 90;
        }
    }

    private void convertAngleConcertHallRoom() {
        if (mCurrentDegree == ANGLE_30) {
            mCurrentDegreeHand = 23;
        } else if (mCurrentDegree == ANGLE_60) {
            mCurrentDegreeHand = 47;
        } else if (mCurrentDegree == ANGLE_90) {
            mCurrentDegreeHand = 70;
        } else if (mCurrentDegree == ANGLE_120) {
            mCurrentDegreeHand = 93;
        } else if (mCurrentDegree == ANGLE_150) {
            mCurrentDegreeHand = 117;
        } else if (mCurrentDegree == ANGLE_180) {
            mCurrentDegreeHand = 140;
        }
    }

    /**
     * Room 2 gets hand positions 21/41/63/83/104/125, room 3 gets 15/30/45/60/75/90, and rooms 0
     * and 1 get 23/47/70/93/117/140, each mostly equal or close to that room's release detents.
     * ANGLE_90 moving into room 3 puts the hand at 45.
     */
    private void convertAngleOnSwitchRoom(int convertToRoom) {
        if (convertToRoom == 2) {
            convertAngleLivingAndSilentRoom();
        } else if (convertToRoom == 3) {
            convertAngleJazzRoom();
        } else if (convertToRoom == 1 || convertToRoom == 0) {
            convertAngleConcertHallRoom();
        }
    }

    /**
     * Each layer is drawn over the earlier ones (ripples, overlay, rings, selected arc, names,
     * hand icons), so reordering changes what covers what. Every rotation pivots on the selected
     * room's centre, so a point at that room's top moves along its ring.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        float scaleLineStartX = mWidth / 2f;
        // Centre of the selected room, used as the pivot for every rotation below.
        float scaleLineStartY = startPoinY + strokeWidth * mSelectedRoomIndex;

        float scaleLineStopX = mWidth / 2f;
        // Top of the largest ring; room names are placed downward from here.
        float scaleLineStopY = startPoinY - circleRadius;

        // Top of the selected ring, where each hand and its ripples sit before rotation.
        float handTopActive = mRectFRooms[mSelectedRoomIndex].centerY() - mRectFRooms[mSelectedRoomIndex].height() / 2f;
        int counter;

        // Outside surround mode, one ripple set is drawn at each hand, rotated by -hand and +hand
        // as mirror images about the vertical.
        if (!isSurround) {
            canvas.save();
            canvas.rotate(-mCurrentDegreeHand, scaleLineStartX, scaleLineStartY);

            // Rings run from radius circleFactor * circleDifference down to circleDifference; at
            // alpha 7 each, the centre is covered circleFactor times and shades darkest.
            circleStartSize = circleDifference * circleFactor;
            for (counter = 0; counter < circleFactor; counter++) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize, paintDynamicBack);
                circleStartSize -= circleDifference;
            }
            canvas.restore();
            canvas.save();
            canvas.rotate(mCurrentDegreeHand, scaleLineStartX, scaleLineStartY);

            circleStartSize = circleDifference * circleFactor;
            for (counter = 0; counter < circleFactor; counter++) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize, paintDynamicBack);
                circleStartSize -= circleDifference;
            }
            canvas.restore();
        } else {
            // Surround mode draws five fixed ripple sets, at +30, -30, straight up, +150 and -150
            // degrees, regardless of the hand angle.
            canvas.save();
            canvas.rotate(30, scaleLineStartX, scaleLineStartY);

            circleStartSize = circleDifference * circleFactor;
            for (counter = 0; counter < circleFactor; counter++) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize, paintDynamicBack);
                circleStartSize -= circleDifference;
            }
            canvas.restore();

            canvas.save();
            canvas.rotate(-30, scaleLineStartX, scaleLineStartY);

            circleStartSize = circleDifference * circleFactor;
            for (counter = 0; counter < circleFactor; counter++) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize, paintDynamicBack);
                circleStartSize -= circleDifference;
            }
            canvas.restore();

            // This unrotated set sits straight above the room centre.
            circleStartSize = circleDifference * circleFactor;
            for (counter = 0; counter < circleFactor; counter++) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize, paintDynamicBack);
                circleStartSize -= circleDifference;
            }

            canvas.save();
            canvas.rotate(150, scaleLineStartX, scaleLineStartY);

            circleStartSize = circleDifference * circleFactor;
            for (counter = 0; counter < circleFactor; counter++) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize, paintDynamicBack);
                circleStartSize -= circleDifference;
            }
            canvas.restore();

            canvas.save();
            canvas.rotate(-150, scaleLineStartX, scaleLineStartY);

            circleStartSize = circleDifference * circleFactor;
            for (counter = 0; counter < circleFactor; counter++) {
                canvas.drawCircle(scaleLineStopX, handTopActive, circleStartSize, paintDynamicBack);
                circleStartSize -= circleDifference;
            }
            canvas.restore();
        }
        // Drawn after the ripples, so they show only through the overlay's transparent hole.
        canvas.drawBitmap(bitmapToner, 0, 0, paintToner);
        for (int i = 0; i < 4; i++) {
            // Rings larger than the selected room, which have lower indices, are drawn fainter at
            // alpha 40 instead of 80.
            if (i < mSelectedRoomIndex) {
                paintBorderCircle.setAlpha(40);
            } else {
                paintBorderCircle.setAlpha(80);
            }
            canvas.drawArc(mRectFRooms[i], 0, 360, false, paintBorderCircle);
        }

        if (mSelectedRoomIndex != -1 && !isSurround) {
            paintSelectedLine.setColor(orangeColor);
            // In drawArc, 0 points right and -90 straight up, so starting at -(hand + 90) and
            // sweeping 2 * hand covers the selected ring from one hand to the other over the top;
            // for hand 60 the arc runs from -150 to -30.
            canvas.drawArc(mRectFRooms[mSelectedRoomIndex], -(mCurrentDegreeHand + 90), mCurrentDegreeHand * 2, false, paintSelectedLine);
        }

        // First baseline: half a strokeWidth below the largest ring's top, plus one text height
        // and the offset. Each pass of the loop adds 2 * strokeWidth, which is how much lower each
        // smaller ring's top sits.
        float textY = scaleLineStopY + strokeWidth / 2f + textSize + circleNameOffset;

        for (int i = 0; i < 4; i++) {
            float dy = 0;
            if (i == 3 || i == 2) {
                // The two largest rooms may show their name on two lines
                try {
                    float textYTop;
                    float textYBottom;

                    // Splits on spaces first and falls back to newlines only when there is no
                    // space; only words[0] and words[1] are drawn.
                    String[] words = mNamesRooms[i].split(" ");

                    if (words.length == 1) {
                        words = mNamesRooms[i].split("\n");
                    }
                    // Room 2 centres its two lines on textY; room 3 shifts them by a third of its
                    // rectangle's height less half a strokeWidth.
                    if (i == 2) {
                        textYTop = textY - textSize / 2;
                        textYBottom = textY + textSize / 2;
                    } else {
                        textYTop = textY - strokeWidth / 2f + mRectFRooms[i].height() / 3 - textSize / 2;
                        textYBottom = textY - strokeWidth / 2f + mRectFRooms[i].height() / 3 + textSize / 2;
                    }

                    if (i == mSelectedRoomIndex) {
                        if (words.length > 1) {
                            canvas.drawText(words[0], scaleLineStopX, textYTop + dy, paintSelectedText);
                            canvas.drawText(words[1], scaleLineStopX, textYBottom + dy, paintSelectedText);
                        } else {
                            canvas.drawText(words[0], scaleLineStopX, textY + dy, paintSelectedText);
                        }
                    } else {
                        if (words.length > 1) {
                            canvas.drawText(words[0], scaleLineStopX, textYTop + dy, paintDefText);
                            canvas.drawText(words[1], scaleLineStopX, textYBottom + dy, paintDefText);
                        } else {
                            canvas.drawText(words[0], scaleLineStopX, textY + dy, paintDefText);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the two-line path is logged, and the whole name is drawn on
                    // one line instead.
                    DLog.e("ConcertHallEffect", e.getMessage(), e);
                    if (i == mSelectedRoomIndex) {
                        canvas.drawText(mNamesRooms[i], scaleLineStopX, textY + dy, paintSelectedText);
                    } else {
                        canvas.drawText(mNamesRooms[i], scaleLineStopX, textY + dy, paintDefText);
                    }
                }
            } else {
                // Room 0 in Japanese or Russian is lowered further when selected (4.2 dp) than
                // when not (3.6 dp).
                if (i == 0 && isRussionOrJapaneseLanguage) {
                    if (i == mSelectedRoomIndex) {
                        dy = convertDpToPixel(4.2f);
                    } else {
                        dy = convertDpToPixel(3.6f);
                    }
                }
                if (i == mSelectedRoomIndex) {
                    canvas.drawText(mNamesRooms[i], scaleLineStopX, textY + dy, paintSelectedText);
                } else {
                    canvas.drawText(mNamesRooms[i], scaleLineStopX, textY + dy, paintDefText);
                }
            }
            textY += strokeWidth * 2f;
        }

        // Outside surround mode, each hand icon is placed at the top of the selected ring, and the
        // canvas is rotated by +hand or -hand about the room centre.
        if (!isSurround) {
            canvas.save();
            canvas.rotate(mCurrentDegreeHand, scaleLineStartX, scaleLineStartY);
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            int matrixRotateAngle = 0;

            // Past 90 degrees the icon is turned back by the excess: for hand 120 this side gets
            // 360 - 30 = 330 and the mirrored side below gets 30.
            if (mCurrentDegreeHand > ANGLE_90) {
                matrixRotateAngle = 360 - (mCurrentDegreeHand - ANGLE_90);
            }

            // setRotate spins the icon about its own centre before postTranslate moves it, so it
            // turns in place and is then centred on the ring top.
            matrix.setRotate(matrixRotateAngle, handActive.getWidth() / 2, handActive.getHeight() / 2);
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);
            canvas.restore();

            canvas.save();
            canvas.rotate(-mCurrentDegreeHand, scaleLineStartX, scaleLineStartY);
            paintHandIcon.setAntiAlias(true);
            matrix.reset();
            matrixRotateAngle = 0;

            if (mCurrentDegreeHand > ANGLE_90) {
                matrixRotateAngle = mCurrentDegreeHand - ANGLE_90;
            }

            matrix.setRotate(matrixRotateAngle, handActive.getWidth() / 2, handActive.getHeight() / 2);
            matrix.postTranslate(scaleLineStopX - leftHandMargin, handTopActive - topHandMargin);
            canvas.drawBitmap(handActive, matrix, paintHandIcon);
            canvas.restore();
        } else {
            // Surround mode draws five icons at the ripple positions; the two at plus and minus
            // 150 get an extra in-place turn of 340 and 20 degrees.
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
     * The detector sees every event first. The position and angle stored on ACTION_DOWN are the
     * base onScroll measures from, and ACTION_UP snaps the hands to a detent even after a plain
     * tap. Returning true keeps the view receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.mDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            startX = event.getX();
            startAngel = mCurrentDegreeHand;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            setCurrentAngleOnUp();
        }

        return true;
    }

    /**
     * Turns detector callbacks into angle changes while dragging and into room selection on a tap.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isSurround) {
                // Vertical drag distance from the touch-down point turns the hands
                float diffY = e2.getY() - startY;
                if (canChangeAngle) {
                    // Each 3.7 px of vertical travel is one degree, counted from startAngel and
                    // truncated to int before dividing: dragging 37 px down from 40 gives 40 + 10
                    // = 50, which calculateAngle then clamps and snaps.
                    mCurrentDegreeHand = (int) (startAngel + (int) diffY / 3.7f);
                    calculateAngle();
                }
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            changeCurrentRoom();
            return super.onSingleTapUp(e);
        }
    }

    /**
     * Half-open drag band [minDegree, maxDegree) that maps to targetDegree.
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
     * Release band: the same range test, plus the hand position targetDegreeHand to settle at.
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
