/*
 * On click, shares the image at FullImageDialog.imagePath through the system chooser. It does so
 * with a copy made under AppConfig.downloadDirectory and served by the app's FileProvider. Errors
 * during the copy or the launch are only printed; no message reaches the user.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

final class ShareImageClickListener implements View.OnClickListener {
    private final FullImageDialog item;
    public ShareImageClickListener(FullImageDialog item) {
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        shareImage();
    }

    // Copies the image into the ".share" folder as a .jpg and opens the share chooser for it.
    private void shareImage() {
        File recentlyImage = new File(item.imagePath);
        // The path is joined with no separator, so downloadDirectory must end in one for ".share"
        // to land inside it. mkdir creates only this last level and its result is not checked, so
        // a missing parent shows up later when the output stream fails to open.
        File f = new File(AppConfig.downloadDirectory + ".share");

        if (!f.exists())
            f.mkdir();

        // The source name gets ".jpg" appended: "abc" becomes ".share/abc.jpg" and "abc.png"
        // becomes ".share/abc.png.jpg". An earlier copy with the same name is overwritten.
        String imgName = AppConfig.downloadDirectory + ".share" + File.separator + recentlyImage.getName() + ".jpg";
        File dstFile = new File(imgName);
        FileOutputStream outStream = null;

        try {
            FileInputStream inStream = new FileInputStream(recentlyImage);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = null;

            try {
                outStream = new FileOutputStream(dstFile);
                outChannel = outStream.getChannel();
                // Copies the bytes unchanged, so the .jpg name and the image/jpeg type are labels
                // only.
                inChannel.transferTo(0, inChannel.size(), outChannel);

                // A content Uri of the app's FileProvider: a file:// Uri handed to another app
                // throws FileUriExposedException from Android 7 on.
                Uri uri = FileProvider.getUriForFile(item.getContext(), "com.elrelin.coloradaptinglivewallpaper.provider", dstFile);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the receiving app read access to this Uri; without it the target cannot
                // open the file.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                item.getContext().startActivity(Intent.createChooser(shareIntent, "Share"));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outChannel != null)
                    outChannel.close();
                if (inChannel != null)
                    inChannel.close();

                if(outStream != null) {
                    outStream.flush();
                    outStream.close();
                }

                inStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if(outStream != null) {
                try {
                    outStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
