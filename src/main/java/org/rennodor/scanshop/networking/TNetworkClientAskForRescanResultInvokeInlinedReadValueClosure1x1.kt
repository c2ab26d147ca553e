package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class TNetworkClientAskForRescanResultInvokeInlinedReadValueClosure1x1 : TypeReference<TNetworkClient.AskForRescanResultResult>() {
}
