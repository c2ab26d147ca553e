/*
 * Describes per-region store settings and looks regions up by branch id, region code or locale in
 * RegionConfig's list. Branch-id and region-code lookups fall back to the default region and log
 * an error, while locale lookup returns null instead.
 */
package form.ncore.runtime

import android.util.Log

data class NCStoreRegion(
    val region: String,
    val storeLocale: String,
    val regionName: String,
    val network: NCNetworkInfo,
    val membercardInfo: NCMembercardInfo,
    val branchIdPattern: Regex,
    val priceTagDivisor: Double,
    val saleTagDivisor: Double,
    val numberOfDecimalDigits: Int
)

val regions = RegionConfig.getRegions()
val defaultRegion: NCStoreRegion = RegionConfig.defaultRegion

fun findByBranchId(branchId: String): NCStoreRegion {
    // The first match in list order wins, and containsMatchIn searches anywhere in the id unless
    // the pattern is anchored.
    for (region in regions) if (region.branchIdPattern.containsMatchIn(branchId)) return region
    Log.e("NCStoreRegion", "wrong branchId $branchId")
    return defaultRegion
}


fun findByRegionCode(region: String): NCStoreRegion {
    return regions.find {r -> r.region == region } ?: defaultRegion.also {
        Log.e("NCStoreRegion", "wrong store region code: $region")
    }
}

fun findByLocale(locale: String): NCStoreRegion? {
    for (region in regions) if (region.storeLocale == locale) return region

    return null
}

fun NCStoreRegion.isMembercardValid(membercard: String): Boolean {
    return this.membercardInfo.pattern.containsMatchIn(membercard)
}
