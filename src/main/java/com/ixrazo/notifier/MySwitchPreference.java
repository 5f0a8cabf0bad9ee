/*
 * A switch preference that keeps its listeners itself. The change listener reaches the base class
 * only when the view is bound, and a click listener, when one is set, replaces the default toggle.
 */
package com.ixrazo.notifier;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

public class MySwitchPreference extends SwitchPreference {

  private OnPreferenceChangeListener changeListener;
  private OnPreferenceClickListener clickListener;

  public MySwitchPreference(Context context) {
    super(context);
  }

  public MySwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onBindView(View view) {
    super.onBindView(view);
    // The change listener is handed over only on binding, so the base class has none before the
    // view is first shown.
    super.setOnPreferenceChangeListener(changeListener);
  }

  @Override
  protected void onClick() {
    // With a click listener present, the switch does not toggle itself; the listener decides what
    // happens.
    if (clickListener != null) {
      clickListener.onPreferenceClick(this);
    } else {
      super.onClick();
    }
  }

  @Override
  public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
    this.changeListener = onPreferenceChangeListener;
  }

  @Override
  public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
    this.clickListener = onPreferenceClickListener;
  }
}
