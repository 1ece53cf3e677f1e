/*
 * Enumerates payload kinds, of which SELECT_MESSAGE is the only one.
 */
package ru.mellelor.chatview.utils;

public enum PayloadType {
    SELECT_MESSAGE,
}
