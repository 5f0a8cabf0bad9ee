/*
 * Launches one activity under Robolectric, named by the start system property, and prints the
 * visible text of its window, then that of the latest dialog if one is still showing. AsyncTask
 * work is made to run inline on the calling thread, and the main looper is then idled, so
 * background loading and anything it posts have finished before the screen is read.
 */
package com.ixrazo.notifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start: launches the activity named by -Dstart as Android does and prints what the
 * screen shows. Not part of the test run (the pom leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        String name = System.getProperty("start", "BatterySettingsActivity");
        // The property is a simple class name in this package; an unknown name throws
        // ClassNotFoundException and a non-activity throws ClassCastException, ending the run.
        Class<? extends Activity> type = Class.forName("com.ixrazo.notifier." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        // This is null when no dialog was ever shown, and a dismissed dialog is skipped by the
        // isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested first because it is also a TextView, and it prints its check
        // mark even when its text is empty.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println(indent + (button.isChecked() ? "[x] " : "[ ] ") + button.getText()
                    + (button.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Indentation grows only under groups with several children, so chains of
                // single-child wrappers do not push the text rightwards.
                print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
            }
        }
    }
}
