/*
 * Small static view helpers: colour lookup from a theme attribute with a fallback, dp-to-pixel
 * conversion, and a display file name for a Uri.
 */
package ru.mellelor.chatview.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;

public class ViewUtils {

    /**
     * The colour a theme attribute holds, a colour resource being looked up. 0 when it does not
     * resolve.
     */
    @ColorInt
    public static int resolveAttr(@AttrRes int attr, Context context) {
        return ConsentHelper.resolveAttributeColor(context, attr);
    }

    /**
     * As resolveAttr, with fallback in place of 0.
     */
    @ColorInt
    public static int resolveAttrColor(@AttrRes int attr, Context context, @ColorInt int fallback) {
        int color = resolveAttr(attr, context);
        // 0 also means "not resolved", so an attribute that really resolves to fully transparent
        // black gets the fallback too.
        return color != 0 ? color : fallback;
    }

    public static float dipToPixels(Context context, float dipValue) {
        // Scales by the display density. For example, 16 dp at a density of 2 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The display name the content resolver gives for the Uri, else its last path segment.
     */
    public static String getFileNameFromUri(Uri uri, Context context) {
        // try-with-resources closes the cursor. A null cursor from the query is allowed and simply
        // skipped.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        // Reached when the query gives no cursor, no row or a null name. The last path segment may
        // itself be null.
        return uri.getLastPathSegment();
    }
}
