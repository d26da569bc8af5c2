/*
 * Subclass of androidx FileProvider adding no members, so it behaves exactly as FileProvider.
 */
package com.priletro.videoforinstagram.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
