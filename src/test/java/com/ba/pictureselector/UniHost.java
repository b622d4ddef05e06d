package com.ba.pictureselector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The uni-app runtime's part in tests: a page Activity, the Manager on it, and a user's hands. */
class UniHost {
    final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    final Manager manager = new Manager();

    UniHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        manager.mUniSDKInstance = new AbsSDKInstance(page);
        // PictureSelector ignores a call within 600 ms of the last one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    /** Builds the screen that the module started from the page. */
    Activity openStarted() {
        Intent intent = shadowOf(page).getNextStartedActivity();
        Activity screen = (Activity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
        idle();
        return screen;
    }

    void click(Activity screen, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a JPEG of the given size into the app's files and answers its path. */
    String jpeg(String name, int width, int height) throws IOException {
        File file = new File(page.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
