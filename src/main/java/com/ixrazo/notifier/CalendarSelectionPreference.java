/*
 * Preference that lets the user tick which calendars to use, backed by a set of calendar id
 * strings saved in NotifierPrefs. The constructor loads the saved set, defaulting to calendars
 * CalendarAccounts marks true, and starts an asynchronous query of calendars with SYNC_EVENTS=1
 * sorted by display name. When the query finishes the handler swaps the cursor into the adapter
 * that the dialog lists. Row clicks toggle the in-memory set, and OK saves it and passes it to the
 * change listener.
 */
package com.ixrazo.notifier;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.preference.MultiSelectListPreference;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.ixrazo.notifier.sources.CalendarAccounts;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarSelectionPreference extends MultiSelectListPreference {

  private CalendarQueryHandler queryHandler;
  private CalendarAdapter calendarAdapter;
  private Set<String> selectedCalendars;
  private NotifierPrefs settings;

  public CalendarSelectionPreference(Context context) {
	this(context, null);
  }

  public CalendarSelectionPreference(Context context, AttributeSet attrs) {
	super(context, attrs);

	List<Pair<String, Boolean>> allCalendars = CalendarAccounts.getCalendars(context);
	Set<String> defaultCalendars = new HashSet<>();
	for (Pair<String, Boolean> p : allCalendars) {
		// A calendar whose pair has second true is selected by default when nothing is saved.
		if (p.second) {
			defaultCalendars.add(p.first);
		}
	}

	settings = new NotifierPrefs(context);
	selectedCalendars = new HashSet<>(settings.getCalendarSelected(defaultCalendars));
	calendarAdapter = new CalendarAdapter(context);
	queryHandler = new CalendarQueryHandler(context, calendarAdapter);
	// The cursor arrives later in CalendarQueryHandler, so the adapter starts with no cursor and
	// shows no rows until then.
	queryHandler.startQuery(0, null, CalendarContract.Calendars.CONTENT_URI, CalendarQuery.projection,
							CalendarContract.Calendars.SYNC_EVENTS + "=1", null,
							CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
}

  @Override
protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	// No item listener is given because each row sets its own click listener in bindView.
	builder.setAdapter(calendarAdapter, null);
	builder.setTitle(R.string.calendar_selected_title);
	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only OK saves; the same set object is also passed as the new value.
			settings.setCalendarSelected(selectedCalendars);
			if (getOnPreferenceChangeListener() != null) {
				getOnPreferenceChangeListener().onPreferenceChange(CalendarSelectionPreference.this, selectedCalendars);
			}
		}
	});
}

  @Override
protected Object onGetDefaultValue(TypedArray a, int index) {
	  // Returning null ignores any default value given in XML; defaults come from CalendarAccounts
	  // instead.
	  return null;
  }

  public class CalendarAdapter extends ResourceCursorAdapter {

	public CalendarAdapter(Context context) {
	  super(context, R.layout.list_item_calendar, null, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	  TextView name = (TextView) view.findViewById(android.R.id.text1);
	  name.setText(cursor.getString(CalendarQuery.NAME));
	  TextView username = (TextView) view.findViewById(android.R.id.text2);
	  username.setText(cursor.getString(CalendarQuery.ACCOUNT_NAME));

	  // Ids are compared as strings, the form kept in selectedCalendars.
	  final String calendarId = cursor.getString(CalendarQuery.ID);

	  final CheckBox checkBox = (CheckBox) view.findViewById(R.id.calendar_checkbox);
	  checkBox.setChecked(selectedCalendars.contains(calendarId));

	  // The whole row is clickable and flips both the set membership and the checkbox, so the
	  // checkbox needs no listener of its own.
	  view.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		  if (selectedCalendars.contains(calendarId)) {
			selectedCalendars.remove(calendarId);
			checkBox.setChecked(false);
		  } else {
			selectedCalendars.add(calendarId);
			checkBox.setChecked(true);
		  }
		}
	  });
	}
  }

  static class CalendarQueryHandler extends AsyncQueryHandler {

	private final CalendarAdapter calendarAdapter;

	public CalendarQueryHandler(Context context, CalendarAdapter calendarAdapter) {
	  super(context.getContentResolver());
	  this.calendarAdapter = calendarAdapter;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	  // Puts the finished query's cursor into the adapter, which refreshes the dialog list.
	  calendarAdapter.swapCursor(cursor);
	}
  }

  interface CalendarQuery {
	String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME};
	/**
	 * Column indexes into projection: 0 id, 1 display name, 2 account name; they must follow
	 * projection's order.
	 */
	int ID = 0;
	  int NAME = 1;
	int ACCOUNT_NAME = 2;
  }
}
