package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.graphics.Bitmap;

import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The image request list for the safe-search batch: one request carrying the photo as JPEG with
 * the SAFE_SEARCH_DETECTION feature. It also holds the activity.
 */
final class AnnotateRequestList extends ArrayList<AnnotateImageRequest> {
    final MyProfileDialogActivity activity;

    AnnotateRequestList(MyProfileDialogActivity activity, Bitmap bitmap) {
        this.activity = activity;
        AnnotateImageRequest request = new AnnotateImageRequest();
        Image image = new Image();
        image.encodeContent(AppUtils.bitmapToJpegBytes(bitmap));
        request.setImage(image);
        Feature safeSearch = new Feature();
        safeSearch.setType("SAFE_SEARCH_DETECTION");
        request.setFeatures(Collections.singletonList(safeSearch));
        add(request);
    }
}
