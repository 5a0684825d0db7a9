/*
 * Stand-in for the native "texturetext" library: the map renderer's text holder. The renderer is
 * not part of this build, so the holder keeps nothing and hands back 0 as its pointer.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_symetix_texturetext_TextureTextLib_addToTTextHolder(
        JNIEnv *env, jclass cls, jlong holder, jstring font_name, jint font_size, jstring texture_path,
        jfloat char_height, jint cell_width, jint cell_height, jint texture_size, jintArray chars,
        jobjectArray regions) {
    return 0;
}
