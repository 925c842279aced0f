package com.rennobex.parrotaudiosuite.activities;

/**
 * This activity is a specific implementation of PresetDetailActivity.
 */
public class MyPresetsPresetDetailActivity extends PresetDetailActivity {

}
