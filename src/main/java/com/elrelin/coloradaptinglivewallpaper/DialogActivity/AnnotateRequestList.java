package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import com.google.api.services.vision.v1.model.AnnotateImageRequest;

import java.util.ArrayList;

/**
 * The image request list for the safe-search batch. It also holds the activity.
 */
final class AnnotateRequestList extends ArrayList<AnnotateImageRequest> {
    final MyProfileDialogActivity activity;

    AnnotateRequestList(MyProfileDialogActivity activity) {
        this.activity = activity;
    }
}
