/*
 * Plays the system's part in starting the app under Robolectric, with the main looper and shadows
 * standing in for the device. The update service is built and registered for binding once. Then,
 * for each of two runs, the test resolves the single launcher entry and sets up that activity.
 * Each activity that finishes is followed to the next one it started, until one stays on screen.
 * That screen's visible texts are printed, it is drawn to a PNG, and it is destroyed so the next
 * run starts from the launcher again.
 */
package com.obdalio.headuckblocker;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalio.headuckblocker.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: find the launcher activity in the manifest as the system
 * launcher does, start it, follow it to the screen it opens, print that screen's visible texts and
 * draw it to target/screen.png. It starts the app twice: a fresh install, then a second start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppExample {

    @Test
    public void startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system side of bindService: the update service the main screen binds.
        Service updateService = Robolectric.buildService(UpdateService.class).create().get();
        // This registration hands any bindService call for UpdateService the binder of the service
        // built above, so the main screen's connection gets a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), updateService.onBind(new Intent()));
        for (String run : new String[]{"first start", "second start"}) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The query matches only MAIN/LAUNCHER activities of the app's own package.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
            // Exactly one launcher entry must be declared; with none or several the test fails
            // here rather than picking one.
            assertEquals(1, found.size());
            ComponentName launcher = new ComponentName(found.get(0).activityInfo.packageName,
                    found.get(0).activityInfo.name);
            // The launcher adds NEW_TASK, so the first activity sees the same flags as a real
            // start from the home screen.
            launch.setComponent(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Each activity the app starts is started in turn, until one stays on screen.
            ActivityController<? extends Activity> controller = start(launch);
            // An activity that calls finish() during setup reports isFinishing afterwards, and
            // getNextStartedActivity pops the intent it started. If a finishing activity started
            // nothing, or started an intent without a component, start throws
            // NullPointerException.
            while (controller.get().isFinishing()) {
                controller = start(shadowOf(app).getNextStartedActivity());
            }
            Activity shown = controller.get();
            // Runs work posted during setup, such as service connection callbacks, before the
            // screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = shown.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(screen, texts);
            System.out.println(run + ": " + launcher.getClassName() + " opened "
                    + shown.getClass().getName() + "\n" + texts);

            // setup has already laid out the decor view; a zero width or height would make
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist. The second run overwrites the file, so only
            // the second start's screen is kept.
            try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The check comes after the print and the PNG, so a wrong screen is still recorded
            // before the test fails.
            assertEquals(MainActivity.class, shown.getClass());
            // The user leaves the app before it is started again.
            controller.pause().stop().destroy();
        }
    }

    /**
     * The class comes from the intent's explicit component; setup drives the activity through
     * create, start, resume and making it visible.
     */
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or fully clipped view returns at once, so its whole subtree is skipped, even
        // children that would be visible on their own.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
