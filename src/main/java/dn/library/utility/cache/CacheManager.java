/*
 * Keeps a disk cache under an external-storage root: downloaded images go in one folder and text
 * in another, and each file is named by the MD5 of its URL or name. A private SharedPreferences
 * store holds the folder paths and a running byte total; writes add to the total and clearCache
 * resets it to zero. initialize must succeed first, which needs DNUtility.getRootDir() to be
 * non-null, because every other public method reads the store it sets. Writes run on a shared
 * 10-thread pool, while getText and getImageUrl run on the calling thread.
 */
package dn.library.utility.cache;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import dn.library.utility.DNUtility;
import dn.library.utility.task.ITaskListener;
import dn.library.utility.task.Task;
import dn.library.utility.task.TaskType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CacheManager {
    private static final String STORE_NAME = "_dn_app_cache_";
    private static final String KEY_DIR_ROOT = "key_dir_root";
    private static final String KEY_SIZE = "key_size";
    private static final String KEY_DIR_IMAGES = "key_dir_images";
    private static final String KEY_DIR_JSONS = "key_dir_jsons";
    /**
     * Up to two decimals with no trailing zeros: 1.5 prints as 1.5, 3.0 prints as 3, and 0.123
     * prints as 0.12.
     */
    private static final DecimalFormat CACHE_SIZE_FORMAT = new DecimalFormat("#.##");
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(10);

    private static SharedPreferences STORE = null;

    public static void initialize(Context context) {
        if (DNUtility.getRootDir() != null) {
            STORE = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
            String root = Environment.getExternalStorageDirectory() + "/" + DNUtility.getRootDir();
            String images = root + "/images";
            String jsons = root + "/texts";
            // Paths and a zero size are stored only when a key is missing, so an existing store
            // keeps its recorded size across launches.
            if (!STORE.contains(KEY_DIR_IMAGES) || !STORE.contains(KEY_DIR_IMAGES) || !STORE.contains(KEY_DIR_JSONS)) {
                SharedPreferences.Editor editor = STORE.edit();
                editor.putString(KEY_DIR_ROOT, root);
                editor.putString(KEY_DIR_IMAGES, images);
                editor.putString(KEY_DIR_JSONS, jsons);
                editor.putLong(KEY_SIZE, 0);
                editor.commit();
            }

            // mkdir makes one level only, so the root is made before its two subfolders.
            File rootDir = new File(root);
            if (!rootDir.exists()) {
                rootDir.mkdir();
            }
            File imagesDir = new File(images);
            if (!imagesDir.exists()) {
                imagesDir.mkdir();
            }
            File jsonsDir = new File(jsons);
            if (!jsonsDir.exists()) {
                jsonsDir.mkdir();
            }
        }
    }

    /**
     * onRunning deletes the files directly inside the image and text folders on a Task worker.
     * onFinished then resets the stored size, shows a completion message on the activity and runs
     * afterAction if one is given. The folders themselves are kept.
     */
    public static void clearCache(final Activity activity, final Runnable afterAction) {
        final SharedPreferences.Editor editor = STORE.edit();
        Task.runAsync(TaskType.NORMAL, activity, new ITaskListener() {
            @Override
            public void onRunning() {
                String[] path = new String[]{
                        STORE.getString(KEY_DIR_IMAGES, ""),
                        STORE.getString(KEY_DIR_JSONS, ""),
                };

                for (int i = 0; i < path.length; i++) {
                    File dir = new File(path[i]);

                    if (dir.isDirectory()) {
                        String[] children = dir.list();
                        for (int j = 0; j < children.length; j++) {
                            new File(dir, children[j]).delete();
                        }
                    }
                }
            }

            @Override
            public void onFinished() {
                // The total is set to zero outright, not reduced file by file.
                editor.putLong(KEY_SIZE, 0);
                editor.commit();
                DNUtility.showMessage(activity, "Hoàn tất!");
                if (afterAction != null) afterAction.run();
            }
        }, "Vui lòng chờ trong giây lát...");
    }

    /**
     * Overwrites the file and adds its new length to the total only when the file did not exist
     * beforehand. Rewriting an existing name adds nothing even if the length changes: a new
     * 2,048-byte file adds 2048, and a later rewrite to 4,096 bytes adds 0. On an IOException it
     * logs and returns false.
     */
    private static boolean writeTextIntoFile(String fileContents, String filePath) {
        try {
            boolean isExist = new File(filePath).exists();

            FileWriter writer;
            writer = new FileWriter(filePath, false);
            try {
                writer.write(fileContents);
                writer.flush();
            } finally {
                writer.close();
            }

            File file = new File(filePath);
            if (!isExist) {
                // The class lock also guards saveImage's update, so read-add-commit sequences from
                // pool threads cannot interleave and lose an addition.
                synchronized (CacheManager.class) {
                    long size = STORE.getLong(KEY_SIZE, 0);
                    size += file.length();
                    STORE.edit().putLong(KEY_SIZE, size).commit();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            DNUtility.logError(e.getMessage());
            return false;
        }
    }

    /**
     * Reads the whole file as UTF-8 in 1024-char chunks; any exception is logged and gives null.
     * Closing the byte stream in finally releases the file even when decoding fails.
     */
    private static String readTextFromFile(File file) {
        try {
            InputStream inputStream = new FileInputStream(file);

            final Writer writer = new StringWriter();
            final char[] buffer = new char[1024];
            try {
                final Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                inputStream.close();
            }
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            DNUtility.logError(e.getMessage());
            return null;
        }
    }

    /**
     * Uses the count the running API level offers: allocation size from KitKat on, byte count from
     * Honeycomb MR1 on, and otherwise row bytes times height. For example, a bitmap with 400 row
     * bytes and 100 rows gives 40,000.
     */
    private static int byteSizeOf(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Runs on the 10-thread pool and, through Task, only when online. The size grows by the
     * reported content length, which is -1 when the server sends none. A download cut short
     * leaves no file behind.
     */
    public static void saveImage(final Activity activity, final String imageUrl) {
        EXECUTOR_SERVICE.submit(new Runnable() {
            @Override
            public void run() {
                Task.runAsync(TaskType.ONLINE_ONLY, activity, new ITaskListener() {
                    @Override
                    public void onRunning() {
                        try {
                            // Same path that getLocalPath and getImageUrl build, so a finished
                            // download is found there.
                            String destinationPath = STORE.getString(KEY_DIR_IMAGES, "") + "/" + DNUtility.toMD5(imageUrl);
                            URL url = new URL(imageUrl);
                            //Open a connection to that URL.
                            URLConnection conexion = url.openConnection();
                            conexion.connect();
                            int lenghtOfFile = conexion.getContentLength();
                            // download the file
                            InputStream input = new BufferedInputStream(url.openStream());
                            OutputStream output = new FileOutputStream(destinationPath);

                            byte data[] = new byte[1024];
                            int count;
                            try {
                                while ((count = input.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                            } catch (IOException e) {
                                // A download cut short leaves no file for getImageUrl to hand out.
                                new File(destinationPath).delete();
                                throw e;
                            } finally {
                                output.close();
                                input.close();
                            }

                            // Guarded by the same class lock as writeTextIntoFile.
                            synchronized (CacheManager.class) {
                                long currentSize = STORE.getLong(KEY_SIZE, 0);
                                currentSize += lenghtOfFile;
                                STORE.edit().putLong(KEY_SIZE, currentSize).commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            DNUtility.logError(e.getMessage());
                        }
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        });
    }

    /**
     * Lets callers load from one string either way: the local file path once saveImage has stored
     * the image, and the original URL otherwise.
     */
    public static String getImageUrl(String imageUrl) {
        String localPath = getLocalPath(imageUrl);
        File file = new File(localPath);
        if (file.exists())
            return localPath;
        else
            return imageUrl;
    }

    public static String getLocalPath(String imageUrl) {
        return STORE.getString(KEY_DIR_IMAGES, "") + "/" + DNUtility.toMD5(imageUrl);
    }

    /**
     * Returns at once and the write happens later on the pool, so a getText call straight after
     * may still find nothing. Errors are only logged.
     */
    public static void saveText(final String name, final String text) {
        EXECUTOR_SERVICE.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = STORE.getString(KEY_DIR_JSONS, "") + "/" + DNUtility.toMD5(name);
                    writeTextIntoFile(text, path);
                } catch (Exception e) {
                    e.printStackTrace();
                    DNUtility.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Returns null when nothing is stored under the name or reading fails. The name is hashed the
     * same way saveText hashes it.
     */
    public static String getText(String name) {
        String path = STORE.getString(KEY_DIR_JSONS, "") + "/" + DNUtility.toMD5(name);
        File file = new File(path);
        if (file.exists()) {
            return readTextFromFile(file);
        }
        return null;
    }

    /**
     * Converts the byte total to mebibytes, e.g. 1,572,864 bytes gives 1.5.
     */
    public static float getCacheSize() {
        return STORE.getLong(KEY_SIZE, 0) * 1.0f / 1024 / 1024;
    }

    public static String getCacheSizeString() {
        return CACHE_SIZE_FORMAT.format(getCacheSize());
    }
}
