package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class TNetworkClientIsPaymentVerifiedInvokeInlinedReadValueClosure1x1 : TypeReference<TNetworkClient.IsPaymentVerifiedResult>() {}
