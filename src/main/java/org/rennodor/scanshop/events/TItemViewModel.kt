/*
 * Holds one cart line for data-binding views: an article and a quantity, plus observable display
 * fields for the name, prices, deposit, discounts and a set of diff values. The constructor
 * derives the title, the multiple-add flag and the deposit text from the article. No method here
 * computes the price or discount fields. After those fields or the counts change,
 * updateDiscountLists and updateDepositText rebuild the matching strings. Parceling keeps only the
 * article and count, and items sort by creation time.
 */
package org.rennodor.scanshop.events

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableDouble
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import java.util.Date
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TSaver
import org.rennodor.scanshop.pricing.PricingCalculatorBase
import org.rennodor.scanshop.util.formatPrice

class TItemViewModel : BaseObservable, Parcelable, Comparable<TItemViewModel> {

    val itemId: String

    val count = ObservableInt()

    val name = ObservableField("")

    val priceForItem = ObservableDouble()

    val finalPrice = ObservableDouble()

    var diffPriceHard: Boolean = false

    /**
     * Set when the object is built, including when it is rebuilt from a parcel, so a restored item
     * gets a new timestamp and a new place in compareTo order.
     */
    val createdDate: Date = Date()

    val discount = ObservableDouble()

    val totalPriceString = ObservableField("")

    val beforeDiscountPriceString = ObservableField("")

    val discountString = ObservableField("")

    val tArticle: TArticle

    val activeDiscounts = ObservableArrayList<TSaver>()

    val inactiveDiscounts = ObservableArrayList<TSaver>()

    val activeDiscountsString = ObservableField("")

    val inactiveDiscountsString = ObservableField("")

    val allowToAddMultiple = ObservableBoolean()

    val depositText = ObservableField("")

    val depositPriceString = ObservableField("")

    val depositPrice = ObservableDouble()

    val diffPrice = ObservableDouble()

    val diffPriceString = ObservableField("")

    val diffDepositPrice = ObservableDouble()

    val diffDepositPriceString = ObservableField("")

    val diffPositive = ObservableBoolean(true)

    val diffDepositPositive = ObservableBoolean(true)

    /**
     * Starts at -1, and updateDepositText writes this raw value into diffDepositText until it is
     * set.
     */
    val diffCount = ObservableInt(-1)

    val diffDepositText = ObservableField("")

    // Savers with reward type 5 are not counted as promotions
    val inactivePromotions: List<TSaver>
        get() = inactiveDiscounts.filterNot { it.rewardType == 5 }

    constructor(tArticle: TArticle, count: Int) {
        this.tArticle = tArticle
        this.itemId = tArticle.articleKey
        this.count.set(count)

        // An article with weight 500 gives false; weight 0 or -1 gives true, unless it is an
        // employee code or a special article by PricingCalculatorBase.
        this.allowToAddMultiple.set((tArticle.weight == 0 || tArticle.weight <= -1) && (tArticle.articleType != ArticleType.EMPLOYEE_CODE) && !PricingCalculatorBase.isSpecialArticle(tArticle))
        updateTitle()
        updateDepositText()
    }

    /**
     * Reads in the same order writeToParcel writes, article then count, and runs the main
     * constructor so the title and flags are derived again.
     */
    constructor(parcel: Parcel) : this(parcel.readSerializable() as TArticle, parcel.readInt())

    private fun updateTitle() {
        if (tArticle.articleType == ArticleType.EMPLOYEE_CODE) {
            name.set(tArticle.name)
        } else {
            val sb = StringBuilder()
            // Secondary name plus a space, then the weight if it is positive: 1500 becomes
            // formatPrice(1.5) + "kg" and 250 becomes "250g". A zero or negative weight leaves
            // only the name and the trailing space.
            sb.append(tArticle.secondName).append(" ")
            if (tArticle.weight > 0) {
                if (tArticle.weight >= 1000) {
                    val kg = tArticle.weight / 1000.0
                    sb.append(formatPrice(kg)).append("kg")
                } else {
                    sb.append(tArticle.weight).append("g")
                }
            }
            name.set(sb.toString())
        }
    }

    fun hasInactivePromotions(): Boolean {
        // True only when at least one inactive saver has a reward type other than 5, which matches
        // a non-empty inactivePromotions.
        return !inactiveDiscounts.isEmpty() && inactiveDiscounts.any { p -> p.rewardType != 5 }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the article and count are written, so prices, discounts, diff values and their
        // strings come back at their defaults.
        parcel.writeSerializable(this.tArticle)
        parcel.writeInt(this.count.get())
    }

    fun getIsMessageTextValid(): Boolean {
        // Valid when the message id maps to a resource id.
        return TStaticConfiguration.findPosMessageResId(tArticle.msgId) != null
    }

    fun getMessageText(): Int {
        return TStaticConfiguration.getPosMessageResId(tArticle.msgId)
    }

    fun updateDepositText() {
        if (tArticle.depositArticle != null) {
            // Both texts use the counts as they are now. Without a deposit article, they stay
            // unchanged.
            depositText.set("\u2014 " + this.count.get() + " " + tArticle.depositArticle.secondName)
            diffDepositText.set("\u2014 " + this.diffCount.get() + " " + tArticle.depositArticle.secondName)
        }
    }

    override operator fun compareTo(other: TItemViewModel): Int {
        // Ordered by creation time alone, so items made in the same millisecond compare equal.
        return createdDate.compareTo(other.createdDate)
    }

    fun updateDiscountLists() {
        if (!this.activeDiscounts.isEmpty()) {
            // Active savers are grouped by description. If the first saver in a group has a
            // non-blank message, the line is "description\n- message"; otherwise a repeated saver
            // collapses, so two "Bundle" savers give "2x Bundle". The lines are then sorted and
            // joined by newlines.
            activeDiscountsString.set(this.activeDiscounts
                    .groupBy { it.description }
                    .map { (key, value) ->
                        val refMessage = value.firstOrNull()?.message
                        if (!refMessage.isNullOrBlank())
                            key + "\n- " + refMessage
                        else if (value.size > 1)
                            "${value.size}x $key"
                        else key
                    }
                    .sorted()
                    .joinToString(separator = "\n")
                    .trim())
        } else
            activeDiscountsString.set("")

        if (hasInactivePromotions()) {
            // Uses inactivePromotions, which drops reward type 5, and never adds an "Nx" count
            // prefix.
            inactiveDiscountsString.set(inactivePromotions
                    .groupBy { it.description }
                    .map { (key, value) ->
                        val refMessage = value.firstOrNull()?.message
                        if (!refMessage.isNullOrBlank())
                            key + "\n- " + refMessage
                        else
                            key
                    }
                    .sorted()
                    .joinToString(separator = "\n")
                    .trim())
        } else
            inactiveDiscountsString.set("")
    }

    companion object CREATOR : Parcelable.Creator<TItemViewModel> {
        override fun createFromParcel(parcel: Parcel): TItemViewModel {
            return TItemViewModel(parcel)
        }

        override fun newArray(size: Int): Array<TItemViewModel?> {
            return arrayOfNulls(size)
        }
    }
}
