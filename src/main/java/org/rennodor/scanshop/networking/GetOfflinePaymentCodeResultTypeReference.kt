/*
 * Jackson TypeReference that keeps TNetworkClient.GetOfflinePaymentCodeResult as the target type
 * when deserializing.
 */
package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class GetOfflinePaymentCodeResultTypeReference : TypeReference<TNetworkClient.GetOfflinePaymentCodeResult>() {
}
