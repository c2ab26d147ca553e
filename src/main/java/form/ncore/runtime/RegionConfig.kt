/*
 * Holds the single configured region, Malaysia, which is also the default and the only entry
 * returned by getRegions.
 */
package form.ncore.runtime

object RegionConfig {
    private val rmPattern = Regex("^RM$")
    /**
     * Branch ids are exactly four digits whose first digit is 1, 2, 3, 5, 6 or 9.
     */
    private val branchIdPattern = Regex("^[123569][0-9]{3}$")
    private val malaysiaNetwork = NCNetworkInfo(prefix = false)

    /**
     * A 16-digit number starting with 979 becomes 63400 plus its last 13 digits, e.g.
     * 9799100123456789 becomes 634009100123456789, which has 18 digits and starts with 63.
     */
    private val cardNumberTransformFuncMY: (String) -> String = { cardNumber ->
        if (cardNumber.length == 16 && cardNumber.startsWith("979")) {
            "63400" + cardNumber.slice(3..cardNumber.length - 1)
        } else {
            cardNumber
        }
    }

    val malaysiaRegion = NCStoreRegion(
        region = "MY",
        storeLocale = "ms",
        regionName = "Malaysia",
        network = malaysiaNetwork,
        membercardInfo = NCMembercardInfo(Regex("^(63)[0-9]{16}|(9799100)[0-9]{9}$"), numberTransformFunc = cardNumberTransformFuncMY),
        branchIdPattern = branchIdPattern,
        priceTagDivisor = 100.0,
        saleTagDivisor = 100.0,
        numberOfDecimalDigits = 2
    )

    private val regionList = arrayOf(malaysiaRegion)

    fun getRegions(): Array<NCStoreRegion> {
        return regionList
    }

    val defaultRegion = malaysiaRegion
}
