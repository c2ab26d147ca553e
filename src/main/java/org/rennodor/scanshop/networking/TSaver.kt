/*
 * Carries a promotion's thresholds, reward figures and dependency lists as a Serializable value
 * with defaults for every field.
 */
package org.rennodor.scanshop.networking

import java.io.Serializable

/**
 * Each instance gets fresh empty lists; serializing fails if totalAmountActivator holds a
 * non-Serializable object.
 */
data class TSaver (
        val promotionNumber: Int = 0, val bucketId: Int = 0, val bucketType: Int = 0, val thresholdQty: Int = 0,
        val thresholdValue: Double = 0.0, val clubCard: Boolean = false, val description: String = "", val maxReward: Double = 0.0,
        val reward: Double = 0.0, val rewardType: Int = 0, val totalAmountActivator: Any? = null, val message: String? = null,
        val departmentDependencies: ArrayList<Long>? = ArrayList(),
        val articleDependencies: ArrayList<String>? = ArrayList()) : Serializable
