/*
 * Jackson TypeReference that keeps TNetworkClient.AskForRescanResultResult as the target type when
 * deserializing.
 */
package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class AskForRescanResultResultTypeReference : TypeReference<TNetworkClient.AskForRescanResultResult>() {
}
