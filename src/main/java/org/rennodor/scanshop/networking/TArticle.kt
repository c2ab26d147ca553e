/*
 * Holds one serializable article record with prices, tax, department, deposit and saver data,
 * where every field has a default. The sale flag lives outside the constructor, so realCopy copies
 * it along with the constructor fields.
 */
package org.rennodor.scanshop.networking

import java.io.Serializable

data class TArticle(
    val articleKey: String = "",
    val ageLimit: Int = 0,
    val articlePrice: Double = 0.0,
    val departmentId: Int = 0,
    val depositKey: String? = null,
    val multipack: Boolean = false,
    val points: Int? = null,
    val secondName: String = "",
    val securityTaggedHostessNotif: Boolean = false,
    val subDepId: Long = 0,
    val taxType: Int = 0,
    val name: String = "",
    val articleType: ArticleType? = null,
    val weight: Int = 0,
    val savers: ArrayList<TSaver> = arrayListOf(),
    val depositArticle: TArticle? = null,
    /**
     * Автоматически будет заполнена при создании объекта
     */
    val discountedPrice: Double = articlePrice,
    val scannedBarcodeType: ArticleType = ArticleType.BASIC,
    var msgId: Int? = null,
    var msgText: String? = null
): Serializable {

    /**
     * Declared in the body, so the generated equals, hashCode, toString and copy ignore it, and a
     * plain copy resets it to true.
     */
    var isForSale: Boolean = true

    /**
     * Kotlin names this property's own JVM accessors isForSale and setForSale, so these get/set
     * names add no clash.
     */
    fun getIsForSale() = isForSale

    fun setIsForSale(isForSale: Boolean) {
        this.isForSale = isForSale
    }


    fun realCopy(
        articleKey: String = this.articleKey,
        ageLimit: Int = this.ageLimit,
        articlePrice: Double = this.articlePrice,
        departmentId: Int = this.departmentId,
        depositKey: String? = this.depositKey,
        multipack: Boolean = this.multipack,
        points: Int? = this.points,
        secondName: String = this.secondName,
        securityTaggedHostessNotif: Boolean = this.securityTaggedHostessNotif,
        subDepId: Long = this.subDepId,
        taxType: Int = this.taxType,
        name: String = this.name,
        articleType: ArticleType? = this.articleType,
        weight: Int = this.weight,
        savers: ArrayList<TSaver> = this.savers,
        depositArticle: TArticle? = this.depositArticle,
        discountedPrice: Double = this.discountedPrice,
        scannedBarcodeType: ArticleType = this.scannedBarcodeType,
        setIsForSale: Boolean = this.isForSale,
        msgId: Int? = this.msgId,
        msgText: String? = this.msgText
    ): TArticle {
        // Arguments are positional and must keep the constructor's order. The discounted price is
        // passed explicitly, so it is not reset from a new articlePrice: realCopy(articlePrice =
        // 3.0) on price 2.0 discounted to 1.5 keeps 1.5. The savers list and depositArticle are
        // the same references, not new objects.
        val article = TArticle(
            articleKey,
            ageLimit,
            articlePrice,
            departmentId,
            depositKey,
            multipack,
            points,
            secondName,
            securityTaggedHostessNotif,
            subDepId,
            taxType,
            name,
            articleType,
            weight,
            savers,
            depositArticle,
            discountedPrice,
            scannedBarcodeType,
            msgId,
            msgText
        )
        // Set after construction because isForSale is not a constructor parameter.
        article.isForSale = setIsForSale
        return article
    }
}
