/*
 * Base view for a room-effect dial. It decodes the hand bitmap from a theme attribute, loads four
 * localized room names, and tracks the selected room index and the angle for subclasses.
 * getRoomSize maps the index through SoundRooms, and the listener set with
 * setOnStateChangeListener receives size, angle and room events.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.rennobex.parrotaudiosuite.constants.SoundRooms;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.renrinix.zik2.R;

public class AConcertHall extends View{

    private static final String TAG = "AConcertHall";

    private static final boolean DEBUG = false;

    protected Bitmap handActive;

    protected OnConcertHallEffectListener mListener;

    /**
     * Defaults are 180 degrees and index 3, the last entry of mNamesRooms.
     */
    protected int mCurrentDegree = 180;
    protected int mSelectedRoomIndex = 3;
    protected String[] mNamesRooms;
    protected int mCurrentDegreeHand;


    public AConcertHall(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The drawable id is resolved from the current theme, so each theme can supply its own
        // hand image.
        handActive = BitmapFactory.decodeResource(getResources(), AppConfig.getImageResourceId(context, R.attr.concert_hall_dynamic), opts);
        // The array has four entries, so valid indices into it are 0 to 3.
        mNamesRooms = new String[4];
        mNamesRooms[0] = (String) getResources().getText(R.string.concert_hall);
        mNamesRooms[1] = (String) getResources().getText(R.string.jazz_club);
        mNamesRooms[2] = (String) getResources().getText(R.string.living_room);
        mNamesRooms[3] = (String) getResources().getText(R.string.silent_room);
    }

    /**
     * Left empty because this view has no children to place.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public String getRoomSize(){
        return SoundRooms.switchString(mSelectedRoomIndex);
    }

    public void setOnStateChangeListener(OnConcertHallEffectListener listener) {
        mListener = listener;
    }

    public int getSelectedRoom() {
        return mSelectedRoomIndex;
    }

    // Converts dp to pixels using the device density
    public float convertDpToPixel(float dp){
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At densityDpi 480, 10 dp becomes 10 * 3 = 30 px.
        float px = (dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     * Method to implements in activity.
     */
    public interface OnConcertHallEffectListener {

        void onSizeChanged();

        void onAngleChanging(View mView, int angle);

        void onAngleChanged(View mView, int angle);

        void onRoomSizeChanged(View mView, String roomid);
    }
}
