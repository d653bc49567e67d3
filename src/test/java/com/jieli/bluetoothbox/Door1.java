/*
 * Helpers that walk the app's first screens. open resets the static flags, starts the launcher
 * activity and follows the activity it starts to MainActivity. tap clicks a grid cell by its key,
 * and texts and withText search the shown views depth first. click presses a view by id and then
 * settles.
 */
package com.jieli.bluetoothbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.bean.CommonInfo;
import com.jieli.bluetoothbox.lib.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Speaker;

/** Front door 1 as a user walks it in the tests: launcher entry, grid taps, what is shown. */
class Door1 {

    /** Process-wide flags the app keeps in statics, back to their first values. */
    static void resetFlags() {
        Constants.BLUETOOTH_CONNECT_FLAG = true;
        Constants.BLUETOOTH_FRAGMENT_FLAG = false;
        Constants.UPDATE_CHECKBOX = true;
        Constants.UPDATE_VOLUME = true;
        Constants.UPDATE_BTN = true;
    }

    /** Opens the launcher entry and follows it to MainActivity once the grid has the speaker's modes. */
    static MainActivity open() {
        // The flags are statics and outlive each test in the same process, so open puts them back
        // first.
        resetFlags();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        Speaker.settle(700);
        // Whatever the launcher screen started during the settle above becomes the intent for
        // MainActivity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Speaker.settle(1500);
        return main;
    }

    /** Taps the grid cell of a function ("music", "radio", "setting"...). */
    static void tap(MainActivity main, String key) {
        GridView grid = (GridView) main.findViewById(R.id.grid_view);
        List<HashMap<String, CommonInfo>> rows = MyApplication.getInstance().getListMaps();
        // Row i of the application's list is taken to be grid cell i, and the position is passed
        // again as the item id.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsKey(key)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                Speaker.settle(800);
                return;
            }
        }
        // A key missing from every row fails the test.
        throw new AssertionError("no cell " + key);
    }

    static Fragment screen(MainActivity main) {
        // The fragment now in the container view, which is how tests tell which screen is shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The texts shown on the activity's screen. */
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree. Empty texts are skipped, and a
        // parent's text comes before its children's.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view with this text. */
    static View withText(View root, String text) {
        // Returns the first match depth first, or null. A view matches only while shown, so text
        // inside a hidden subtree is never returned.
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Speaker.settle(600);
    }
}
