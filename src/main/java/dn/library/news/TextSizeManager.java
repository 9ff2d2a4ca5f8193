/*
 * Keeps the reader's base text size in memory and in SharedPreferences, and derives each kind of
 * text's size from it by a fixed offset. initialize loads the saved value, or 18 when none is
 * saved, and updateSize changes it.
 */
package dn.library.news;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reading text size, kept in SharedPreferences. Every kind of text is sized from it.
 */
public final class TextSizeManager {
    private static final String PREFS = "dn.library.news.text_size";
    private static final String KEY_SIZE = "size";
    private static final int MIN = 12;
    private static final int MAX = 30;
    private static final int DEFAULT = 18;

    private static SharedPreferences mStore;
    private static float mCurrentSize = DEFAULT;

    public enum SizeType {
        NORMAL, INSIDE_TABLE, SPECIAL, TITLE, LEAD, TIME
    }

    public static void initialize(Context context) {
        mStore = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mCurrentSize = mStore.getFloat(KEY_SIZE, DEFAULT);
    }

    public static int getMin() {
        return MIN;
    }

    public static int getMax() {
        return MAX;
    }

    public static float getCurrentSize() {
        return mCurrentSize;
    }

    public static void updateSize(int size) {
        // The size is kept as given. Before initialize has run, it lives only in memory.
        mCurrentSize = size;
        if (mStore != null)
            mStore.edit().putFloat(KEY_SIZE, size).apply();
    }

    /**
     * Size in sp for one kind of text.
     */
    public static float getSizeWithType(SizeType type) {
        // Example at the default of 18: TITLE is 24, LEAD 19, INSIDE_TABLE 16 and TIME 14, while
        // NORMAL and SPECIAL stay at 18.
        switch (type) {
            case TITLE:
                return mCurrentSize + 6;
            case LEAD:
                return mCurrentSize + 1;
            case INSIDE_TABLE:
                return mCurrentSize - 2;
            case TIME:
                return mCurrentSize - 4;
            default:
                return mCurrentSize;
        }
    }
}
