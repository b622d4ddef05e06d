/*
 * Drives Manager.selectPicture and Manager.preview as a uni-app page would. Options go in as
 * fastjson objects, the screen is built from the intent the page started, and the test reads the
 * JSON answer that the callback receives. Applied options are checked on the SelectorConfig held
 * by SelectorProviders, which each call overwrites. Cropping, compressing and camera results
 * finish off the main thread, so those tests wait on the answer slot.
 */
package com.ba.pictureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.luck.lib.camerax.PictureCameraActivity;
import com.luck.lib.camerax.SimpleCameraX;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    /**
     * A one-element slot lets the callback lambdas store the answer; pick clears it first, so
     * waiting ends only on a fresh answer.
     */
    private final JSONObject[] answer = new JSONObject[1];

    /**
     * Builds the JSON text of one selected entry, with the path spliced in as is and the MIME type
     * fixed to JPEG.
     */
    private static String item(String path) {
        return "{\"path\":\"" + path + "\",\"mimeType\":\"image/jpeg\"}";
    }

    /**
     * Reads the configuration from the SelectorProviders singleton, so its values reflect the
     * latest call made on the Manager.
     */
    private static SelectorConfig config() {
        return SelectorProviders.getInstance().getSelectorConfig();
    }

    @Test
    public void galleryOpensOnTheSelectedListAndConfirmAnswersIt() throws Exception {
        UniHost host = new UniHost();
        String path = host.image("a.jpg", 40, 30);
        // selectedList is itself a JSON string nested in the options, quoted with single quotes
        // that fastjson's lenient parser accepts.
        host.manager.selectPicture(JSON.parseObject("{max: 3, gif: true, language: 2, selectedList: '["
                + item(path) + "]'}"), data -> answer[0] = (JSONObject) data);
        Activity picker = host.openStarted();

        // One preselected item against max 3 shows on the preview button as 1/3.
        assertEquals("导入(1/3)", ((TextView) picker.findViewById(R.id.ps_tv_preview)).getText().toString());
        assertEquals(3, config().maxSelectNum);
        assertTrue(config().isGif);
        assertEquals(2, config().language);

        // Confirming without touching the grid answers the preselected list unchanged, with msg
        // success.
        host.click(picker, R.id.ps_complete_select);
        assertEquals("success", answer[0].getString("msg"));
        assertEquals(path, answer[0].getJSONArray("data").getJSONObject(0).getString("path"));
    }

    @Test
    public void badSelectedListMediaTypeAndSingleOptions() throws Exception {
        UniHost host = new UniHost();
        // An unknown mediaType and a selectedList that is not JSON are both tolerated: the
        // selection comes out empty, the mode falls back to all media, and single sets single
        // selection.
        host.manager.selectPicture(JSON.parseObject("{mediaType: 7, single: true, selectedList: 'not json'}"),
                data -> answer[0] = (JSONObject) data);
        host.openStarted();

        assertEquals(0, config().getSelectedResult().size());
        assertEquals(SelectMimeType.ofAll(), config().chooseMode);
        assertEquals(SelectModeConfig.SINGLE, config().selectionMode);
    }

    @Test
    public void previewOpensTheListAtThePosition() throws Exception {
        UniHost host = new UniHost();
        String list = "[" + item(host.image("a.jpg", 40, 30)) + "," + item(host.image("b.jpg", 40, 30)) + "]";
        // position is zero-based, so 1 opens the second of two images and the title reads 2/2; no
        // callback is passed.
        host.manager.preview(JSON.parseObject("{position: 1, language: 2, selectedList: '" + list + "'}"), null);
        Activity screen = host.openStarted();

        assertEquals("2/2", ((TextView) screen.findViewById(R.id.ps_tv_title)).getText().toString());
        assertEquals(2, config().language);
    }

    /** Picks the pictures with the given options, confirms, and answers the items that come back. */
    private JSONArray pick(String options, String... names) throws Exception {
        answer[0] = null;
        UniHost host = new UniHost();
        JSONArray list = new JSONArray();
        for (String name : names) {
            // Names ending in .png get a 600 by 80 noise PNG, big enough for the 100 KB check in
            // the compress test; the others get a 120 by 80 JPEG, whose 1.5 ratio the crop tests
            // rely on.
            list.add(JSON.parseObject(item(host.image(name, name.endsWith(".png") ? 600 : 120, 80))));
        }
        JSONObject call = JSON.parseObject(options);
        // The list goes in as JSON text, the same form the options string used in the other tests.
        call.put("selectedList", list.toJSONString());
        host.manager.selectPicture(call, data -> answer[0] = (JSONObject) data);
        host.click(host.openStarted(), R.id.ps_complete_select);
        // Cropping and compressing run on worker threads, so the answer is awaited for up to 400
        // polls of 25 ms.
        UniHost.idleUntil(() -> answer[0] != null);
        return answer[0].getJSONArray("data");
    }

    private JSONObject pickOne(String options) throws Exception {
        return pick(options, "a.jpg").getJSONObject(0);
    }

    private float croppedRatio(String options) throws Exception {
        Bitmap cropped = BitmapFactory.decodeFile(pickOne(options).getString("cutPath"));
        return (float) cropped.getWidth() / cropped.getHeight();
    }

    @Test
    public void cropAnswersEachCroppedFile() throws Exception {
        // cropScale 1 must give a square crop for every item, and the two files must land on
        // different cut paths.
        JSONArray items = pick("{crop: true, cropScale: 1}", "a.jpg", "b.jpg");
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            assertTrue(item.getBooleanValue("cut"));
            Bitmap cropped = BitmapFactory.decodeFile(item.getString("cutPath"));
            assertEquals(cropped.getWidth(), cropped.getHeight());
        }
        assertNotEquals(items.getJSONObject(0).getString("cutPath"), items.getJSONObject(1).getString("cutPath"));
    }

    @Test
    public void cropAspectRatioRules() throws Exception {
        // Expected width over height for cropScale 0 to 5: scales 0, 3 and 5 expect 1.5, the same
        // as the 120 by 80 source, 1 is square, 2 is 3:4 and 4 is 16:9. The 0.02 tolerance absorbs
        // whole-pixel rounding of the crop.
        float[] expected = {3 / 2f, 1, 3 / 4f, 3 / 2f, 16 / 9f, 3 / 2f};
        for (int scale = 0; scale <= 5; scale++) {
            assertEquals("cropScale " + scale, expected[scale], croppedRatio("{crop: true, cropScale: " + scale + "}"), 0.02);
        }
        // cropScaleX and cropScaleY win over cropScale 1, giving 4:5, that is 0.8.
        assertEquals(4 / 5f, croppedRatio("{crop: true, cropScale: 1, cropScaleX: 4, cropScaleY: 5}"), 0.02);
    }

    @Test
    public void compressRenamesLargeFilesAndLeavesSmallOnes() throws Exception {
        // large.png is a 600 by 80 noise PNG and small.jpg a 120 by 80 JPEG; only the first gets a
        // separate compressed file.
        JSONArray items = pick("{compress: true}", "large.png", "small.jpg");
        File large = new File(items.getJSONObject(0).getString("path"));
        assertTrue(large.length() > 100 * 1024);
        String compressed = new File(items.getJSONObject(0).getString("compressPath")).getName();
        // The compressed file carries a CMP_ prefix and keeps the .png extension, while an
        // untouched file reports its own path as compressPath.
        assertTrue(compressed, compressed.startsWith("CMP_") && compressed.endsWith(".png"));
        JSONObject small = items.getJSONObject(1);
        assertEquals(small.getString("path"), small.getString("compressPath"));
    }

    /** Opens the camera through selectPicture and answers the camera screen's intent. */
    private Intent openCamera(UniHost host, String options) {
        // The camera is started for a result, so its intent is read with
        // getNextStartedActivityForResult instead of being built through openStarted.
        host.manager.selectPicture(JSON.parseObject(options), data -> answer[0] = (JSONObject) data);
        UniHost.idle();
        return shadowOf(host.page).getNextStartedActivityForResult().intent;
    }

    @Test
    public void onlyCameraTakesThePictureFromTheSystemCamera() throws Exception {
        UniHost host = new UniHost();
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera";
        cameraApp.activityInfo.name = "camera.Capture";
        // Registering an app for ACTION_IMAGE_CAPTURE makes the capture intent resolve in
        // Robolectric's package manager.
        shadowOf(host.page.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        Intent intent = openCamera(host, "{onlyCamera: true, mediaType: 1}");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());

        // Plays the camera app's part by writing a 60 by 40 JPEG to the EXTRA_OUTPUT Uri the
        // module supplied, then returning RESULT_OK.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = host.page.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(new File(host.image("shot.jpg", 60, 40)).toPath()));
        }
        shadowOf(host.page).receiveResult(intent, Activity.RESULT_OK, new Intent());
        UniHost.idleUntil(() -> answer[0] != null);
        assertEquals("success", answer[0].getString("msg"));
        JSONObject taken = answer[0].getJSONArray("data").getJSONObject(0);
        // The answered path is the output Uri's string, and the width of 60 is read from the
        // written picture.
        assertEquals(output.toString(), taken.getString("path"));
        assertEquals(60, taken.getIntValue("width"));
    }

    @Test
    public void customCameraStartsSimpleCameraXWithTheSettings() throws Exception {
        UniHost host = new UniHost();
        Intent intent = openCamera(host, "{onlyCamera: true, mediaType: 1, customCamera: true, cameraFocus: false, cameraZoom: true}");
        assertEquals(PictureCameraActivity.class.getName(), intent.getComponent().getClassName());
        // Frame rate 25 and bit rate 3 MiB, 3145728, are expected although the options set
        // neither, while cameraFocus false and cameraZoom true map to manual focus off and zoom
        // preview on.
        assertEquals(25, intent.getIntExtra(SimpleCameraX.EXTRA_VIDEO_FRAME_RATE, 0));
        assertEquals(3 * 1024 * 1024, intent.getIntExtra(SimpleCameraX.EXTRA_VIDEO_BIT_RATE, 0));
        assertFalse(intent.getBooleanExtra(SimpleCameraX.EXTRA_MANUAL_FOCUS, true));
        assertTrue(intent.getBooleanExtra(SimpleCameraX.EXTRA_ZOOM_PREVIEW, false));

        String shot = host.image("shot.jpg", 60, 40);
        // The custom camera reports its picture as a file Uri in EXTRA_OUTPUT, and realPath must
        // be that file's plain path.
        shadowOf(host.page).receiveResult(intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(shot))));
        UniHost.idleUntil(() -> answer[0] != null);
        assertEquals(shot, answer[0].getJSONArray("data").getJSONObject(0).getString("realPath"));
    }
}
