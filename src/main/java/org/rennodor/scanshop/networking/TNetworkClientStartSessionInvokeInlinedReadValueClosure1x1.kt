package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class TNetworkClientStartSessionInvokeInlinedReadValueClosure1x1 : TypeReference<TNetworkClient.StartSessionResult>() {
}
