/*
 * ClickableSpan subtype that requires subclasses to handle a long press too.
 */
package ru.mellelor.chatview.utils;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class LongClickableSpan extends ClickableSpan {
    public abstract void onLongClick(View widget);
}
