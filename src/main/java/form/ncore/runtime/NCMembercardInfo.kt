package form.ncore.runtime

/**
 * Parametry dekodowania kodów kreskowych przypisanych do danego rodzaju karty.
 *
 * @param pattern wyrażenie regularne (biblioteka Kotlina) dopuszczające kody kreskowe danej klubówki
 * @param types typy kodów kreskowych, które można odczytać dla danego rodzaju karty
 * @param numberTransformFunc funkcja przekształcająca numer karty do postaci, w jakiej zostanie dodany
 */
data class NCMembercardInfo(
    val pattern: Regex,
    val types: Array<NCBarcodeType> = arrayOf(NCBarcodeType.CODE128, NCBarcodeType.EAN128),
    val numberTransformFunc: ((String) -> String)? = null
)
