/*
 * Prepares each Cloud Vision request before it is sent. The base initializer applies the API key,
 * then two Android headers are added: the package name taken from AppUtils.getKeyString() and that
 * package's signing certificate hash from SignatureUtils.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.SignatureUtils;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;

import java.io.IOException;

final class CloudVisionInitializer extends VisionRequestInitializer {
    final MyProfileDialogActivity activity;

    CloudVisionInitializer(MyProfileDialogActivity activity, String apiKey) {
        super(apiKey);
        this.activity = activity;
    }

    @Override
    protected void initializeVisionRequest(VisionRequest<?> request) throws IOException {
        // The base handling of the key runs first, and the two headers are added on top of it.
        super.initializeVisionRequest(request);
        String packageName = AppUtils.getKeyString();
        request.getRequestHeaders().set("X-Android-Package", packageName);
        request.getRequestHeaders().set("X-Android-Cert",
                SignatureUtils.getCertificateHash(this.activity.getPackageManager(), packageName));
    }
}
