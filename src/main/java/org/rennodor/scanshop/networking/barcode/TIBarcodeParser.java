/*
 * Contract for classifying a barcode string as an ArticleType, extracting a TArticle from it with
 * the help of a string-to-article lookup, and reducing it to a barcode string.
 */
package org.rennodor.scanshop.networking.barcode;

import kotlin.jvm.functions.Function1;

import org.rennodor.scanshop.networking.ArticleType;
import org.rennodor.scanshop.networking.TArticle;

public interface TIBarcodeParser {
    ArticleType getBarcodeType(String barcode);
    TArticle extractBarcodeArticle(String barcode, boolean extractFirst, Function1<? super String, TArticle> cached);

    String extractBarcode(String barcode);
}
