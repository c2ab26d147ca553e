package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class TNetworkClientGetOnlinePaymentUrlInvokeInlinedReadValueClosure1x1 : TypeReference<TNetworkClient.GetOnlinePaymentUrlResult>() {
}
