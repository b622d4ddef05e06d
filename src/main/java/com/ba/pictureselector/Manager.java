/*
 * Bridges uni-app JavaScript to a media picker: selectPicture opens either a camera-only capture
 * or a gallery, and preview shows a list full screen. Both copy options from the JS object into
 * instance fields and then configure a selector model from those fields. Those fields are
 * therefore state shared across calls and with the inner engines. A confirmed selection goes back
 * to JS through onSelectedResult. Crop, compression and a custom camera plug in through inner
 * classes that the selector calls later, and the crop and camera ones read the module's fields at
 * that time.
 */
package com.ba.pictureselector;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.lib.camerax.CameraImageEngine;
import com.luck.lib.camerax.SimpleCameraX;
import com.luck.lib.camerax.listener.OnSimpleXPermissionDeniedListener;
import com.luck.lib.camerax.permissions.SimpleXPermissionUtil;
import com.luck.picture.lib.basic.PictureSelectionCameraModel;
import com.luck.picture.lib.basic.PictureSelectionModel;
import com.luck.picture.lib.basic.PictureSelectionPreviewModel;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.dialog.RemindDialog;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnCameraInterceptListener;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnQueryFilterListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.StyleUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;
import top.zibin.luban.OnRenameListener;

public class Manager extends UniModule {
    /**
     * Defaults hold only until a call carries the matching key. Nothing resets these fields
     * afterwards except selectedList, which is emptied whenever its key is missing.
     */
    boolean onlyCamera = false;
    //是否仅打开相机
    int mediaType = SelectMimeType.ofAll();
    //选择的媒体类型，大于3时为全部
    boolean single = false;
    //是否单选
    boolean singleBack = false;
    //单选时是否直接返回
    int max = 9;
    //最大选择数量限制
    int maxVideo = 1;
    //最大视频选择数量
    boolean compress = false;
    //是否压缩图片
    boolean crop = false;
    //是否裁剪
    int cropScale = 0;
    //裁剪比例 0、自由 1、1：1 2、3：4 3、3：2 4、16：9
    int cropScaleX = -1;
    //自定义裁剪宽比例
    int cropScaleY = -1;
    //自定义裁剪高比例
    boolean cropRound = false;
    //是否圆形裁剪
    boolean gif = false;
    //是否显示 gif
    int language = 0;
    //设置语言
    boolean slide = true;
    //是否开启滑动选择
    boolean isCamera = true;
    //是否开启照相机
    boolean isDisplayTimeAxis = false;
    //是否开启时间轴
    boolean isOriginalControl = false;
    //是否开启原图
    boolean isOpenClickSound = false;
    //是否开启点击声音
    boolean isMaxSelectEnabledMask = false;
    //	达到最大选择数时显示蒙层
    ArrayList<LocalMedia> selectedList = new ArrayList<>();

    //自定义相机
    boolean customCamera = false;
    //相机是否手动（点击）对焦
    boolean cameraFocus = true;
    //使用相机时是否开启双指缩放功能
    boolean cameraZoom = true;
    //自定义沙盒文件夹
    boolean customSandbox = false;
    //拒绝权限时是否显示说明弹窗
    boolean permissionDesc = false;

    /**
     * Shared by the gallery, the preview and the crop options. setNumStyle swaps in new bottom bar
     * and main styles on each gallery open, so a preview uses whatever the last selectPicture
     * left, or the default style if none ran.
     */
    PictureSelectorStyle selectorStyle = new PictureSelectorStyle();

