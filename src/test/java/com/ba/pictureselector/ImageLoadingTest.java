/*
 * Checks that GlideEngine puts a decoded image into a view, and that
 * ImageLoaderUtils.assertValidRequest admits a live activity or the application but refuses a
 * finishing or destroyed activity.
 */
package com.ba.pictureselector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {
    @Test
    public void glideEngineLoadsIntoTheView() throws Exception {
        UniHost host = new UniHost();
        ImageView view = new ImageView(host.page);
        // The 40 by 30 noise JPEG goes through the grid path, so it is decoded at 200 by 200 and
        // centre-cropped.
        GlideEngine.createGlideEngine().loadGridImage(host.page, host.image("a.jpg", 40, 30), view);
        // Glide decodes on its own threads and posts the result back to the main looper, so the
        // test polls instead of asserting at once.
        UniHost.idleUntil(() -> view.getDrawable() != null);
        assertNotNull(view.getDrawable());
    }

    @Test
    public void loadsForAFinishingOrDestroyedActivityAreSkipped() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        assertTrue(ImageLoaderUtils.assertValidRequest(activity));
        activity.finish();
        assertFalse(ImageLoaderUtils.assertValidRequest(activity));
        controller.destroy();
        // A ContextWrapper around the destroyed activity must be refused as well.
        assertFalse(ImageLoaderUtils.assertValidRequest(new ContextWrapper(activity)));
        assertTrue(ImageLoaderUtils.assertValidRequest(RuntimeEnvironment.getApplication()));

        // Glide.with would throw for the destroyed activity.
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The view has the application context, so only the activity handed to loadImage decides
        // whether the load runs; a null drawable shows that it was skipped.
        GlideEngine.createGlideEngine().loadImage(activity, "a.jpg", view);
        assertNull(view.getDrawable());
    }
}
