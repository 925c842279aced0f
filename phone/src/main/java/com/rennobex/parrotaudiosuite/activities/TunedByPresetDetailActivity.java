/*
 * Preset detail screen whose action bar buttons are left uninitialized.
 */
package com.rennobex.parrotaudiosuite.activities;

public class TunedByPresetDetailActivity extends PresetDetailActivity {
    @Override
    protected void initActionbarButtons(boolean isShowButtons) {
//do nothing
    }

}
