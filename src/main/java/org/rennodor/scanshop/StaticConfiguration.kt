package org.rennodor.scanshop

fun String.luhnCheck(): String {
    val chars = this
    val reservedDigit = 0
    // need to start checksum point from right, adding digits which are in an even position
    val evenDigits = (chars.length - 1 downTo reservedDigit step 2).sumBy { (chars[it] - '0') }
    //now need to add odd digits to incomplete triangle sum of double odd digits
    val oddDigitTriangleSum = (chars.length - 2 downTo reservedDigit step 2).sumBy {
        val v = (chars[it] - '0') * 2
        if(v > 9) {
            v - 9
        } else {
            v
        }
    }
    val sum = evenDigits+oddDigitTriangleSum
    val checkSum = sum.mod(10)
    val checksumDigit = (10 - checkSum).takeUnless { checkSum == 0 } ?: 0

    val v = chars.drop(1) + checksumDigit

    return v
}
