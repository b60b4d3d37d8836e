/*
 * Walks the app the way a user would after tapping the launcher icon, starting from the manifest's
 * launcher intent, and prints each screen's title and rows under Robolectric. Console.start() runs
 * before the first launch. Each loop turn builds the screen, drains the main looper and prints the
 * title, then each list row, or the empty view's text when there are no rows. The loop then takes
 * the screen's next started activity as its new intent and ends once a screen starts none.
 */
package com.evraro.enginewatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Console;

/**
 * Does what Android does when the launcher icon is tapped: takes the manifest's launcher intent,
 * launches that activity under Robolectric with the stand-in console running, and prints what the
 * screen shows, or the screen it opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void tapLauncherIcon() throws Exception {
        Console.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            // The class named by the intent's component is loaded by reflection and narrowed to
            // Activity, and setup() takes it through create, start and resume with the intent
            // attached.
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            // The cast means every screen reached on this path has to be a ListActivity.
            ListView list = ((ListActivity) screen).getListView();
            ListAdapter rows = list.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // Each row is rendered without a recycled view and is read as a TextView itself.
                System.out.println("   " + ((TextView) rows.getView(i, null, list)).getText());
            }
            if (rows.isEmpty()) {
                System.out.println("   " + ((TextView) list.getEmptyView()).getText());
            }
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // followed once and null ends the walk.
            intent = shadowOf(screen).getNextStartedActivity();
            if (intent != null) {
                System.out.println("   opens " + intent.getComponent().getShortClassName());
            }
        }
    }
}
