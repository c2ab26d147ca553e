package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class TNetworkClientGetOfflinePaymentCodeInvokeInlinedReadValueClosure1x1 : TypeReference<TNetworkClient.GetOfflinePaymentCodeResult>() {
}
