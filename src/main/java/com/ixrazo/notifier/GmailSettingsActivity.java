/*
 * Gmail notification settings, shown as a header list with one header per Google account on the
 * device, each opening a GmailSettingsFragment for that account. Enabling takes two permission
 * steps. The Gmail content-provider permission is requested with code 100, then GET_ACCOUNTS and
 * READ_CONTACTS with code 101, falling back to the system account chooser with result code 1024
 * when these are denied. Each path ends in loadAccountHeaders, which rebuilds the shared headers
 * list that both onBuildHeaders and AccountHeaderAdapter read. Attached account fragments are
 * tracked so that, in two-pane mode, switch changes can enable or disable the labels of the
 * fragment currently shown.
 */
package com.ixrazo.notifier;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrazo.notifier.sources.GmailUpdateReceiver;
import com.ixrazo.notifier.sources.GmailUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gmail settings as a header list with one header per Google account, each opening a
 * GmailSettingsFragment and carrying its own per-account switch.
 */
public class GmailSettingsActivity extends BasePreferenceActivity {
    /**
     * Holds the global Gmail-enabled flag and the per-account selection that the action-bar
     * switch, the row switches and the header loading all read and write.
     */
    private NotifierPrefs gmailSettings;
    /**
     * The one list that loadAccountHeaders fills, onBuildHeaders copies into the target list, and
     * AccountHeaderAdapter displays directly.
     */
    private List<Header> headers = new ArrayList<Header>();
    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Becomes true once at least one account has been loaded, which lets checkAccountPermissions
     * skip the permission request afterwards.
     */
    private boolean accountsLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gmailSettings = new NotifierPrefs(this);
        int preferencePaddingSide = getResources().getDimensionPixelSize(R.dimen.preference_padding_side);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getListView().getLayoutParams();
        // The list view is inset by the same side padding on left and right; the existing layout
        // params object is changed in place.
        params.setMargins(preferencePaddingSide, 0, preferencePaddingSide, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An outdated Gmail app gets an install/update prompt, and so does a missing read
        // permission before Marshmallow, where runtime grants are not possible; both lock the
        // switch.
        if (!GmailUpdateReceiver.isGmailUpToDate(this)) {
            DialogHelper.showInstallDialog(this, R.string.gmail_title, R.string.update_gmail_message, GmailUpdater.getGmailPackage());
            actionBarSwitch.setEnabled(false);
        } else if (!AppUtils.isMarshmallowOrLater() && !GmailUpdater.isReadPermissionGranted(this)) {
            DialogHelper.showReinstallDialog(this);
            actionBarSwitch.setEnabled(false);
        } else {
            if (GmailUpdater.isReadPermissionGranted(this)) {
                // Account headers are loaded here only when both account permissions are already
                // held, so resuming the screen never triggers a permission prompt by itself.
                if (AppUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS) && AppUtils.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
                    checkAccountPermissions();
                }
            } else {
                // Without the Gmail read permission the stored flag is cleared, so the switch
                // below shows off.
                gmailSettings.setGmailEnabled(false);
            }
            actionBarSwitch.setChecked(gmailSettings.isGmailEnabled());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1024 is the result of the account chooser started when account permissions were
        // denied; headers are reloaded either way, but Gmail is only switched on when the user
        // picked an account.
        if (requestCode == 1024) {
            loadAccountHeaders();
            if (resultCode == Activity.RESULT_OK) {
                gmailSettings.setGmailEnabled(true);
                actionBarSwitch.setChecked(true);
            }
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Before any account is loaded, a single placeholder header backed by the empty
        // LoadingFragment is offered; isValidFragment accepts that class so it can be shown.
        if (headers.size() == 0) {
            // add a fake header to show that we're loading
            Header loading = new Header();
            loading.fragment = LoadingFragment.class.getName();
            loading.title = getString(R.string.loading);
            loading.breadCrumbTitle = getString(R.string.loading);
            target.add(loading);
        } else {
            target.addAll(headers);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Whatever adapter the base activity builds is replaced by one over the shared headers
        // list, so account rows get their own switch layout.
        if (adapter == null) {
            super.setListAdapter(null);
        } else {
            super.setListAdapter(new AccountHeaderAdapter(this, headers));
        }
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // Account headers do not open while Gmail as a whole is disabled.
        if (!gmailSettings.isGmailEnabled()) {
            return;
        }

        super.onHeaderClick(header, position);
    }

    @Override
    public Header onGetNewHeader() {
        Header next = null;
        // In two-pane mode with accounts loaded, the first account header is chosen, so its
        // settings are what appear next to the list.
        if (onIsMultiPane() && headers.size() > 0) {
            next = headers.get(0);
        } else {
            next = super.onGetNewHeader();
        }
        return next;
    }

    public static class LoadingFragment extends PreferenceFragment {
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only account fragments are recorded, because these are the only ones whose labels
        // getVisibleFragment callers update.
        if (fragment instanceof GmailSettingsFragment) {
            fragments.add(fragment);
        }
    }

    private Fragment getVisibleFragment() {
        Fragment visibleFragment = null;
        // Iterates over a copy because null or detached entries are removed from the original list
        // during the loop; removing from the list being iterated would throw
        // ConcurrentModificationException. Returns the first visible fragment, or null when none
        // is visible.
        for (Fragment fragment : new ArrayList<Fragment>(fragments)) {
            if (fragment != null && !fragment.isDetached()) {
                if (fragment.isVisible()) {
                    visibleFragment = fragment;
                    break;
                }
            } else {
                fragments.remove(fragment);
            }
        }
        return visibleFragment;
    }

    private static class AccountHeaderAdapter extends ArrayAdapter<Header> {
        private static class HeaderViewHolder {
            TextView titleView;
            TextView summaryView;
            Switch switchView;
        }

        /**
         * Type 0 is a category row with neither fragment nor intent; every other header is an
         * account row of type 2.
         */
        static int getHeaderType(Header header) {
            if (header.fragment == null && header.intent == null) {
                return 0;
            } else {
                return 2;
            }
        }

        @Override
        public int getItemViewType(int position) {
            Header header = getItem(position);
            return getHeaderType(header);
        }

        @Override
        public boolean isEnabled(int position) {
            // Category rows are not clickable, which is also why areAllItemsEnabled reports false.
            return getItemViewType(position) != 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires each view type to be below the count, so 3 is needed for type 2 to
            // be valid.
            return 3;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private LayoutInflater inflater;
        private GmailSettingsActivity settingsActivity;
        private NotifierPrefs settings;

        public AccountHeaderAdapter(Context context, List<Header> objects) {
            super(context, 0, objects);

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The cast requires the adapter to be created by a GmailSettingsActivity, as
            // setListAdapter does by passing itself.
            settingsActivity = (GmailSettingsActivity)context;
            settings = new NotifierPrefs(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final Header header = getItem(position);
            int headerType = getHeaderType(header);
            HeaderViewHolder holder = null;

            // New rows build a holder matching their type; recycled rows reuse the holder stored
            // in their tag.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                switch (headerType) {
                    case 0:
                        view = new TextView(getContext(), null, android.R.attr.listSeparatorTextViewStyle);
                        holder.titleView = (TextView)view;
                        break;

                    case 2:
                        view = inflater.inflate(R.layout.preference_header_switch_item, parent, false);
                        holder.titleView = (TextView)view.findViewById(android.R.id.title);
                        holder.summaryView = (TextView)view.findViewById(android.R.id.summary);
                        holder.switchView = (Switch)view.findViewById(R.id.switchWidget);
                        break;

                    default:
                        view = null;
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderViewHolder)view.getTag();
            }
            boolean gmailEnabled = settings.isGmailEnabled();
            // The header title is the account name, as set in loadAccountHeaders, and is what the
            // selected-accounts set is checked against.
            final String accountName = header.title.toString();
            boolean accountEnabled = GmailUpdater.getSelectedAccounts(getContext()).contains(accountName);

            switch (headerType) {
                case 0:
                    holder.titleView.setText(header.getTitle(getContext().getResources()));
                    break;

                case 2:
                    // A row switch only responds while Gmail as a whole is enabled.
                    holder.switchView.setEnabled(gmailEnabled);
                    // A recycled view still holds its previous account's listener, so it is
                    // cleared before setChecked.
                    holder.switchView.setOnCheckedChangeListener(null);
                    holder.switchView.setChecked(accountEnabled);

                    final TextView summaryView = holder.summaryView;
                    holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Toggling a row stores that account's selection. The label-count
                            // summary is shown only for a checked account with a non-empty
                            // summary, and in two-pane mode the open account fragment enables or
                            // disables its labels to match.
                            settings.setGmailAccount(accountName, isChecked);
                            if (TextUtils.isEmpty(summaryView.getText()) || !isChecked) {
                                summaryView.setVisibility(View.GONE);
                            } else {
                                summaryView.setVisibility(View.VISIBLE);
                            }
                            if (settingsActivity.onIsMultiPane()) {
                                Fragment fragment = settingsActivity.getVisibleFragment();
                                if (fragment instanceof GmailSettingsFragment) {
                                    ((GmailSettingsFragment)fragment).setLabelsEnabled(isChecked);
                                }
                            }
                        }
                    });

                // case 2 has no break, so account rows also run this shared title and summary
                // binding after their switch is wired.
                case 1:
                    holder.titleView.setText(header.getTitle(getContext().getResources()));
                    holder.titleView.setEnabled(gmailEnabled);
                    CharSequence summary = header.getSummary(getContext().getResources());
                    if (!TextUtils.isEmpty(summary)) {
                        holder.summaryView.setText(summary);
                        // The summary is visible only when Gmail is on and this account is
                        // selected; for example, a deselected account hides it even if it has
                        // labels.
                        holder.summaryView.setVisibility((!gmailEnabled || !accountEnabled) ? View.GONE : View.VISIBLE);
                    } else {
                        holder.summaryView.setVisibility(View.GONE);
                    }
                    break;
            }
            return view;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked && !onFragmentSelected("GMAIL", R.string.gmail_title)) {
            buttonView.setChecked(true);
            return;
        }
        // Enabling first needs Gmail's own content-provider permission; without it, the switch
        // stays off until code 100 returns a grant.
        if (isChecked && !AppUtils.hasPermission(this, "com.google.android.gm.permission.READ_CONTENT_PROVIDER")) {
            buttonView.setChecked(false);
            ActivityCompat.requestPermissions(this, new String[]{"com.google.android.gm.permission.READ_CONTENT_PROVIDER"}, 100);
            return;
        }
        super.onCheckedChanged(buttonView, isChecked);
        gmailSettings.setGmailEnabled(isChecked);
        // After saving the flag, account headers are loaded, or the account permissions are
        // requested under code 101 if they are missing.
        checkAccountPermissions();

