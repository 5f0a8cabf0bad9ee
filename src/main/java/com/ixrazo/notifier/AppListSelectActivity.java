/*
 * Shows a checklist of launchable apps so the user can pick other apps, and saves the picked
 * package names to NotifierPrefs. onCreate loads the saved selection and builds a set of packages
 * to hide. An AppLoadTask then queries launcher activities on a background thread, drops hidden
 * packages, and hands the result to AppListAdapter on the main thread. Each row's checkbox reports
 * to this activity, which updates the shared selectedPackages set, writes it at once, and marks
 * the selection changed so onPause refreshes the badge.
 */
package com.ixrazo.notifier;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrazo.notifier.badge.BadgeManager;
import com.ixrazo.notifier.sources.EmailUpdater;
import com.ixrazo.notifier.sources.GmailUpdater;
import com.ixrazo.notifier.sources.GooglePlayNotifier;
import com.ixrazo.notifier.sources.GoogleVoiceNotifier;
import com.ixrazo.notifier.sources.HangoutsNotifier;
import com.ixrazo.notifier.sources.HtcMailReceiver;
import com.ixrazo.notifier.sources.K9MailReceiver;
import com.ixrazo.notifier.sources.KaitenFreeMailReceiver;
import com.ixrazo.notifier.sources.KaitenMailReceiver;
import com.ixrazo.notifier.sources.MessengerNotifier;
import com.ixrazo.notifier.sources.SmsNotifier;
import com.ixrazo.notifier.sources.WhatsAppBusinessNotifier;
import com.ixrazo.notifier.sources.WhatsAppNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListSelectActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

  private ListView listView;
  /**
   * Package names never offered as rows; filled on the main thread before AppLoadTask starts and
   * then only read by loadApps on the background thread.
   */
  private final Set<String> excludedPackages = new HashSet<>();
  /**
   * Package names currently ticked, keyed by package, so several rows from one package share one
   * entry; null until populateExcludedPackages runs.
   */
  private Set<String> selectedPackages;
  private NotifierPrefs settings;
  /**
   * True once any checkbox changes after the last onResume; read by onPause to decide whether a
   * badge refresh is needed.
   */
  private boolean selectionChanged = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    settings = new NotifierPrefs(this);
    setupActionBar();
    setContentView(R.layout.activity_list);
    initListView();
    // Must run before the task starts, because loadApps reads excludedPackages and getView reads
    // selectedPackages, which this call also sets.
    populateExcludedPackages();
    new AppLoadTask().execute();
  }

  /**
   * Adds the packages of the dedicated notifier and mail sources, the SMS apps, the fixed package
   * names below, this app itself and the phone dialer, so only apps without their own handling
   * appear in the list.
   */
  private void populateExcludedPackages() {
    /* Packages that are not offered in the app list */
    excludedPackages.add(GoogleVoiceNotifier.getPackageName());
    excludedPackages.add(GooglePlayNotifier.getPackageName());
    excludedPackages.add(HangoutsNotifier.getPackageName());
    excludedPackages.add(WhatsAppNotifier.getPackageName());
    excludedPackages.add(WhatsAppBusinessNotifier.getPackageName());
    excludedPackages.add(MessengerNotifier.getPackageName());

    excludedPackages.add(GmailUpdater.getGmailPackage());
    excludedPackages.addAll(Arrays.asList(EmailUpdater.getPackageNames()));
    excludedPackages.add(HtcMailReceiver.getPackageName());
    excludedPackages.add(K9MailReceiver.getPackageName());
    excludedPackages.add(KaitenMailReceiver.getPackageName());
    excludedPackages.add(KaitenFreeMailReceiver.getPackageName());

    excludedPackages.addAll(SmsNotifier.getSmsPackages(this));
    excludedPackages.add("com.samsung.android.messaging");
    excludedPackages.add("com.android.mms");
    excludedPackages.add("com.android.calendar");

    excludedPackages.add("com.ixrazo.launcher");
    excludedPackages.add(getPackageName());

    excludedPackages.add("com.ixrazo.gingerapex");
    excludedPackages.add("com.ixrazo.launcher.pro");

    // From Android M the real default dialer is asked for through TelecomManager; older versions
    // fall back to one fixed dialer package name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      TelecomManager telecomManager = (TelecomManager)this.getSystemService(Context.TELECOM_SERVICE);
      if (telecomManager != null) {
        String defaultDialer = telecomManager.getDefaultDialerPackage();
        excludedPackages.add(defaultDialer);
      }
    } else {
      excludedPackages.add("com.android.dialer");
    }

    // When the badge listener is enabled, the stock email package is made selectable again, so its
    // removal has to come after every add above.
    if (BadgeManager.getInstance().isListenerEnabled()) {
      excludedPackages.remove("com.android.email");
    }

    // Copied into a new set so toggles edit a local copy that is then written back whole through
    // setOtherApps.
    selectedPackages = new HashSet<>(settings.getOtherApps());
  }

  private void initListView() {
    listView = (ListView) findViewById(R.id.listView);
  }

  private void setupActionBar() {
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      AppUtils.fixActionBarPadding(this);
      // Turns on the custom-view display flag and leaves the other flags, including home-as-up set
      // above, unchanged, since the second argument masks only that flag.
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
    }
    AppUtils.tintOverscrollGlow(this, getResources().getColor(R.color.accent));
  }

  @Override
  public boolean onNavigateUp() {
    // The up arrow behaves exactly like back, closing this screen instead of navigating to a
    // parent activity.
    onBackPressed();
    return true;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
    // The tag is the row's AppInfo set in getView; a checkbox without a tag is ignored.
    AppInfo app = (AppInfo) compoundButton.getTag();
    if (app == null) {
      return;
    }

    // Adding or removing an app sets selectionChanged, so the badge is refreshed on pause.
    if (value) {
      selectedPackages.add(app.packageName);
    } else {
      selectedPackages.remove(app.packageName);
    }
    selectionChanged = true;

    // Saved on every toggle, not on exit, so the choice survives even if the activity is killed
    // without finishing.
    settings.setOtherApps(selectedPackages);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Clears the flag so each pause refreshes the badge only for changes made since the latest
    // resume.
    selectionChanged = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (selectionChanged) {
      BadgeManager.getInstance().refreshBadge();
    }
  }

  /**
   * Binds AppInfo rows to the item layout, reusing recycled views; the checkbox state is derived
   * from selectedPackages on every bind rather than stored in the row.
   */
  private class AppListAdapter extends BaseAdapter {
    private final List<AppInfo> items;

    private AppListAdapter(List<AppInfo> items) {
      this.items = items;
    }

    @Override
    public int getCount() {
      // A null list counts as empty, so the list shows no rows instead of failing.
      return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
      return getAppInfo(position);
    }

    @Override
    public long getItemId(int position) {
      // Rows have no stable id, so the position serves as one.
      return position;
    }

    public AppInfo getAppInfo(int index)
    {
      return items.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;

      if (convertView == null) {
        // Passing false inflates with the parent's layout params but leaves adding the view to the
        // ListView.
        view = getLayoutInflater().inflate(R.layout.item_activity_piece, parent, false);

      } else {
        view = convertView;
      }

      AppInfo info = getAppInfo(position);
      CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
      ImageView iv = (ImageView) view.findViewById(R.id.imageView);
      TextView tv = (TextView) view.findViewById(R.id.appName);

      // The tag is set before setChecked so that, if a recycled checkbox's listener fires during
      // setChecked, it reads this row's app with a value already matching selectedPackages,
      // leaving the set's contents unchanged.
      cb.setTag(info);
      iv.setImageDrawable(info.icon);
      tv.setText(info.label);
      cb.setChecked(selectedPackages.contains(info.packageName));
      cb.setOnCheckedChangeListener(AppListSelectActivity.this);

      return view;
    }
  }

  /**
   * One launcher activity: its package, activity class, display label and icon.
   */
  static class AppInfo {
    String packageName;
    String className;
    String label;
    Drawable icon;
  }

  /**
   * Loads launcher activities off the main thread and then fills the list on the main thread in
   * onPostExecute.
   */
  class AppLoadTask extends AsyncTask<Void, Void, List<AppInfo>> {
    @Override protected List<AppInfo> doInBackground(Void... params) {
      return loadApps(params);
    }

    @Override protected void onPostExecute(List<AppInfo> apps) {
      showApps(apps);
    }

    protected List<AppInfo> loadApps(Void... params) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);

      List<AppInfo> installedPackages = new ArrayList<>();
      PackageManager manager = getPackageManager();
      // Matches every activity declaring the launcher category; a null or empty result yields an
      // empty list, which shows no rows.
      List<ResolveInfo> packages = manager.queryIntentActivities(intent, 0);
      if (packages == null || packages.isEmpty()) {
        return installedPackages;
      }

      // One entry is made per launcher activity, so a package with two launcher activities shows
      // two rows that tick and untick together.
      for (ResolveInfo info : packages) {
        if (info == null || info.activityInfo == null) {
          continue;
        }
        String packageName = info.activityInfo.packageName;
        // Entries missing a package, activity info or class name are skipped, as are excluded
        // packages.
        if (packageName == null || excludedPackages.contains(packageName)) {
          continue;
        }
        String className = info.activityInfo.name;
        if (className == null) {
          continue;
        }
        // Labels and icons are loaded here, off the main thread, so the adapter only reads the
        // ready values.
        String label = info.loadLabel(manager).toString();
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = packageName;
        appInfo.className = className;
        appInfo.icon = info.loadIcon(manager);
        appInfo.label = label;
        installedPackages.add(appInfo);
      }
      return installedPackages;
    }

    /**
     * Runs on the main thread: hides the progress bar, shows the list and attaches a new adapter
     * over the loaded apps.
     */
    protected void showApps(List<AppInfo> apps) {
      ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
      pb.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
      listView.setAdapter(new AppListAdapter(apps));
    }
  }
}
