/*
 * Builds a new Kotlin-aware Jackson ObjectMapper on each invocation. The mapper ignores unknown
 * JSON properties, reads an empty array in place of an object as null, and disables annotations,
 * so property names come only from the Kotlin declarations.
 */
package org.rennodor.scanshop.util

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

internal object LenientObjectMapperFactory : () -> ObjectMapper {
	override fun invoke(): ObjectMapper {
		val ret = jacksonObjectMapper()
		ret.configure(
			DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT,
			true
		)
		ret.configure(
			DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
			false
		)
		ret.disable(MapperFeature.USE_ANNOTATIONS)
		return ret
	}
}
