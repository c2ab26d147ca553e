package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class TNetworkClientStorageGetInvokeInlinedReadValueClosure1x1 : TypeReference<TNetworkClient.StorageGetResult>() {
}
