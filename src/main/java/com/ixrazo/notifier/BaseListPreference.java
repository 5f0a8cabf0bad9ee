/*
 * Shows the standard list dialog and, on Android versions before Lollipop, colors the platform's
 * title divider with the app's accent color.
 */
package com.ixrazo.notifier;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;

public class BaseListPreference extends ListPreference {

	public BaseListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
  protected void showDialog(Bundle state) {
		super.showDialog(state);
		// From Lollipop on the default dialog is left as it is.
		if (AppUtils.isLollipopOrLater()) {
			return;
		}

		Resources resources = getContext().getResources();
        Window window = getDialog().getWindow();
        int color = resources.getColor(R.color.accent);
        // The divider is looked up by its resource name in the android package; when it cannot be
        // found, the view lookup returns null and nothing is colored.
        int id = getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = window.findViewById(id);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(color);
        }
    }
}
