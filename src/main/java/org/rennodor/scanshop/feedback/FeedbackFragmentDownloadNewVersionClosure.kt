package org.rennodor.scanshop.feedback

internal class FeedbackFragmentDownloadNewVersionClosure(private val onActualVersion: ()->Unit)
     : ()->Unit {

    override fun invoke()
    {
        onActualVersion()
    }
}
