/*
 * Walks the app's screens in order, without asserting anything. It builds the activity named by
 * the current intent and gives it about three seconds of real and looper time. It then prints its
 * visible views, any showing dialog other than a progress dialog, and the latest toast, and
 * repeats with the intent that activity started. The walk stops when nothing was started, or when
 * the started intent names no component, such as an implicit share or view intent, which is
 * printed as it is.
 */
package com.valvatra;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts the app on Robolectric, its host here, as Android does: by the launcher intent of the app's manifest.
 * It follows the activities that each screen starts and prints what each shows. Not a test: the README's
 * start runs it alone, with the backend stand-in (stubs/) answering through the proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valvatra");
        while (intent != null && intent.getComponent() != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Each round sleeps 10 ms and advances the looper by 10 ms, so over 300 rounds a fetch
            // on another thread can finish and have its callback run.
            for (int i = 0; i < 300; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            System.out.println("== " + activity.getLocalClassName());
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Progress dialogs are skipped because they only mark a fetch in progress.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (intent != null) {
            System.out.println("== started " + intent);
        }
    }

    /**
     * Prints a view tree depth-first and drops any view that is not VISIBLE, children included. A
     * VideoView prints even without an id, its name showing as null. TextViews and ImageViews
     * print only with an id, and other views with no id are printed only through their children
     * when they are ViewGroups.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The resource entry name labels the printed line, and views with NO_ID get null.
        String name = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof VideoView) {
            System.out.println(name + " plays " + shadowOf((VideoView) view).getVideoURIString());
        } else if (view instanceof TextView && name != null) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && name != null) {
            System.out.println(name + " shows a " + ((ImageView) view).getDrawable().getIntrinsicWidth() + " px wide image");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
