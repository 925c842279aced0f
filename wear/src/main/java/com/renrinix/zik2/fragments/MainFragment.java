package com.renrinix.zik2.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.renrinix.zik2.activities.MainActivity;
import com.renrinix.zik2.entities.ZikOptionsWear;

/**
 * Base for the wear fragments. It gives subclasses the host activity, the shared options instance
 * and the connector.
 */
public class MainFragment extends Fragment {


    /**
     * Reference to our parent activity
     */
    protected MainActivity mMainActivityWear;
    /**
     * Reference to our zik options instance on wear
     */
    protected ZikOptionsWear mZikOptionsWear;

    /**
     * Reference to the connector {@link MainActivity}
     */
    protected MainActivity mConnector;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host is a MainActivity.
        mMainActivityWear = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so the activity is set here. The connector is the same
        // activity object.
        mZikOptionsWear = ZikOptionsWear.getInstance(mMainActivityWear);
        mConnector = mMainActivityWear;
    }
}
