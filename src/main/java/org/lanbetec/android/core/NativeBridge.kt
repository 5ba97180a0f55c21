/*
 * Wraps three optional native libraries that compute image sample sizes, thumbnail dimensions and
 * fit-to-screen scales. Each library's load flag is set once, when the object is first used, and
 * gates every later call to it. If a library is not loaded or a call throws, a Kotlin fallback
 * result is returned. thumbSize has no fallback and returns null instead.
 */
package org.lanbetec.android.core

/**
 * 三个 NDK 库的 Kotlin 外壳：把 JNI 调用做成受保护的工具，
 * UI 可调。库未加载或调用失败时走 Kotlin 降级，不影响运行。
 */
object NativeBridge {

    /**
     * runCatching catches the Throwable from a failed load, so a missing library only sets its
     * flag to false and never breaks object initialization.
     */
    val mainLoaded = runCatching { System.loadLibrary("Main") }.isSuccess
    val galleryLoaded = runCatching { System.loadLibrary("Gallery") }.isSuccess
    val viewerLoaded = runCatching { System.loadLibrary("Viewer") }.isSuccess

    val summary: String
        get() = buildString {
            append(if (mainLoaded) "libMain ✓ " else "libMain ✗ ")
            append(if (galleryLoaded) "libGallery ✓ " else "libGallery ✗ ")
            append(if (viewerLoaded) "libViewer ✓" else "libViewer ✗")
        }

    /**
     * Returns "main-lib" when the native call throws, and "main-lib(未加载)" when the library is not
     * loaded.
     */
    fun mainInfo(): String =
        if (mainLoaded) runCatching { nativeMainInfo() }.getOrDefault("main-lib") else "main-lib(未加载)"

    // ——— Gallery:缩略/采样 ———

    /** 解码采样比例。lib 未加载或失败 → Kotlin 降级。 */
    fun sampleSize(w: Int, h: Int, maxDim: Int): Int =
        if (galleryLoaded) runCatching { nativeSampleSize(w, h, maxDim) }.getOrDefault(fallbackSample(w, h, maxDim))
        else fallbackSample(w, h, maxDim)

    /** 缩略图目标尺寸 IntArray[w,h]；lib 未加载或失败时为 null。 */
    fun thumbSize(w: Int, h: Int, box: Int): IntArray? =
        if (!galleryLoaded) null
        else runCatching {
            // The native side writes the width and height into out and signals success by
            // returning 1. Any other return value gives null.
            val out = IntArray(2)
            if (nativeThumbSize(w, h, box, out) == 1) out else null
        }.getOrNull()

    // ——— Viewer:缩放 ———

    /** 适应屏幕的起始缩放。 */
    fun fitScale(w: Int, h: Int, maxDim: Int): Float =
        if (viewerLoaded) runCatching { nativeFitScale(w, h, maxDim) }.getOrDefault(fallbackScale(w, h, maxDim))
        else fallbackScale(w, h, maxDim)

    /**
     * Doubles s until the longer side divided by s fits maxDim, which gives a power of two. For
     * 4000x3000 with maxDim 1000: 4000 and 2000 exceed it, 1000 does not, so the result is 4. A
     * non-positive maxDim returns 1 before the loop.
     */
    private fun fallbackSample(w: Int, h: Int, maxDim: Int): Int {
        if (maxDim <= 0) return 1
        var s = 1; val big = maxOf(w, h)
        while (big / s > maxDim) s *= 2
        return s
    }

    /**
     * Only shrinks, never enlarges. A 3000 px side with maxDim 1500 gives 0.5, while an image
     * already within maxDim, or a non-positive maxDim, gives 1.
     */
    private fun fallbackScale(w: Int, h: Int, maxDim: Int): Float {
        val big = maxOf(w, h)
        return if (big > maxDim && maxDim > 0) maxDim.toFloat() / big else 1f
    }

    private external fun nativeMainInfo(): String
    private external fun nativeSampleSize(w: Int, h: Int, maxDim: Int): Int
    private external fun nativeThumbSize(w: Int, h: Int, box: Int, out: IntArray): Int
    private external fun nativeFitScale(w: Int, h: Int, maxDim: Int): Float
}
