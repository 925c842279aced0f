/*
 * Builds the navigation drawer rows from parallel title and icon arrays, adding an update button
 * to row 6 and a flight-mode toggle to row 7. Callers set the two row flags through showUpdate and
 * showFlightStatus, and the rows read them when they are next drawn. The update button opens the
 * firmware update screen unless the battery is below 20 percent and not charging. Switching the
 * toggle on opens a confirmation dialog; confirming sends the enable path to the connector and
 * records the mode in the shared headset options.
 */
package com.rennobex.parrotaudiosuite.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennobex.parrotaudiosuite.activities.UpdatingFirmwareActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

public class DrawerListAdapter extends BaseAdapter {

    /**
     * Word appended to content descriptions, so screen readers announce each title followed by it.
     */
    String button;

    private View.OnClickListener updateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View arg0) {

            ZikOptions.BatteryState batteryState = mZikOptions.getBatteryLevelType();

            // if battery is low and not charging do not allow the user to upgrade
            if (mZikOptions.getmBatteryLevelInPercent() < 20 && batteryState != ZikOptions.BatteryState.CHARGING) {
                ToastManager.show(context, R.string.battery_low);
            } else {
                Intent intent = new Intent(context, UpdatingFirmwareActivity.class);
                intent.putExtra("update", 1);
                context.startActivity(intent);
            }

        }
    };

    private View.OnClickListener flightClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The click has already flipped the toggle, so isChecked is the state the user asked
            // for.
            final ToggleButton toggle = (ToggleButton) v;
            if (toggle.isChecked() && mZikOptions.isConnected()) {
                showAlert(toggle, context.getResources().getString(R.string.enable_flight_mode));
            } else if (!toggle.isChecked() && !mZikOptions.isConnected()) {
                showAlert(toggle, context.getResources().getString(R.string.disable_flight_mode));
            } else {
                // Any other combination, e.g. switched on while disconnected, reverts the toggle
                // to its previous state and reports that no headset is connected.
                toggle.setChecked(!toggle.isChecked());
                ToastManager.show(context, R.string.no_zik_connection);
            }
        }
    };

    Context context;

    /**
     * Parallel to mIcon: getCount uses the title array's length, so the icon array must be at
     * least that long.
     */
    String mTitle[];

    int mIcon[];

    LayoutInflater inflater;

    boolean isNeedShowUpdBtn;

    private boolean isFlightMode;

    private Connector mConnector;

    private ZikOptions mZikOptions;

    public DrawerListAdapter(final Context context, final String[] title, final int[] icon) {
        this.context = context;
        mTitle = title;
        mIcon = icon;
        mConnector = Connector.getInstance(context);
        mZikOptions = ZikOptions.getInstance(context);
        button = context.getString(R.string.button);
    }

    public void showUpdate(final boolean flag) {
        isNeedShowUpdBtn = flag;

    }

    public void showFlightStatus(final boolean flag) {
        isFlightMode = flag;
    }

    @Override
    public int getCount() {
        return mTitle.length;
    }

    @Override
    public Object getItem(final int position) {
        return mTitle[position];
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @SuppressLint("CutPasteId")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // Each call inflates a fresh row, so the update button and toggle visibility set below
        // cannot carry over to other positions.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.drawer_list_item, parent, false);

        // Locate the TextViews in drawer_list_item.xml
        TextView txtTitle = (TextView) itemView.findViewById(R.id.item_title);
        txtTitle.setSelected(true);
        // Locate the ImageView in drawer_list_item.xml
        ImageView imgIcon = (ImageView) itemView.findViewById(R.id.item_icon);

        TextView updateBtn = (TextView) itemView.findViewById(R.id.btn_update);
        ToggleButton toggleFlightMode = (ToggleButton) itemView.findViewById(R.id.toggleFlightMode);

        // Positions 6 and 7 are fixed; with fewer than eight titles, neither extra control
        // appears.
        switch (position) {
            case 6:
                DLog.i("com.rennobex.parrotaudiosuite.adapters_DrawerListAdapter.java",
                        "isNeedShowUpdBtn" + isNeedShowUpdBtn);
                // Shown only while showUpdate(true) is in effect; the description becomes the
                // button text followed by the button word.
                updateBtn.setVisibility(isNeedShowUpdBtn ? TextView.VISIBLE : TextView.GONE);
                updateBtn.setContentDescription(updateBtn.getText() + " " + button);
                updateBtn.setOnClickListener(updateClickListener);
                break;
            case 7:
                toggleFlightMode.setVisibility(TextView.VISIBLE);
                // Reflects the flag last set by showFlightStatus or by enableFlightMode.
                toggleFlightMode.setChecked(isFlightMode);
                toggleFlightMode.setContentDescription(mTitle[position]);
                toggleFlightMode.setOnClickListener(flightClickListener);
                break;
        }

        // Capture position and set to the TextViews
        txtTitle.setText(mTitle[position]);
        itemView.setContentDescription(mTitle[position] + " " + button);
        // Capture position and set to the ImageView
        imgIcon.setImageResource(mIcon[position]);

        return itemView;
    }

    private void enableFlightMode(final boolean isEnabled) {
        // After sending the path, both the adapter flag and the shared options are updated, so a
        // redrawn row 7 keeps the new state.
        String path = isEnabled ? "/api/flight_mode/enable" : "/api/flight_mode/disable";
        mConnector.sendData(path);
        isFlightMode = isEnabled;
        mZikOptions.setFlightMode(isEnabled);
    }

    /**
     * The dialog layout holds both a Yes/No pair and an OK button, and the toggle's current state
     * decides which is shown. Cancelling, whether by the back key or a touch outside, goes through
     * the cancel listener.
     */
    public void showAlert(final ToggleButton toggle, final String msg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.parrot_alert_dialog, null);

        alertDialogBuilder.setCancelable(true);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view);
        ParrotTextView message = (ParrotTextView) view.findViewById(R.id.message);
        message.setText(msg);
        message.setGravity(Gravity.CENTER_VERTICAL);
        ParrotButton btnYes = (ParrotButton) view.findViewById(R.id.btnYes);
        ParrotButton btnNo = (ParrotButton) view.findViewById(R.id.btnNo);
        ParrotButton btnOk = (ParrotButton) view.findViewById(R.id.btnOk);

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        // Checked case: only Yes enables flight mode; No and cancel set the toggle back to
        // unchecked.
        if (toggle.isChecked()) {
            view.findViewById(R.id.btnYesNoContainer).setVisibility(View.VISIBLE);
            btnYes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    alertDialog.dismiss();
                    toggle.setChecked(true);
                    enableFlightMode(true);

                }
            });
            btnNo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // dismiss alert
                    alertDialog.dismiss();
                    toggle.setChecked(false);
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    // dismiss alert
                    alertDialog.dismiss();
                    toggle.setChecked(false);

                }
            });
        } else {
            // Unchecked case: only OK is shown, and both OK and cancel set the toggle back to
            // checked without sending anything to the connector.
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    alertDialog.dismiss();
                    toggle.setChecked(true);

                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    // dismiss alert
                    alertDialog.dismiss();
                    toggle.setChecked(true);

                }
            });
        }

        // show it
        alertDialog.show();

    }
}
