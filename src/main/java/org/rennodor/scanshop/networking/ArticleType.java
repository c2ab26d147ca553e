/*
 * Six categories a barcode parser returns when it classifies a scanned code.
 */
package org.rennodor.scanshop.networking;

public enum ArticleType {
    BASIC,
    WEIGHTED,
    PRICE_TAG,
    SALE_TAG,
    EMPLOYEE_CODE,
    SHELF_CODE
}