        if (onIsMultiPane()) {
            Fragment fragment = getVisibleFragment();
            if (fragment instanceof GmailSettingsFragment) {
                ((GmailSettingsFragment)fragment).setLabelsEnabled(isChecked);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        // Only the first entry is read, so for code 101 a READ_CONTACTS denial goes unnoticed.
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean showRationale = grantResults[0] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
        // A grant for the Gmail permission continues to the account-permission step rather than
        // enabling Gmail here.
        if (requestCode == 100) { // Gmail permission request
            if (granted) {
                checkAccountPermissions();
            } else if (showRationale) {
                showDetailsDialog(R.string.require_gmail_permission);
            }
        } else if (requestCode == 101) { // Gmail accounts permission
            if (granted) {
                gmailSettings.setGmailEnabled(true);
                actionBarSwitch.setChecked(true);
                loadAccountHeaders();
            } else {
                // When account permissions are denied, the system account chooser is offered
                // instead, limited to Google accounts; its result comes back in onActivityResult
                // as 1024.
                Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                startActivityForResult(intent, 1024);
            }
        }
    }

    public void checkAccountPermissions() {
        // Once accounts have been loaded, later calls reload headers without asking for
        // permissions again.
        if ((AppUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS) && AppUtils.hasPermission(this, Manifest.permission.READ_CONTACTS)) || accountsLoaded) {
            loadAccountHeaders();
            return;
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, 101);
    }

