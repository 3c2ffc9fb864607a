/*
 * Shows one image file full screen from imagePath, which must be set before the dialog is shown
 * because onCreate and the later zoom setup both read it. onCreate loads the file with Glide and
 * hands this dialog to the close, download and share click listeners. saveImage copies the file
 * into the download directory. The first window focus change, once the view has been laid out,
 * fits the image into the view through an ImageZoomController that then handles touch zooming.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ImageZoomController;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FullImageDialog extends Dialog {
    private final String logTag = "FullImageDialog";
    public String imagePath;
    private ImageView imageView;
    private boolean fitted;


    public FullImageDialog(Context context) {

        // The platform base Theme is not a floating dialog theme, so the window fills the screen.
        super(context, android.R.style.Theme);
    }

    /**
     * Copies the shown image into the download directory as a .jpg file.
     *
     * @return the uri of the copy, or null when copying failed before it was made
     */
    public final Uri saveImage() {
        // All four handles start as null so the finally block closes only those that were actually
        // opened.
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        Uri uri = null;
        try {
            String str;
            File file1 = new File(this.imagePath);
            file1.exists();
            str = file1.getName();
            // The path is built by plain concatenation, so the directory string must end with a
            // separator; a source named photo.png becomes photo.png.jpg.
            File file2 = new File(AppConfig.downloadDirectory + str + ".jpg");
            fileInputStream = new FileInputStream(file1);
            fileOutputStream = new FileOutputStream(file2);
            inputChannel = fileInputStream.getChannel();
            outputChannel = fileOutputStream.getChannel();
            inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
            // The toast and the uri are reached only after the copy returns without throwing; any
            // earlier failure, including a null imagePath, leaves uri null.
            AppUtils.showToastFromResource(getContext(), R.string.LN_CHAT_SAVE_FILE);
            uri = Uri.fromFile(file2);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // Each close sits in its own try so one failing close does not skip the rest; channels
            // are closed before the streams they came from.
            if (outputChannel != null)
                try {
                    outputChannel.close();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            if (inputChannel != null)
                try {
                    inputChannel.close();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
                try {
                    fileOutputStream.close();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
            if (fileInputStream != null)
                try {
                    fileInputStream.close();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
        }
        return uri;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_image_dialog);
        this.imageView = (ImageView) findViewById(R.id.full_image_view);
        // Each listener receives this dialog so it can act on it.
        FullImageCloseClickListener closeClickListener = new FullImageCloseClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(closeClickListener);
        findViewById(R.id.download_Button).setOnClickListener(new ActionClickListener(this));
        findViewById(R.id.share_button).setOnClickListener(new ShareImageClickListener(this));
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setImage : ");
            stringBuilder.append(this.imagePath);
            DebugLog.debug();
            File file = new File(this.imagePath);
            // A missing file leaves the view empty; the zoom setup still runs later.
            if (file.exists()) {
                // DiskCacheStrategy.SOURCE makes Glide cache the original file data rather than
                // resized copies.
                Glide.with(getContext())
                        .load(Uri.fromFile(file))
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(this.imageView);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();

            return;
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fitted once; a later focus change (e.g. back from the share chooser) keeps the zoom.
        if (fitted) {
            return;
        }
        // The flag is set before any work, so even a failure below leaves the fit as a one-time
        // attempt.
        fitted = true;
        ImageZoomController imageZoomController = new ImageZoomController(this.imageView);
        this.imageView.setOnTouchListener(new MatrixTouchListener(imageZoomController));
        int[] arrayOfInt = AppUtils.getImageSize(this.imagePath);
        // Index 0 is stored as contentWidth and index 1 as contentHeight, and the scale math below
        // relies on that order.
        imageZoomController.contentWidth = arrayOfInt[0];
        imageZoomController.contentHeight = arrayOfInt[1];
        float f1;
        // Wide or square images get the lower sensitivity and a width-based scale; taller images
        // get a fit-inside scale.
        if (arrayOfInt[0] >= arrayOfInt[1]) {
            imageZoomController.setSensitivity(40.96F);
            imageZoomController.reset();
            // For example, a measured width of 1080 and contentWidth 2160 give a scale of 0.5.
            f1 = (float) imageZoomController.imageView.getMeasuredWidth() / imageZoomController.contentWidth;
            // When locked, an image narrower than the view, or a zero scale from an unmeasured
            // view, stays at its natural size of 1.0.
            if (imageZoomController.locked && (imageZoomController.contentWidth < imageZoomController.imageView.getWidth() || f1 == 0.0F))
                f1 = 1.0F;
        } else {
            imageZoomController.setSensitivity(81.92F);
            imageZoomController.reset();
            int m = imageZoomController.imageView.getWidth();
            int k = imageZoomController.imageView.getHeight();
            float imageRatio = (float) imageZoomController.contentWidth / imageZoomController.contentHeight;
            float viewWidth = m;
            float viewHeight = k;
            float viewRatio = viewWidth / viewHeight;
            // Fit the image into the view while keeping its aspect ratio.
            if (!Float.isNaN(imageRatio) && !Float.isNaN(viewRatio)) {
                // For example, content 1000x2000 in a 1080x1920 view gives ratios 0.5 and 0.5625,
                // so the scale is 1920/2000 = 0.96 and the height fills the view.
                if (imageRatio < viewRatio) {
                    f1 = viewHeight / imageZoomController.contentHeight;
                } else {
                    f1 = viewWidth / imageZoomController.contentWidth;
                }
            } else {
                // A zero-sized view makes viewRatio NaN, so the image falls back to scale 1.0.
                f1 = 1.0F;
            }
            // In this branch locking keeps 1.0 only when the image is smaller than the view in
            // both width and height.
            if (imageZoomController.locked && ((imageZoomController.contentWidth < imageZoomController.imageView.getWidth() && imageZoomController.contentHeight < imageZoomController.imageView.getHeight()) || f1 == 0.0F))
                f1 = 1.0F;
        }
        // resetOffset runs after zoomTo, so the fitted image starts with the controller's offset
        // cleared.
        imageZoomController.zoomTo(imageZoomController.contentWidth, imageZoomController.contentHeight, f1);
        imageZoomController.resetOffset();

    }
}
