package com.ixrazo.notifier;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * A percentage picked in a dialog and stored as an int under the preference's key.
 */
public class NumberPickerPreference extends DialogPreference {
    private NumberPicker picker;
    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(100);
        picker.setValue(value);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        int newValue = picker.getValue();
        if (positiveResult && callChangeListener(newValue)) {
            value = newValue;
            persistInt(newValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        persistInt(value);
    }
}
