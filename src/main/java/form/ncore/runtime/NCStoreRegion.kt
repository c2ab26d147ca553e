package form.ncore.runtime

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