    // 必须uni-app中的js代码进行触发
    @UniJSMethod(uiThread = true)
    public void selectPicture(JSONObject options, final UniJSCallback callback) {
        // With null options nothing is read, and selectedList also keeps its previous contents.
        if (options != null) {
            if (options.containsKey("onlyCamera")) {
                onlyCamera = options.getBooleanValue("onlyCamera");
            }

            //媒体类型
            if (options.containsKey("mediaType")) {
                mediaType = options.getIntValue("mediaType");
                // Values above 3 fall back to all media, so 7 becomes SelectMimeType.ofAll(). Zero
                // and negative values pass on unchanged.
                if (mediaType > 3) {
                    mediaType = SelectMimeType.ofAll();
                }
            }

            //是否单选
            if (options.containsKey("single")) {
                single = options.getBooleanValue("single");
            }

            //单选时是否直接返回
            if (options.containsKey("singleBack")) {
                singleBack = options.getBooleanValue("singleBack");
            }

            //最大选择数量限制
            if (options.containsKey("max")) {
                // Not range-checked. The same value becomes the selection cap and the count baked
                // into the bottom bar label.
                max = options.getIntValue("max");
            }

            //最大视频选择数量
            if (options.containsKey("maxVideo")) {
                maxVideo = options.getIntValue("maxVideo");
            }

            //是否压缩图片
            if (options.containsKey("compress")) {
                compress = options.getBooleanValue("compress");
            }

            //是否裁剪
            if (options.containsKey("crop")) {
                crop = options.getBooleanValue("crop");
            }

            //裁剪比例 0自适应 1、1：1 2、3：4 3、3：2 4、16：9
            if (options.containsKey("cropScale")) {
                // buildOptions consults this only when cropScaleX and cropScaleY are not both
                // positive.
                cropScale = options.getIntValue("cropScale");
            }

            //自定义裁剪宽比例
            if (options.containsKey("cropScaleX")) {
                cropScaleX = options.getIntValue("cropScaleX");
            }

            //自定义裁剪高比例
            if (options.containsKey("cropScaleY")) {
                cropScaleY = options.getIntValue("cropScaleY");
            }

            //是否圆形裁剪
            if (options.containsKey("cropRound")) {
                cropRound = options.getBooleanValue("cropRound");
            }

            //是否显示 gif
            if (options.containsKey("gif")) {
                gif = options.getBooleanValue("gif");
            }

            //设置语言
            if (options.containsKey("language")) {
                language = options.getIntValue("language");
            }

            //是否开启滑动选择
            if (options.containsKey("slide")) {
                slide = options.getBooleanValue("slide");
            }

            //是否开启照相机
            if (options.containsKey("isCamera")) {
                isCamera = options.getBooleanValue("isCamera");
            }

            //是否开启时间轴
            if (options.containsKey("isDisplayTimeAxis")) {
                isDisplayTimeAxis = options.getBooleanValue("isDisplayTimeAxis");
            }

            //是否开启原图
            if (options.containsKey("isOriginalControl")) {
                isOriginalControl = options.getBooleanValue("isOriginalControl");
            }

            //是否开启点击声音
            if (options.containsKey("isOpenClickSound")) {
                isOpenClickSound = options.getBooleanValue("isOpenClickSound");
            }

            //达到最大选择数时显示蒙层
            if (options.containsKey("isMaxSelectEnabledMask")) {
                isMaxSelectEnabledMask = options.getBooleanValue("isMaxSelectEnabledMask");

            }

            //自定义相机
            if (options.containsKey("customCamera")) {
                customCamera = options.getBooleanValue("customCamera");
            }

            //相机是否手动（点击）对焦
            if (options.containsKey("cameraFocus")) {
                cameraFocus = options.getBooleanValue("cameraFocus");
            }
            //使用相机时是否开启双指缩放功能
            if (options.containsKey("cameraZoom")) {
                cameraZoom = options.getBooleanValue("cameraZoom");
            }

            //传入已选中对象
            if (options.containsKey("selectedList")) {
                try {
                    // getString yields null for a null value, so replace throws and the catch
                    // resets the list. A malformed string or a parse failure ends the same way.
                    String selectedListString = options.getString("selectedList");
                    // Removes only that exact key with a false value and its trailing comma,
                    // before the text is mapped to LocalMedia.
                    selectedListString = selectedListString.replace("\"watermarkPath\":false,", "");
                    List<LocalMedia> temp = JSON.parseArray(selectedListString, LocalMedia.class);
                    // Clearing and refilling keeps the same list object. If parseArray returns
                    // null, addAll throws and the catch below replaces the list.
                    selectedList.clear();
                    selectedList.addAll(temp);
                } catch (Exception e) {

                    e.printStackTrace();
                    selectedList = new ArrayList<>();
                }

            } else {
                // A missing key empties the selection, unlike the other options, which keep their
                // earlier values.
                selectedList = new ArrayList<>();
            }
        }
        // In camera-only mode, only mediaType, crop, compress, language and customCamera (with its
        // focus, zoom, sandbox and permission settings) reach the camera model. Selection limits,
        // gif, slide and selectedList play no part here.
        if (onlyCamera) {
            PictureSelectionCameraModel pictureSelectionCameraModel = PictureSelector.create(mUniSDKInstance.getContext())
                    .openCamera(mediaType);

            pictureSelectionCameraModel.setCameraInterceptListener(getCustomCameraEvent());

            // Crop and compress engines are attached only when requested, and each is a new
            // instance per call.
            if (crop) {
                pictureSelectionCameraModel.setCropEngine(new ImageFileCropEngine());

            }

            if (compress) {
                pictureSelectionCameraModel.setCompressEngine(new ImageFileCompressEngine());
            }

            pictureSelectionCameraModel.setLanguage(language);

            // A confirmed result goes to the JS callback. A cancel runs the empty onCancel, so JS
            // gets no reply in that case.
            pictureSelectionCameraModel.forResult(new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(ArrayList<LocalMedia> result) {
                    onSelectedResult(callback, result);
                }

                @Override
                public void onCancel() {
                }
            });
        }
        else
        {
            PictureSelectionModel pictureSelectionModel = PictureSelector.create(mUniSDKInstance.getContext())
                    .openGallery(mediaType);

            // Rebuilds the numbered labels with the current max before the shared style object is
            // attached.
            setNumStyle(max);

            pictureSelectionModel.setSelectorUIStyle(selectorStyle);

            pictureSelectionModel.setImageEngine(GlideEngine.createGlideEngine());

            if (crop) {
                pictureSelectionModel.setCropEngine(new ImageFileCropEngine());

            }

            if (compress) {
                pictureSelectionModel.setCompressEngine(new ImageFileCompressEngine());
            }

            pictureSelectionModel.setCameraInterceptListener(getCustomCameraEvent());

            //分页时同步相册数量
            pictureSelectionModel.isPageSyncAlbumCount(true);

            pictureSelectionModel.setQueryFilterListener(new OnQueryFilterListener() {
                @Override
                public boolean onFilter(LocalMedia media) {
                    return false;
                }
            });

            // single only switches the mode. singleBack, set further down, decides whether a
            // single pick returns at once.
            pictureSelectionModel.setSelectionMode(single ? SelectModeConfig.SINGLE : SelectModeConfig.MULTIPLE);
            pictureSelectionModel.setLanguage(language);
            pictureSelectionModel.isDisplayTimeAxis(isDisplayTimeAxis);
            pictureSelectionModel.isOriginalControl(isOriginalControl);
            pictureSelectionModel.isDisplayCamera(isCamera);
            pictureSelectionModel.isOpenClickSound(isOpenClickSound);
            // GIF and WEBP are listed here and again in the UCrop options from buildOptions, so
            // both layers get the same skip list.
            pictureSelectionModel.setSkipCropMimeType(getNotSupportCrop());
            pictureSelectionModel.isFastSlidingSelect(slide);
            pictureSelectionModel.isPreviewFullScreenMode(true);
            pictureSelectionModel.isPreviewZoomEffect(true);
            pictureSelectionModel.isPreviewImage(true);
            pictureSelectionModel.isPreviewVideo(true);
            pictureSelectionModel.isPreviewAudio(true);
            pictureSelectionModel.isMaxSelectEnabledMask(isMaxSelectEnabledMask);
            pictureSelectionModel.isDirectReturnSingle(singleBack);
            // max caps the whole selection, and maxVideo caps videos within it.
            pictureSelectionModel.setMaxSelectNum(max);
            pictureSelectionModel.setMaxVideoSelectNum(maxVideo);
            pictureSelectionModel.isGif(gif);


            // Hands the parsed or carried-over list to the gallery as its current selection.
            if (selectedList != null) {
                pictureSelectionModel.setSelectedData(selectedList);
            }

            // Same handling as the camera path: results reach JS through onSelectedResult, and a
            // cancel gets no reply.
            pictureSelectionModel.forResult(new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(ArrayList<LocalMedia> result) {
                    onSelectedResult(callback, result);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Replaces the shared style's bottom bar and main style every time. %1$d is a format
     * placeholder for the first integer argument, left for the selector to fill, while maxCount is
     * fixed as text. With max 9 the label reads 导入(%1$d/9), which becomes 导入(3/9) once filled with
     * 3.
     */
    private void setNumStyle(int maxCount) {

        BottomNavBarStyle numberBottomNavBarStyle = new BottomNavBarStyle();
        numberBottomNavBarStyle.setBottomPreviewNormalText("导入");
        numberBottomNavBarStyle.setBottomPreviewSelectText("导入(%1$d/" + maxCount + ")");
        numberBottomNavBarStyle.setCompleteCountTips(false);

        SelectMainStyle numberSelectMainStyle = new SelectMainStyle();

        numberSelectMainStyle.setSelectNumberStyle(true);
        numberSelectMainStyle.setPreviewSelectNumberStyle(true);
        numberSelectMainStyle.setSelectBackground(R.drawable.ba_ps_green_num_selector);
        numberSelectMainStyle.setSelectText("完成");

        selectorStyle.setBottomBarStyle(numberBottomNavBarStyle);
        selectorStyle.setSelectMainStyle(numberSelectMainStyle);

    }

    /**
     * Wraps the picked items as the data array next to a fixed success message. This is the only
     * place a selection reaches the JS callback.
     */
    private void onSelectedResult(UniJSCallback callback, ArrayList<LocalMedia> result) {
        JSONObject jo = new JSONObject();
        jo.put("data", result);
        jo.put("msg", "success");
        callback.invoke(jo);
    }

    /**
     * Opens a full-screen preview of selectedList starting at position, which is 0 when absent. A
     * language sent here is stored and carries into later selectPicture calls.
     */
    @UniJSMethod(uiThread = true)
    public void preview(JSONObject options, final UniJSCallback callback) {
        int position = 0;
        if (options != null) {
            if (options.containsKey("position")) {
                position = options.getIntValue("position");
            }
            if (options.containsKey("language")) {
                language = options.getIntValue("language");
            }

            //传入已选中对象
            if (options.containsKey("selectedList")) {
                try {
                    String selectedListString = options.getString("selectedList");
                    selectedListString = selectedListString.replace("\"watermarkPath\":false,", "");
                    List<LocalMedia> temp = JSON.parseArray(selectedListString, LocalMedia.class);
                    selectedList.clear();
                    selectedList.addAll(temp);

                } catch (Exception e) {

                    e.printStackTrace();
                    selectedList = new ArrayList<>();
                }

            } else {
                // Without a selectedList key, the preview receives an empty list.
                selectedList = new ArrayList<>();
            }
        }

        // selectorStyle and language come from instance state, so a preview after selectPicture
        // shows that call's bottom bar labels.
        PictureSelectionPreviewModel pictureSelectionPreviewModel = PictureSelector.create(mUniSDKInstance.getContext())
                .openPreview();
        pictureSelectionPreviewModel.setImageEngine(GlideEngine.createGlideEngine());
        pictureSelectionPreviewModel.setSelectorUIStyle(selectorStyle);

        pictureSelectionPreviewModel.setLanguage(language);
        pictureSelectionPreviewModel.isPreviewFullScreenMode(true);

        // position indexes into selectedList, and the library receives the same list object this
        // module keeps.
        pictureSelectionPreviewModel.startActivityPreview(position, false, selectedList);
    }

    /**
     * Builds fresh UCrop options at every crop start, so the result reflects field values from the
     * most recent selectPicture call.
     */
    private UCrop.Options buildOptions() {
        UCrop.Options options = new UCrop.Options();

        options.setHideBottomControls(false);

        options.setFreeStyleCropEnabled(false);

        options.setShowCropFrame(true);

        options.setShowCropGrid(true);

        options.setCircleDimmedLayer(cropRound);


        // A custom ratio applies only when both parts are positive. cropScaleX 4 with cropScaleY 5
        // gives 4:5, while 4 with 0 falls through to cropScale. A cropScale outside 0 to 4 sets no
        // ratio at all.
        if (cropScaleX > 0 && cropScaleY > 0) {
            options.withAspectRatio(cropScaleX, cropScaleY);
        } else {
            switch (cropScale) {

                case 1: {
                    options.withAspectRatio(1, 1);
                    break;
                }
                case 2: {
                    options.withAspectRatio(3, 4);
                    break;
                }
                case 3: {
                    options.withAspectRatio(3, 2);
                    break;
                }
                case 4: {
                    options.withAspectRatio(16, 9);
                    break;
                }
                case 0: {
                    options.withAspectRatio(-1, -1);
                    break;
                }
            }
        }

        options.isCropDragSmoothToCenter(false);

        options.setSkipCropMimeType(getNotSupportCrop());

        options.isForbidCropGifWebp(false);

        options.isForbidSkipMultipleCrop(false);

        // Lets the user zoom up to 100 times the base scale.
        options.setMaxScaleMultiplier(100);

        // Colors come from the shared style only when its main style has a non-zero status bar
        // color; otherwise grey bars and white widgets are used. After setNumStyle, the main style
        // is a fresh SelectMainStyle, so the branch taken depends on that object's defaults.
        if ((selectorStyle != null && selectorStyle.getSelectMainStyle().getStatusBarColor() != 0)) {
            SelectMainStyle mainStyle = selectorStyle.getSelectMainStyle();
            boolean isDarkStatusBarBlack = mainStyle.isDarkStatusBarBlack();
            int statusBarColor = mainStyle.getStatusBarColor();
            options.isDarkStatusBarBlack(isDarkStatusBarBlack);
            // An invalid style color falls back to grey for both the status bar and the toolbar.
            // An invalid title color falls back to white widgets.
            if (StyleUtils.checkStyleValidity(statusBarColor)) {
                options.setStatusBarColor(statusBarColor);
                options.setToolbarColor(statusBarColor);
            } else {
                options.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.ps_color_grey));
                options.setToolbarColor(ContextCompat.getColor(getContext(), R.color.ps_color_grey));
            }
            TitleBarStyle titleBarStyle = selectorStyle.getTitleBarStyle();
            if (StyleUtils.checkStyleValidity(titleBarStyle.getTitleTextColor())) {
                options.setToolbarWidgetColor(titleBarStyle.getTitleTextColor());
            } else {
                options.setToolbarWidgetColor(ContextCompat.getColor(getContext(), R.color.ps_color_white));
            }
        } else {
            options.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.ps_color_grey));
            options.setToolbarColor(ContextCompat.getColor(getContext(), R.color.ps_color_grey));
            options.setToolbarWidgetColor(ContextCompat.getColor(getContext(), R.color.ps_color_white));
        }


