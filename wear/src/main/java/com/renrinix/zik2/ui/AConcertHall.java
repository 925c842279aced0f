/*
 * A View whose protected fields hold the state of a room-effect selector: a current degree
 * starting at 180, a selected room index starting at 3, a lock flag and a 32×32 hand bitmap taken
 * from the theme. The constructor loads four room names in a fixed order, and the selected index
 * points into that array. getRoomName and getRoomSize both read that one index. One listener can
 * be registered for the angle, room-size, long-press and lock callbacks declared here. Helpers
 * convert between dp and pixels using the display's densityDpi.
 */
package com.renrinix.zik2.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.renrinix.zik2.R;
import com.renrinix.zik2.constants.SoundRooms;
import com.renrinix.zik2.utils.AppConfig;

public class AConcertHall extends View {

    protected String[] mNamesRooms;
    protected int mCurrentDegree = 180;
    protected int mCurrentDegreeHand;
    protected boolean isTouchDown = false;
    /**
     * Valid range is 0 to 3, matching mNamesRooms; the default 3 selects the silent_room entry.
     */
    protected int mSelectedRoomIndex = 3;
    protected boolean isLock = false;

    protected Bitmap handActive;

    protected OnConcertHallEffectListener mListener;

    public interface OnConcertHallEffectListener {
        void onAngleChanged(View view, int angle);

        void onRoomSizeChanged(View mConcertHall, String roomSize);

        void onAngleChanging(View mView, int angle);

        void onSizeChanged();

        void onLongPresed(boolean isButtonDown);

        void onLock();
    }

    private static final boolean DEBUG = false;
    private static final String TAG = AConcertHall.class.getSimpleName();

    public AConcertHall(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The drawable id is resolved from a theme attribute, so the active theme decides which
        // image is decoded before it is scaled to 32×32.
        Bitmap helpBitmap = BitmapFactory.decodeResource(this.getResources(), AppConfig.getImageResourceId(context, R.attr.concert_hall_dynamic), opt);
        handActive = Bitmap.createScaledBitmap(helpBitmap, 32, 32, true);
        helpBitmap.recycle();
        //Get resources name rooms
        mNamesRooms = new String[4];
        // This order fixes the index mapping used everywhere: 0 concert hall, 1 jazz club, 2
        // living room, 3 silent room.
        mNamesRooms[0] = (String) this.getResources().getText(R.string.concert_hall);
        mNamesRooms[1] = (String) this.getResources().getText(R.string.jazz_club);
        mNamesRooms[2] = (String) this.getResources().getText(R.string.living_room);
        mNamesRooms[3] = (String) this.getResources().getText(R.string.silent_room);
    }

    /**
     * Empty on purpose: this view has no children to place.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    public void setLock(boolean isLock) {
        this.isLock = isLock;

    }

    public boolean getLock() {
        return isLock;
    }

    /**
     * Synchronized on this view instance, so the read takes the same lock as any synchronized
     * writer.
     */
    public synchronized int getDegree() {
        return mCurrentDegree;
    }

    public String getRoomName() {
        // Throws ArrayIndexOutOfBoundsException if mSelectedRoomIndex is outside 0 to 3.
        return mNamesRooms[mSelectedRoomIndex];
    }

    public String getRoomSize() {
        return SoundRooms.switchString(mSelectedRoomIndex);

    }

    public void setOnStateChangeListener(OnConcertHallEffectListener mOnConcertHallEffectListener) {
        // Only one listener is kept; a later call replaces it and null clears it.
        mListener = mOnConcertHallEffectListener;
    }

    public int getSelectedRoom() {
        return mSelectedRoomIndex;
    }

    public int getCountRoom() {
        return mNamesRooms.length;
    }

    public float convertDpToPixel(float dp) {
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi / 160; for example, 10 dp at densityDpi 320 gives 10 × 2 = 20 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public float convertPixelsToDp(float px) {
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 20 px at densityDpi 320 gives 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
}
