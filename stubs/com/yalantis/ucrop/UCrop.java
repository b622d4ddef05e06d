/*
 * Small working replacement of uCrop (LuckSiege's fork, com.yalantis.ucrop), which no registry
 * serves. It has no crop screen: start() loads each image through the image engine, crops it
 * centred to the options' aspect ratio (-1:-1, free, or none keeps the whole image), writes it to
 * the destination as JPEG and hands the result to the fragment as a crop screen would, under the
 * com.yalantis.ucrop.* extras. The options that only style the screen are taken and not used.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the lists of sources and outputs in start, then cropNext crops them one at a time,
 * calling itself again from the image engine's callback and using the count of finished results as
 * the next index. crop cuts the centred region, writes it and records its size and offsets.
 * resultIntent puts a single result into separate extras, or several results into one JSON array
 * string. setImageEngine must come before start, since cropNext calls the engine without a check.
 * With several paths, outputs go beside the destination as index_name, for example 0_out.jpg.
 */
public class UCrop {
    public static final int RESULT_ERROR = 96;
    private static final String EXTRA_PREFIX = "com.yalantis.ucrop";
    public static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
    public static final String EXTRA_OUTPUT_CROP_ASPECT_RATIO = EXTRA_PREFIX + ".CropAspectRatio";
    public static final String EXTRA_OUTPUT_IMAGE_WIDTH = EXTRA_PREFIX + ".ImageWidth";
    public static final String EXTRA_OUTPUT_IMAGE_HEIGHT = EXTRA_PREFIX + ".ImageHeight";
    public static final String EXTRA_OUTPUT_OFFSET_X = EXTRA_PREFIX + ".OffsetX";
    public static final String EXTRA_OUTPUT_OFFSET_Y = EXTRA_PREFIX + ".OffsetY";
    public static final String EXTRA_ERROR = EXTRA_PREFIX + ".Error";

    private final Uri source;
    private final Uri destination;
    private final ArrayList<String> dataSource;
    private Options options = new Options();
    private UCropImageEngine imageEngine;

    private UCrop(Uri source, Uri destination, ArrayList<String> dataSource) {
        this.source = source;
        this.destination = destination;
        this.dataSource = dataSource == null ? new ArrayList<>() : dataSource;
    }

    public static UCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
        return new UCrop(source, destination, dataSource);
    }

    public UCrop withOptions(Options options) {
        this.options = options;
        return this;
    }

    public void setImageEngine(UCropImageEngine engine) {
        this.imageEngine = engine;
    }

    /** Crops one image, or each image of the data source when there are several. */
    public void start(Context context, Fragment fragment, int requestCode) {
        List<Uri> sources = new ArrayList<>();
        List<Uri> outputs = new ArrayList<>();
        if (dataSource.size() > 1) {
            File dir = new File(destination.getPath()).getParentFile();
            for (int i = 0; i < dataSource.size(); i++) {
                String path = dataSource.get(i);
                sources.add(path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
                outputs.add(Uri.fromFile(new File(dir, i + "_" + destination.getLastPathSegment())));
            }
        } else {
            sources.add(source);
            outputs.add(destination);
        }
        cropNext(context, fragment, requestCode, sources, outputs, new ArrayList<>());
    }

    private void cropNext(Context context, Fragment fragment, int requestCode, List<Uri> sources,
                          List<Uri> outputs, List<JSONObject> results) {
        int index = results.size();
        if (index == sources.size()) {
            // Unlike uCrop, which starts its crop activity and has the system deliver the result,
            // this calls the fragment's onActivityResult itself, on whatever thread the engine's
            // callback runs.
            fragment.onActivityResult(requestCode, Activity.RESULT_OK, resultIntent(results, outputs));
            return;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        imageEngine.loadImage(context, sources.get(index), maxSize, maxSize, bitmap -> {
            try {
                if (bitmap == null) {
                    throw new IOException("image not loaded: " + sources.get(index));
                }
                results.add(crop(bitmap, outputs.get(index)));
            } catch (IOException | JSONException e) {
                fragment.onActivityResult(requestCode, RESULT_ERROR, new Intent().putExtra(EXTRA_ERROR, e));
                return;
            }
            cropNext(context, fragment, requestCode, sources, outputs, results);
        });
    }

    private JSONObject crop(Bitmap bitmap, Uri output) throws IOException, JSONException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (options.aspectRatioX > 0 && options.aspectRatioY > 0) {
            float ratio = options.aspectRatioX / options.aspectRatioY;
            if ((float) width / height > ratio) {
                width = Math.round(height * ratio);
            } else {
                height = Math.round(width / ratio);
            }
        }
        int offsetX = (bitmap.getWidth() - width) / 2;
        int offsetY = (bitmap.getHeight() - height) / 2;
        Bitmap cropped = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new JSONObject()
                .put("outPutPath", output.getPath())
                .put("imageWidth", width)
                .put("imageHeight", height)
                .put("offsetX", offsetX)
                .put("offsetY", offsetY)
                .put("aspectRatio", (double) width / height);
    }

    private static Intent resultIntent(List<JSONObject> results, List<Uri> outputs) {
        Intent intent = new Intent();
        if (results.size() > 1) {
            return intent.putExtra(EXTRA_OUTPUT_URI, new JSONArray(results).toString());
        }
        JSONObject result = results.get(0);
        return intent.putExtra(EXTRA_OUTPUT_URI, outputs.get(0))
                .putExtra(EXTRA_OUTPUT_IMAGE_WIDTH, result.optInt("imageWidth"))
                .putExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, result.optInt("imageHeight"))
                .putExtra(EXTRA_OUTPUT_OFFSET_X, result.optInt("offsetX"))
                .putExtra(EXTRA_OUTPUT_OFFSET_Y, result.optInt("offsetY"))
                .putExtra(EXTRA_OUTPUT_CROP_ASPECT_RATIO, (float) result.optDouble("aspectRatio"));
    }

    /** The crop settings. Only the aspect ratio changes the output; the rest style a screen. */
    public static class Options {
        float aspectRatioX;
        float aspectRatioY;

        public void withAspectRatio(float x, float y) {
            aspectRatioX = x;
            aspectRatioY = y;
        }

        public void setHideBottomControls(boolean hide) {
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
        }

        public void setShowCropFrame(boolean show) {
        }

        public void setShowCropGrid(boolean show) {
        }

        public void setCircleDimmedLayer(boolean circle) {
        }

        public void isCropDragSmoothToCenter(boolean smooth) {
        }

        public void setSkipCropMimeType(String... mimeTypes) {
        }

        public void isForbidCropGifWebp(boolean forbid) {
        }

        public void isForbidSkipMultipleCrop(boolean forbid) {
        }

        public void setMaxScaleMultiplier(float multiplier) {
        }

        public void isDarkStatusBarBlack(boolean black) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setToolbarColor(int color) {
        }

        public void setToolbarWidgetColor(int color) {
        }
    }
}