        return options;
    }

    /**
     * 不需要裁剪的类型
     *
     * @return Mime Type
     */
    private String[] getNotSupportCrop() {
        // Returns a new array on each call, used by both the gallery model and the UCrop options.
        return new String[]{PictureMimeType.ofGIF(),PictureMimeType.ofWEBP()};
    }

    /**
     * Null when customCamera is false, so no interceptor is installed. Otherwise it is a fresh
     * listener that reads the camera fields when the camera opens.
     */
    private OnCameraInterceptListener getCustomCameraEvent() {


        return customCamera ? new MeOnCameraInterceptListener() : null;
    }

    /**
     * 配置自定义沙盒文件路径
     */
    private String getSandboxCameraOutputPath() {
        // With customSandbox set, this ensures a Sandbox folder exists under the app's external
        // files directory and returns its path with a trailing separator. Otherwise it returns an
        // empty string for the camera output directory.
        if (customSandbox) {
            File externalFilesDir = getContext().getExternalFilesDir("");
            File customFile = new File(externalFilesDir.getAbsolutePath(), "Sandbox");
            if (!customFile.exists()) {
                customFile.mkdirs();
            }
            return customFile.getAbsolutePath() + File.separator;
        }
        return "";
    }

    /**
     * The uni instance's context. buildOptions and the sandbox path read colors and directories
     * through it.
     */
    public Context getContext() {
        return mUniSDKInstance.getContext();
    }

    /**
     * 自定义拒绝权限事件
     */
    private OnSimpleXPermissionDeniedListener getSimpleXPermissionDeniedListener() {
        // Null unless permissionDesc is set. When it is set, a denial shows the explanatory dialog
        // below.
        return permissionDesc ? new MeOnSimpleXPermissionDeniedListener() : null;
    }

    /**
     * Static, so it keeps no link to the module, and it builds a new dialog for each denial.
     */
    private static class MeOnSimpleXPermissionDeniedListener implements OnSimpleXPermissionDeniedListener {
        @Override
        public void onDenied(Context context, String permission, int requestCode) {
            // RECORD_AUDIO gets the microphone text, and every other permission gets the camera
            // text.
            String content = TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO) ?
                    "缺少麦克风权限\n可能会导致录视频无法采集声音" : "缺少相机权限\n可能会导致不能使用摄像头功能";
            RemindDialog dialog = RemindDialog.buildDialog(context, content);
            dialog.setButtonText("去设置");
            dialog.setButtonTextColor(0xff7D7DFF);
            dialog.setContentTextColor(0xff333333);
            dialog.setOnDialogClickListener(new RemindDialog.OnDialogClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires context to be an Activity and throws otherwise. The same
                    // requestCode is passed on to the settings screen.
                    SimpleXPermissionUtil.goIntentSetting((Activity) context, requestCode);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * 裁剪
     */
    private class ImageFileCropEngine implements CropFileEngine {
        /**
         * Runs when the selector asks to crop. Options are built at that moment from the module's
         * current fields, and dataSource goes to UCrop along with the source and destination URIs.
         */
        @Override
        public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri,
                                ArrayList<String> dataSource, int requestCode) {

            UCrop.Options options =buildOptions();

            UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSource);
            uCrop.withOptions(options);
            uCrop.setImageEngine(new UCropImageEngine() {
                        @Override
                        public void loadImage(Context context, String url, ImageView imageView) {
                            // Skips the load when the context's activity is finishing or
                            // destroyed. Thumbnails that do load are sized to 180 by 180 pixels.
                            if (!ImageLoaderUtils.assertValidRequest(context)) {
                                return;
                            }
                            Glide.with(context)
                                    .load(url)
                                    .override(180, 180)
                                    .into(imageView);
                        }

                        @Override
                        public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, OnCallbackListener<Bitmap> call) {
                            // Loads a bitmap bounded by maxWidth and maxHeight and hands it to
                            // call, which may be null.
                            Glide.with(context)
                                    .asBitmap()
                                    .load(url)
                                    .override(maxWidth, maxHeight)
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource,
                                                                    @Nullable Transition<? super Bitmap> transition) {
                                            if (call != null) {
                                                call.onCall(resource);
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                            // A cleared target reports null to the listener; a
                                            // ready bitmap is the only other outcome it receives.
                                            if (call != null) {
                                                call.onCall(null);
                                            }
                                        }
                                    });
                        }
                    });
            // Starts UCrop from the fragment's host activity with the selector's requestCode.
            // requireActivity throws if the fragment is not attached.
            uCrop.start(fragment.requireActivity(), fragment, requestCode);
        }
    }

    /**
     * An inner, non-static class, so each camera open reads cameraFocus, cameraZoom, customSandbox
     * and permissionDesc as they stand at that moment.
     */
    private class MeOnCameraInterceptListener implements OnCameraInterceptListener {

        @Override
        public void openCamera(Fragment fragment, int cameraMode, int requestCode) {

            SimpleCameraX camera = SimpleCameraX.of();
            camera.isAutoRotation(true);
            camera.setCameraMode(cameraMode);
            // Records at 25 frames per second, and the bit rate below is 3 * 1024 * 1024 =
            // 3,145,728 bits per second.
            camera.setVideoFrameRate(25);
            camera.setVideoBitRate(3 * 1024 * 1024);
            camera.isDisplayRecordChangeTime(true);
            camera.isManualFocusCameraPreview(cameraFocus);
            camera.isZoomCameraPreview(cameraZoom);
            // Receives an empty string when customSandbox is off.
            camera.setOutputPathDir(getSandboxCameraOutputPath());
            camera.setPermissionDeniedListener(getSimpleXPermissionDeniedListener());

            // Loads previews with Glide directly, without the destroyed-activity check used in the
            // crop engine.
            camera.setImageEngine(new CameraImageEngine() {
                @Override
                public void loadImage(Context context, String url, ImageView imageView) {
                    Glide.with(context).load(url).into(imageView);
                }
            });
            camera.start(fragment.requireActivity(), fragment, requestCode);
        }
    }

    /**
     * 自定义压缩
     */
    private static class ImageFileCompressEngine implements CompressFileEngine {

        /**
         * 压缩
         */
        @Override
        public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
            // Luban leaves files below about 100 KB uncompressed. Each source is reported
            // separately through the listener, keyed by its source string.
            Luban.with(context).load(source).ignoreBy(100)
                    .setRenameListener(new OnRenameListener() {
                        @Override
                        public String rename(String filePath) {
                            // The suffix comes from the last dot anywhere in the path, or is .jpg
                            // when there is no dot. For example, /x/photo.png yields a generated
                            // CMP_ name ending in .png.
                            int indexOf = filePath.lastIndexOf(".");
                            String postfix = indexOf != -1 ? filePath.substring(indexOf) : ".jpg";
                            return DateUtils.getCreateFileName("CMP_") + postfix;
                        }
                    }).setCompressListener(new OnNewCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(String source, File compressFile) {
                            // Each success maps the source to the compressed file's absolute path.
                            if (call != null) {
                                call.onCallback(source, compressFile.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onError(String source, Throwable e) {
                            // A failure maps the source to a null path, which the caller receives
                            // instead of the exception.
                            if (call != null) {
                                call.onCallback(source, null);
                            }
                        }
                    }).launch();
        }
    }

}
