package org.rennodor.scanshop.settings

import org.rennodor.scanshop.events.ClubcardEvent

internal object ChangeMemberCardActivityFinishClosure : (ClubcardEvent) -> CharSequence {
    override operator fun invoke(it: ClubcardEvent): CharSequence {
        return it.toLogJSONString()
    }
}
