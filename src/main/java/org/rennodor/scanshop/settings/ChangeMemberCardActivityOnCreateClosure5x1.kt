package org.rennodor.scanshop.settings

import org.rennodor.scanshop.TStaticConfiguration

internal object ChangeMemberCardActivityOnCreateClosure5x1 : (String) -> String {
    override operator fun invoke(it: String): String {
        return TStaticConfiguration.memberCardPhone.toCardNumber(it)
    }
}
