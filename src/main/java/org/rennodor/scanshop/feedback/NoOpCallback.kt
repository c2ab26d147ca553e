/*
 * Singleton no-argument callback whose invocation does nothing; one instance is shared.
 */
package org.rennodor.scanshop.feedback

internal object NoOpCallback : (()->Unit) {
    override operator fun invoke() {
        // no-op callback
    }
}
