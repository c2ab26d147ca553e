/*
 * Jackson TypeReference that keeps TNetworkClient.GetReceiptsResult as the target type when
 * deserializing.
 */
package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference

class GetReceiptsResultTypeReference : TypeReference<TNetworkClient.GetReceiptsResult>() {}
