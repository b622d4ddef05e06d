package com.ba.pictureselector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The uni-app runtime's part in tests: a page (a FragmentActivity, as uni-app's), the Manager on
 * it, and a user's hands.
 */
class UniHost {
    /**
     * Static, so it holds across tests in the same JVM, as the picker's own last-call time does.
     */
    private static long lastCall;
    final FragmentActivity page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    final Manager manager = new Manager();

    UniHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so that the module finds every storage, media and camera permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The Manager reaches its page through this instance.
        manager.mUniSDKInstance = new AbsSDKInstance(page);
        // Without this tick, the first call of a test could fall within 600 ms of the previous
        // test's last call and be ignored.
        tick();
    }

    /** Builds the screen that the module started from the page. */
    Activity openStarted() {
        // Takes the next started intent, so each call uses up one. The screen is then built from
        // that intent's class and run through setup.
        Intent intent = shadowOf(page).getNextStartedActivity();
        Activity screen = (Activity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
        idle();
        return screen;
    }

    void click(Activity screen, int id) {
        // Ticks first, so a click made right after a screen opens is not ignored.
        tick();
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * PictureSelector ignores a call within 600 ms of its last one, whose time it keeps across
     * tests while each test's clock starts again: move the clock a second past the last call.
     */
    private static void tick() {
        long now = SystemClock.elapsedRealtime();
        // For example, with the last call at 5000 and the clock at 100, the clock moves 4900 +
        // 1000 to 6000. A clock already past the last call moves 1000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(lastCall - now, 0) + 1000));
        lastCall = SystemClock.elapsedRealtime();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // At most 400 rounds of 25 ms, about 10 s. It then returns without failing and leaves the
        // failure to the caller's assertion.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a picture of noise into the app's files, PNG for a .png name, else JPEG. */
    String image(String name, int width, int height) throws IOException {
        File file = new File(page.getFilesDir(), name);
        // Seeded with the name's hash, so the same name gives the same pixels on every run.
        Random random = new Random(name.hashCode());
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Random colours, with the top byte forced to fully opaque alpha.
            pixels[i] = random.nextInt() | 0xff000000;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent must name its component; for an implicit intent, getComponent gives null
            // and this throws.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
