/*
 * Keeps firmware update state in memory, except for the suggest-update counter, which is stored in
 * the default SharedPreferences under "need_suggest_update". The constructor loads that counter,
 * and setSuggestUpdateCount writes it back before updating the field, so the count carries over to
 * later instances. Every other flag, plus the update name, size and URL, lasts only as long as
 * this object. The Context is kept so the setter can reopen the same preferences.
 */
package com.rennobex.parrotaudiosuite.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class used to store information about new firmware updates.
 */
public class ZikFwUpdate {

    private boolean isRequireNewFirmware;
    private boolean isNeedSuggestUpdate;
    private boolean isShouldCheckAvailFirmware;
    private String mAvailableUpdate;
    /**
     * This size starts at 0 until it is set. Nothing here requires the size, URL and name to be
     * set together.
     */
    private long mSizeAvailableUpdate;
    private String mUrlAvailableUpdate;
    Context mContext;

    public ZikFwUpdate(Context context){
        this.mContext = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Loading the counter in the constructor makes a new instance start from the last
        // committed count. If the key was never written, getInt returns the default 0.
        suggestUpdateCount = sharedPref.getInt("need_suggest_update", 0);
    }

    public boolean isRequireNewFirmware() {
        return isRequireNewFirmware;
    }

    public void setRequireNewFirmware(boolean isRequireNewFirmware) {
        this.isRequireNewFirmware = isRequireNewFirmware;
    }
    
    public boolean isNeedSuggestUpdate() {
        return isNeedSuggestUpdate;
    }

    public void setNeedSuggestUpdate(boolean isNeedSuggestUpdate) {
        this.isNeedSuggestUpdate = isNeedSuggestUpdate;
    }

    /**
     * This field has no initialiser, so declaring it after the constructor that assigns it changes
     * nothing.
     */
    int suggestUpdateCount;
    public int getSuggestUpdateCount() {
        return suggestUpdateCount;
    }
    public void setSuggestUpdateCount(int suggestUpdateCount) {
       
        SharedPreferences sharedPref = PreferenceManager.
                getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();        
        editor.putInt("need_suggest_update", suggestUpdateCount);
        // commit writes synchronously and returns whether it succeeded. That result is ignored,
        // and the field on the next line is set either way.
        editor.commit();
        this.suggestUpdateCount = suggestUpdateCount;
    }

    public String getAvailableUpdate() {
        return mAvailableUpdate;
    }
    public void setAvailableUpdate(String mAvailableUpdate) {
        this.mAvailableUpdate = mAvailableUpdate;
    }
    public long getSizeAvailableUpdate() {
        return mSizeAvailableUpdate;
    }
    public void setSizeAvailableUpdate(long mSizeAvailableUpdate) {
        this.mSizeAvailableUpdate = mSizeAvailableUpdate;
    }
    public String getUrlAvailableUpdate() {
        return mUrlAvailableUpdate;
    }
    public void setUrlAvailableUpdate(String mUrlAvailableUpdate) {
        this.mUrlAvailableUpdate = mUrlAvailableUpdate;
    }

    public boolean isShouldCheckAvailFirmware() {
        return isShouldCheckAvailFirmware;
    }
    public void setShouldCheckAvailFirmware(boolean isShouldCheckAvailFirmware) {
        this.isShouldCheckAvailFirmware = isShouldCheckAvailFirmware;
    }
}
