/*
 * NumberPicker whose selection divider lines are made transparent in every constructor, by
 * replacing a private framework field through reflection.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.rennobex.parrotaudiosuite.util.DLog;

import java.lang.reflect.Field;

public class ParrotNumberPicker extends NumberPicker{
	
	private static final String TAG = ParrotNumberPicker.class.getSimpleName();

	public ParrotNumberPicker(Context context) {
	    super(context);
	    setDividerColor(android.graphics.Color.TRANSPARENT);
	}

	public ParrotNumberPicker(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setDividerColor(android.graphics.Color.TRANSPARENT);
	}

	public ParrotNumberPicker(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    setDividerColor(android.graphics.Color.TRANSPARENT);
	}

	/**
	 * Available only from API 21, matching the four-argument NumberPicker constructor it calls.
	 */
	@TargetApi(21)
	public ParrotNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	    super(context, attrs, defStyleAttr, defStyleRes);
	    setDividerColor(android.graphics.Color.TRANSPARENT);
	}

	/**
	* Sets the color of the line above and below current selected item.
	* Use android.graphics.Color.TRANSPARENT to remove dividing lines.
	*/
	public void setDividerColor(int color) {
	    // Searches NumberPicker's declared fields for the private divider drawable; if no field
	    // has that name, the call does nothing.
	    Field[] pickerFields = NumberPicker.class.getDeclaredFields();
	    for (Field pf : pickerFields) {
	        if (pf.getName().equals("mSelectionDivider")) {
	            pf.setAccessible(true);
	            try {
	                ColorDrawable colorDrawable = new ColorDrawable(color);
	                pf.set(this, colorDrawable);
	            } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException exc) {
	            	DLog.e(TAG, exc.getMessage(), exc);
	            }
	            // Stops after the first matching field.
	            break;
	        }
	    }
	}
}
