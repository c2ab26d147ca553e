package org.rennodor.scanshop.settings

internal object ChangeMemberCardActivityInputvalidationClosure : (String) -> Boolean {
    override operator fun invoke(it: String): Boolean {
        return false
    }
}
