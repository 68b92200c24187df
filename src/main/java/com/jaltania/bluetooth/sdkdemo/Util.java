/*
 * Collects static helpers: scheduling on one shared Timer, media-store URI and path lookups, and
 * saving a video frame as a JPEG on external storage. It also formats dates, reads callback ids,
 * and converts steps to distance and calories. The formatter and timer are shared static state,
 * and only the timer's access is synchronized.
 */
package com.jaltania.bluetooth.sdkdemo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.json.JSONArray;

public class Util {
    /**
     * The single timer for all scheduled tasks; `addTimerTask` replaces it when scheduling fails.
     */
    private static Timer TIMER = new Timer();
    private static final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Runs under the class lock so that replacing TIMER cannot race another scheduler. If
     * scheduling throws, for example on a cancelled timer, it builds a new Timer and retries once;
     * a second failure silently drops the task.
     */
    public static void addTimerTask(TimerTask task, long delay) {
        synchronized (Util.class) {
            try {
                TIMER.schedule(task, delay);
            } catch (Throwable e) {
                try {
                    TIMER = null;
                    System.gc();
                    TIMER = new Timer();
                    TIMER.schedule(task, delay);
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * Looks up the image row by absolute path and returns its id appended to the external images
     * URI. If there is no row, it inserts one when the file exists; otherwise it returns null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }


    /**
     * Expects the query to return a cursor with at least one row; the DATA column of the first row
     * is the result.
     */
    public static String getFilePathFromContentUri(Uri selectedVideoUri, ContentResolver contentResolver) {
        String filePath;
        String[] filePathColumn = { MediaStore.MediaColumns.DATA };

        Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
        try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
        return filePath;
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    public static String formatDate(long time) {
        return fmt.format(new Date(time));
    }

    /**
     * The callback id is the second-to-last argument, so a four-element array yields index 2.
     */
    public static String getCallbackId(JSONArray args) {
        return args.optString(args.length() - 2);
    }

    /**
     * Returns a status string instead of throwing: "error_1" for an unreadable source, "error_4"
     * when no frame is extracted, "error_2" when storage is not mounted, and "error_3" when the
     * write fails. Otherwise it returns the saved JPEG's absolute path. Milliseconds become
     * microseconds, so 1500 becomes 1,500,000.
     */
    @SneakyThrows
    public static String getAVFrame(String videoFilePath, int frameTimeMs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            //Sets the data source (file path or http URL)
            retriever.setDataSource(videoFilePath.replaceFirst("file://", ""));
        } catch (Exception e) {
            Log.e("KSPlugin", "文件路径错误:" + videoFilePath, e);
            e.printStackTrace();
            retriever.release();
            return "error_1";
        }
        //按微秒取帧
        Bitmap bitmap = retriever.getFrameAtTime(frameTimeMs * 1000L);
        retriever.release();
        if (bitmap != null) {
            // 判断存储卡是否可以用，可用进行存储
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    // The timestamp includes milliseconds, so frames saved in the same second get
                    // different names.
                    String fileName = new SimpleDateFormat("yyyyMMddHHmmssS").format(new Date());
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/framePicture/";
                    File dirFile = new File(path);
                    if (!dirFile.exists())
                        dirFile.mkdirs();
                    File file = new File(path, fileName + ".jpg");
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    fos.flush();
                    fos.close();
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "error_3";
                }
            } else {
                bitmap.recycle();
                return "error_2";
            }
        } else {
            return "error_4";
        }
    }

    /**
     * @param height
     *            身高，单位厘米
     * @param sex
     *            男true,女false
     * @return 返回平均步距 单位:米
     */
    public static float getStepLength(float height, boolean sex) {
        // Step length is 41.5% of height for men and 41.3% for women, clamped to 30–100 cm. A 170
        // cm man gives 70.55 cm, or 0.7055 m; a height of 60 gives 24.9, which is raised to 0.3 m.
        float stepLength;
        if (sex) {
            stepLength = height * 0.415f;
        } else {
            stepLength = height * 0.413f;
        }
        if (stepLength < 30) {
            stepLength = 30;
        } else if (stepLength > 100) {
            stepLength = 100;
        }
        return stepLength / 100;// 转换为m
    }

    /**
     * @param km 单位公里
     * @param weight 单位kg
     * @return 消耗卡路里 单位kcal
     */
    public static float km2Calories(float km, float weight) {
        // A 60 kg person walking 5 km burns 0.78 × 60 × 5 = 234 kcal.
        return 0.78f * weight * km;
    }

    /**
     * @param step
     *            步数
     * @param stepLength
     *            步距 单位 米
     * @return 公里 km
     */
    public static float step2Km(int step, float stepLength) {
        // 10000 steps at 0.7 m give 7 km.
        return step * stepLength / 1000;
    }
}
