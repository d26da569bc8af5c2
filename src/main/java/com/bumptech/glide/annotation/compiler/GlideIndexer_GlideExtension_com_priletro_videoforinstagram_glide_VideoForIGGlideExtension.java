/*
 * Public class with no members, fields or methods, so it holds no state or behavior.
 */
package com.bumptech.glide.annotation.compiler;

public class GlideIndexer_GlideExtension_com_priletro_videoforinstagram_glide_VideoForIGGlideExtension {
}
