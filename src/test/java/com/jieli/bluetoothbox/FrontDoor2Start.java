package com.jieli.bluetoothbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.Speaker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of front door 2 (not a test of a job; surefire's default includes skip it):
 * opens WelcomeActivity the way the launcher does, with the speaker stand-in paired, connected
 * for audio and answering, prints the visible texts of each screen reached (splash, the tabs with
 * the Bluetooth list, then the tabs built from the speaker's modes) and saves a PNG of each under
 * target/. Run: mvn -B -o test -Dtest=FrontDoor2Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrontDoor2Start {

    @Test
    public void start() throws Exception {
        Speaker speaker = Speaker.attach();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        show("splash", splash);

        Speaker.settle(1200);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainTaskActivity.class, next).setup().get();
        Speaker.settle(300);
        show("bluetooth", main);

        Speaker.settle(6000);
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        System.out.println("   speaker modes " + speaker.modes + ", mode " + speaker.modes.get(speaker.mode)
                + "; " + tabs.getTabCount() + " tabs");
        show("tabs", main);
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        Door1.collect(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            Door1.collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("   dialog on top: " + texts);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/frontdoor2-" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   saved " + file.getAbsolutePath());
    }
}
