package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class TNetworkClientGetReceiptsInvokeInlinedReadValueClosure1x1 : TypeReference<TNetworkClient.GetReceiptsResult>() {}
