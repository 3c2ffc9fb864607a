/*
 * Sets up and queries an on-disk item store under AppConfig.itemDirectory. init stores the
 * Context, creates the category folders, then copies the filter list and thumbnail archive out of
 * the app assets, unzipping the archive into FILTER/THUMBNAIL. The static readers then work from
 * those files: loadFilterItems and findFilterType parse the copied JSON filter list with Gson,
 * while findContent, hasContent and isThumbnailDirEmpty scan a category's CONTENT or THUMBNAIL
 * folder. The readers rely on init having run first, since until then the list file and folders
 * may be absent.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;
import android.content.res.AssetManager;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.FilterItemElement;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locates filter, overlay, sticker, time-sticker and emoticon files under a root named by
 * AppConfig.itemDirectory. Each category dir holds CONTENT and THUMBNAIL subdirectories.
 */
public final class FilterAssets {
    /**
     * Category roots built from AppConfig.itemDirectory when the class loads; createRootDirs turns
     * the ones it is given into folders with CONTENT and THUMBNAIL beneath.
     */
    public static final String filterDir = AppConfig.itemDirectory + File.separator + "FILTER";
    public static final String overlayDir = AppConfig.itemDirectory + File.separator + "OVERLAY";
    public static final String stickerDir = AppConfig.itemDirectory + File.separator + "STICKER";
    public static final String timeStickerDir = AppConfig.itemDirectory + File.separator + "TIME_STICKER";
    public static final String emoticonDir = AppConfig.itemDirectory + File.separator + "EMOTICON";

    /**
     * Single shared instance handed out by getInstance and created on first request.
     */
    private static volatile FilterAssets instance;
    private final String tag = this.getClass().getName();

    /**
     * Set by init and used by extractAssets to reach the asset manager; stays null until init is
     * called.
     */
    private Context context;

    /**
     * Asset names copied into filterDir by extractAssets; the list name matches the path that
     * findFilterType and loadFilterItems read.
     */
    private final String filterListFile = "videofilters.argo";
    private final String thumbArchiveFile = "videofilters_thumb.zip";


