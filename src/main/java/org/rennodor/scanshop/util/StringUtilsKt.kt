package org.rennodor.scanshop.util

fun String.isNumeric(): Boolean {
  return StringUtils.numericRegex.matches(this)
}
