package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class TNetworkClientGetReceiptUrlInvokeInlinedReadValueClosure1x1 : TypeReference<TNetworkClient.GetReceiptUrlResult>() {}