    private void loadAccountHeaders() {
        // Headers are cleared first, so each call rebuilds the list from the accounts present now.
        headers.clear();
        String[] accounts = GmailUpdater.getAccountNames(this);

        // cleanup settings if an account has been deleted
        Set<String> accountSet = new HashSet<String>();
        accountSet.addAll(Arrays.asList(accounts));
        // Selected accounts no longer on the device are deselected. For example, if a and b are
        // selected and only a exists, b is set to false. A copy is iterated so the stored
        // selection can change during the loop.
        for (String entry : new ArrayList<String>(GmailUpdater.getSelectedAccounts(this))) {
            if (!accountSet.contains(entry)) {
                gmailSettings.setGmailAccount(entry, false);
            }
        }

        // No accounts: a toast is shown and the loading header stays.
        accountsLoaded = accounts.length > 0;
        if (accounts.length == 0) {
            Toast.makeText(this, R.string.no_accounts_message, Toast.LENGTH_SHORT).show();
            return;
        }

        for (String account : accounts) {
            Header accountHeader = new Header();
            accountHeader.title = account;
            accountHeader.breadCrumbTitle = account;
            accountHeader.fragment = GmailSettingsFragment.class.getName();
            Bundle bundle = new Bundle();
            // The account name travels to GmailSettingsFragment as the "account_name" argument.
            bundle.putString("account_name", account);
            accountHeader.fragmentArguments = bundle;

            int count = gmailSettings.getGmailLabels(account).size();
            // A label-count summary is only given in single-pane mode. With 3 saved labels, the
            // plural form for 3 is used and filled with 3.
            if (!onIsMultiPane()) {
                accountHeader.summary = getResources().getQuantityString(R.plurals.labels_summary_template, count, count);
            }
            headers.add(accountHeader);
        }
        // Makes the activity rebuild its headers, so onBuildHeaders now copies the account headers
        // instead of the loading placeholder.
        invalidateHeaders();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity instantiates only the fragment classes accepted here; any other name
        // is rejected.
        return GmailSettingsFragment.class.getName().equals(fragmentName) || LoadingFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void setupPreferences() {
        // no op
    }
}
