package org.rennodor.scanshop.settings

internal object ChangeMemberCardActivityOnCreateClosure2x1 : (String) -> String {
    override operator fun invoke(it: String): String {
        return it
    }
}
