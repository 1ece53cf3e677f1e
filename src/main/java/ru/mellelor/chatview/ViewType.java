/*
 * Lists eight constants that name kinds of chat view items, with no attached behavior.
 */
package ru.mellelor.chatview;

public enum ViewType {
    OPERATOR,
    VISITOR,
    INFO,
    INFO_OPERATOR_BUSY,
    FILE_FROM_VISITOR,
    FILE_FROM_OPERATOR,
    KEYBOARD,
    KEYBOARD_RESPONSE
}