    /**
     * Finds the entry whose itemId equals filterName in the copied filter list and maps its title
     * to a FilterType. Returns null when no entry matches, when the matching title is not one of
     * the listed cases, or when the JSON cannot be parsed. Example: an entry titled "Polaroid"
     * yields EARLYBIRD, and "Chilly" yields HUDSON.
     */
    public static FilterType findFilterType(String filterName) {
        String filterJsonFile = filterDir + File.separator + "videofilters.argo";
        FilterType result = null;

        try {
            JSONArray jsonArray = new JSONArray(AppUtils.readFileText(filterJsonFile));
            Gson gson = new Gson();

            // Each array element is turned back into a string and bound to FilterItemElement by
            // Gson.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);

                FilterItemElement fItem = gson.fromJson(jObject.toString(), FilterItemElement.class);

                if (fItem.getItemId().equals(filterName)) {
                    try {
                        // The string switch compares titles exactly, so a title differing in case
                        // or spacing falls through with result still null.
                        switch (fItem.getTitle()) {
                            case "Normal":
                                result = FilterType.NONE;
                                break;

                            case "Amatorka":
                                result = FilterType.LOOKUP_AMATORKA;
                                break;

                            case "Lomo":
                                result = FilterType.LOMO;
                                break;

                            case "Toon":
                                result = FilterType.TOON;
                                break;

                            case "Sketch":
                                result = FilterType.SKETCH;
                                break;

                            case "Miss etikate":
                                result = FilterType.LOOKUP_MISS_ETIKATE;
                                break;

                            case "Grayscale":
                                result = FilterType.GRAYSCALE;
                                break;

                            case "Sepia":
                                result = FilterType.SEPIA;
                                break;

                            case "Haze":
                                result = FilterType.HAZE;
                                break;

                            case "Polaroid":
                                result = FilterType.EARLYBIRD;
                                break;

                            case "Chilly":
                                result = FilterType.HUDSON;
                                break;

                            case "Warm":
                                result = FilterType.HEFE;
                                break;

                            case "Bulge":
                                result = FilterType.BULGE_DISTORTION;
                                break;

                            case "Pinch":
                                result = FilterType.PINCH_DISTORTION;
                                break;

                            case "Soft":
                                result = FilterType.SIERRA;
                                break;

                            case "Nostalgia":
                                result = FilterType.NASHBILLE;
                                break;

                            case "Light":
                                result = FilterType.RISE;
                                break;

                            case "Metal":
                                result = FilterType.BRANNAN;
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        result = FilterType.NONE;
                    }

                    // Stops at the first entry whose id matches; later entries with the same id
                    // are ignored.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Creates the instance lazily on first call; it cannot extract anything until init supplies a
     * Context.
     */
    public static FilterAssets getInstance() {
        if (instance == null)
            instance = new FilterAssets();

        return instance;
    }


    //region Static Methods
    public static boolean hasContent(String contentType, String fileName) {
        // Delegates with thumbnail set to true, so it reports whether the THUMBNAIL file (name
        // plus _t) exists, not the CONTENT file.
        return findContent(contentType, fileName, true);
    }

    /**
     * @param contentType Category name. e.g, OVERLAY
     * @param thumbnail if true, is searching for a thumbnail file. if false, a content file
     *
     * @return true if the file was found
     */
    public static boolean findContent(String contentType, String fileName, boolean thumbnail) {
        new StringBuilder().append("findContent : ").append(contentType).append(" , ").append(fileName).append(" , ").append(thumbnail);
        DebugLog.verbose();

        boolean result = false;

        // Only OVERLAY, STICKER, TIME_STICKER and EMOTICON select a folder here; FILTER is not
        // searched by this method.
        String targetDirPath = null;

        //Find target dir
        switch (contentType) {
            case "OVERLAY":
                targetDirPath = overlayDir;
                break;

            case "STICKER":
                targetDirPath = stickerDir;
                break;

            case "TIME_STICKER":
                targetDirPath = timeStickerDir;
                break;

            case "EMOTICON":
                targetDirPath = emoticonDir;
                break;
        }

        //Add a sub dir : CONTENT or THUMBNAIL
        if (thumbnail) {
            // Thumbnails live in THUMBNAIL with an _t suffix on the base name: fileName "heart"
            // becomes "heart_t", so heart_t.png matches.
            targetDirPath += File.separator + "THUMBNAIL";
            fileName += "_t";
        }   else {
            targetDirPath += File.separator + "CONTENT";
        }

        //Search a target file
        File targetDir = new File(targetDirPath);
        // When the folder does not exist the search is skipped and false is returned.
        if (targetDir.exists()) {
            // list() returns bare names; the loop compares each one with its last extension
            // removed.
            ArrayList<String> fileNames = new ArrayList<>(Arrays.asList(targetDir.list()));

            for (int i=0; i<fileNames.size(); i++) {
                Boolean hasExt = fileNames.get(i).contains( ".");
                String file = fileNames.get(i);

                if (hasExt) {
                    // Only the text after the last dot is dropped: "a.b.png" compares as "a.b".
                    // Names without a dot are compared whole.
                    file = file.substring(0, file.lastIndexOf(".")); //Exclude ext
                }

                if (file.equals(fileName)) {
                    result = true;
                    break;
                }
            }

            new StringBuilder().append("findContent End, isExist : ").append(result);
            DebugLog.verbose();
        }

        return result;
    }

    /**
     * Parses every entry of the copied filter list into FilterItemElement in file order; on a JSON
     * error the items parsed before it are still returned.
     */
    public static ArrayList<FilterItemElement> loadFilterItems() {
        ArrayList<FilterItemElement> result = new ArrayList<>();

        String filterJsonFile = filterDir + File.separator + "videofilters.argo";

        try {
            JSONArray jsonArray = new JSONArray(AppUtils.readFileText(filterJsonFile));
            Gson gson = new Gson();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);

                FilterItemElement fItem = gson.fromJson(jObject.toString(), FilterItemElement.class);
                result.add(fItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Extracts the archive through AppUtils.unzip and then deletes it, so a later call finds no
     * zip; any failure, including a missing archive, is printed and swallowed.
     */
    private static void unzipResource(String zipFilePath, String targetDirPath) {
        new StringBuilder().append("[unzipResourse] zipFilePath : ").append(zipFilePath).append(" , targetDirPath : ").append(targetDirPath);
        DebugLog.debug();

        try {
            File zipFile = new File(zipFilePath);

            // A missing archive is turned into an exception so the catch below handles it like any
            // other failure.
            if (!zipFile.exists()) {
                throw new FileNotFoundException();
            }

            AppUtils.unzip(zipFilePath, targetDirPath);

            zipFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug();
        }
    }

    /**
     * Returns true unless the category's THUMBNAIL folder lists at least one entry; an
     * unrecognised type also counts as empty.
     */
    public static boolean isThumbnailDirEmpty(String contentType) {
        boolean isEmpty = true;
        String targetThumbnailDir = null;

        switch (contentType) {
            case "OVERLAY":
                targetThumbnailDir = overlayDir + File.separator + "THUMBNAIL";
                break;

            case "STICKER":
                targetThumbnailDir = stickerDir + File.separator + "THUMBNAIL";
                break;

            case "TIME_STICKER":
                targetThumbnailDir = timeStickerDir + File.separator + "THUMBNAIL";
                break;

            case "EMOTICON":
                targetThumbnailDir = emoticonDir + File.separator + "THUMBNAIL";
                break;
        }

        if (targetThumbnailDir != null) {
            File targetDir = new File(targetThumbnailDir);

            try {
                // If the folder is missing, list() gives null and Arrays.asList rejects it with
                // NullPointerException, which is caught so isEmpty stays true.
                ArrayList<String> thumbnailFiles = new ArrayList<>(Arrays.asList(targetDir.list()));
                isEmpty = thumbnailFiles.size() == 0;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return isEmpty;
    }

    /**
     * findFilterType produces only NONE and the constants named in its switch; ARGO, SOFT_ELEGANCE
     * and BOX_BLUR are never returned by it.
     */
    public enum FilterType {
        NONE,
        ARGO,
        LOMO,
        TOON,
        SKETCH,
        LOOKUP_AMATORKA,
        LOOKUP_MISS_ETIKATE,
        SOFT_ELEGANCE,
        GRAYSCALE,
        SEPIA,
        HAZE,
        EARLYBIRD,
        HUDSON,
        HEFE,
        BULGE_DISTORTION,
        PINCH_DISTORTION,
        SIERRA,
        NASHBILLE,
        RISE,
        BRANNAN,
        BOX_BLUR
    }
    //endregion

    public void init(Context context) {
        // The Context must be stored first because extractAssets opens assets through it, and the
        // folders are created before extraction writes into FILTER.
        this.context = context;

        createRootDirs();
        extractAssets();
    }

    /**
     * Copies the thumbnail ZIP file from the assets and unzips it into THUMBNAIL,
     * then copies the ARGO filter list file from the assets.
     */
    private void extractAssets() {
        final String targetFilterDir = filterDir;

        File targetDir = new File(targetFilterDir);

        // If FILTER exists as a plain file it is removed and recreated as a directory; if it is
        // missing, delete does nothing and mkdir creates it.
        if (!targetDir.isDirectory()) {
            targetDir.delete();
            targetDir.mkdir();
        }

        //region ZIP
        AssetManager assetManager = context.getResources().getAssets();

        InputStream zipInStream = null;
        FileOutputStream zipFileOutStream = null;

        OutputStream vOutStream = null;
        InputStream vInStream = null;

        // One 1 KB buffer is reused for both copies; each write uses only the byte count just
        // read.
        byte[] buffer = new byte[1024];

        try {
            //Copy THUMBNAIL ZIP file
            File targetZip = new File(targetFilterDir + File.separator + thumbArchiveFile);
            // Any previous copy is deleted so the asset is written fresh on each init.
            if (targetZip.exists()) {
                targetZip.delete();
            }

            zipInStream = assetManager.open(thumbArchiveFile);
            zipFileOutStream = new FileOutputStream(targetFilterDir + File.separator + thumbArchiveFile);

            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = zipInStream.read(buffer)) > 0) {
                zipFileOutStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFileOutStream != null) {
                    zipFileOutStream.close();
                }

                if (zipInStream != null) {
                    zipInStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs in finally after both streams are closed, so the archive is fully on disk
            // before unzipping. It runs even if the copy threw, and any resulting failure is
            // caught inside unzipResource.
            unzipResource(targetFilterDir + File.separator + thumbArchiveFile, targetFilterDir + File.separator + "THUMBNAIL");
        }
        //endregion

        //region ARGO LIST FILE
        try {
            //Copy ARGO file
            File targetVFile = new File(targetFilterDir + File.separator + filterListFile);
            if (targetVFile.exists()) {
                targetVFile.delete();
            }

            // Copies the JSON filter list that findFilterType and loadFilterItems later parse.
            vInStream = assetManager.open(filterListFile);
            vOutStream = new FileOutputStream(targetFilterDir + File.separator + filterListFile);

            int length;
            while ((length = vInStream.read(buffer)) > 0) {
                vOutStream.write(buffer, 0, length);
            }

            // Closed here on success; the finally block repeats the close so the failure path also
            // releases both streams.
            vOutStream.close();
            vInStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (vOutStream != null) {
                    vOutStream.close();
                }

                if (vInStream != null) {
                    vInStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //endregion
    }

    /**
     * Creates targetPath and its CONTENT and THUMBNAIL children, skipping any that already exist;
     * mkdir does not create missing parents, so the root must exist first.
     */
    private static void createCategoryDirs(String targetPath) {
        //Create a target dir
        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            targetDir.mkdir();
        }

        //Create the subordinate dirs : CONTENT & THUMBNAIL
        File contentDir = new File(targetPath, "CONTENT");
        if (!contentDir.exists()) {
            contentDir.mkdir();
        }
        File thumbDir = new File(targetPath, "THUMBNAIL");
        if (!thumbDir.exists()) {
            thumbDir.mkdir();
        }
    }

    /**
     * Creates the root before FILTER, OVERLAY, STICKER and EMOTICON, since each category mkdir
     * needs its parent to exist.
     */
    private static void createRootDirs() {
        File targetDir = new File(AppConfig.itemDirectory);

        if (!targetDir.exists()) {
            targetDir.mkdir();
        }

        createCategoryDirs(filterDir);
        createCategoryDirs(overlayDir);
        createCategoryDirs(stickerDir);
        createCategoryDirs(emoticonDir);
    }
}
