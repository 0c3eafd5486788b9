/*
 * A single shared function object that releases each PCMAudioData passed to it.
 */
package ly.img.android.pesdk.backend.encoder.video

import ly.img.android.pesdk.utils.PCMAudioData

internal object PcmDataReleaser : (PCMAudioData) -> Unit {
    override fun invoke(it: PCMAudioData) {
        it.release()
    }
}
