package com.ixrazo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrazo.notifier.badge.BadgeListenerService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppListSelectActivityTest {
    private final NotifierPrefs prefs = new NotifierPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void installLauncherApps() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String packageName : new String[]{"com.example.notes", "com.whatsapp", "com.fsck.k9", "com.google.android.gm"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Main";
            info.nonLocalizedLabel = packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
    }

    private ListAdapter open(ActivityController<AppListSelectActivity> controller) {
        AppListSelectActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list.getAdapter();
    }

    private CheckBox row(ListAdapter adapter, int position) {
        View view = adapter.getView(position, null, null);
        assertEquals("com.example.notes", ((TextView) view.findViewById(R.id.appName)).getText().toString());
        return view.findViewById(R.id.checkBox);
    }

    @Test
    public void listsOnlyAppsWithoutASourceAndSavesTheChoice() {
        BadgeListenerService listener = Robolectric.buildService(BadgeListenerService.class).create().get();
        shadowOf(listener).addActiveNotification("com.example.notes", 1, new Notification());
        listener.onListenerConnected();

        ActivityController<AppListSelectActivity> controller = Robolectric.buildActivity(AppListSelectActivity.class);
        ListAdapter adapter = open(controller);
        assertEquals(1, adapter.getCount());
        CheckBox box = row(adapter, 0);
        assertFalse(box.isChecked());
        box.setChecked(true);
        assertEquals(Collections.singleton("com.example.notes"), prefs.getOtherApps());
        assertEquals(-1, BadgeProvider.getBadgeRowId("com.example.notes"));

        // Pausing after an addition refreshes the badge with the app's notifications.
        controller.pause();
        assertTrue(BadgeProvider.getBadgeRowId("com.example.notes") > 0);
        listener.onListenerDisconnected();

        CheckBox again = row(open(Robolectric.buildActivity(AppListSelectActivity.class)), 0);
        assertTrue(again.isChecked());
        again.setChecked(false);
        assertTrue(prefs.getOtherApps().isEmpty());
    }
}
