/*
 * Subclasses the AndroidX FileProvider and adds no behavior of its own.
 */
package ru.mellelor.chatview;

import androidx.core.content.FileProvider;

public class MellelorFileProvider extends FileProvider {
}
