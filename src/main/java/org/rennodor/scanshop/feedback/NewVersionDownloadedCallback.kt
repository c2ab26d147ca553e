/*
 * Wraps onActualVersion as a no-argument callback that only forwards the call.
 */
package org.rennodor.scanshop.feedback

internal class NewVersionDownloadedCallback(private val onActualVersion: ()->Unit)
     : ()->Unit {

    override fun invoke()
    {
        onActualVersion()
    }
}
