package com.evraro.enginewatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import com.evraro.enginewatch.db.EngineWatchDBHelper;
import com.evraro.enginewatch.service.EngineWatchService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Console;

/** The host's and the user's part in the tests: what Android and a finger would do. */
public final class Host {

    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static EngineWatchDBHelper db() {
        // Each call opens a new helper on the same database.
        return new EngineWatchDBHelper(context());
    }

    /** Starts the stand-in console with the tests' own data. */
    public static void console() throws Exception {
        console("src/test/resources/console.txt");
    }

    /** Starts the stand-in console with the given data file, which it reads at once. */
    public static void console(String data) throws Exception {
        // Must be set before start, because the console reads the file at once. A later change has
        // effect only after the next start.
        System.setProperty("stubs.console.data", data);
        Console.start();
    }

    /** Stores a password account with the applications it has. */
    public static long account(String email, String password, String... apps) {
        EngineWatchDBHelper db = db();
        // A null password stays null rather than turning into an empty array.
        long id = db.createAccount(email, password == null ? null : password.toCharArray());
        for (String app : apps) {
            db.addApplicationForAccount(id, app);
        }
        return id;
    }

    /** The console session that the sync stored in the account's row. */
    public static String session(long account) {
        Cursor c = db().getAccountById(account);
        c.moveToNext();
        return c.getString(c.getColumnIndexOrThrow("ahtoken"));
    }

    /** Launches the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        // The class is read from the intent's component. An intent that names only an action needs
        // setClass first, or this throws a NullPointerException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches the activity that another one started. */
    public static <T extends Activity> T launchStarted(Activity from) throws Exception {
        // Takes the intent, so the next call sees the one started after it.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Picks the options menu item with this title. */
    public static void menu(Activity activity, int title) {
        // Built anew each time, so the items that onPrepareOptionsMenu hides or shows match the
        // activity's state now.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their displayed title. When two share a title, the first wins.
            if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + activity.getString(title));
    }

    /** Long-presses a row and picks the context menu item with this title. */
    public static void longPress(ListView list, int position, int title) {
        // getChildAt counts from the first visible row, so the offset turns an adapter position
        // into a child index. A row scrolled off screen gives null.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        idle();
        // The context menu shows as a dialog, and its items are matched by their text.
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (list.getContext().getString(title).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No context menu item " + list.getContext().getString(title));
    }

    public static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Runs the service with the next intent that anything started, to its end. */
    public static void runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<EngineWatchService> service = Robolectric.buildService(EngineWatchService.class, intent)
                .create().startCommand(0, 1);
        // The intent's work runs on the service's own worker looper, which is read by its field
        // name and run until it is empty.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        service.destroy();
        // After destroy, the main looper runs what the service posted back to the screens.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
