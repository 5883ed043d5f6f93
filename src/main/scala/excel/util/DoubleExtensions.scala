/*
 * Adds tolerant Double comparisons through an implicit conversion: the difference is rounded
 * half-up to four decimals, so differences smaller than 0.00005 in size count as equal.
 */
package excel.util

object DoubleExtensions {

  implicit class DoubleExtension(val value: Double) {

    def roundOffToFourPlaces(): Double = roundOffToNPlaces(4)

    /**
     * Differences under 0.00005 round to zero, so 0.99996 >~ 1.0 is true.
     */
    def >~(toMatch: Double): Boolean = (value - toMatch).roundOffToFourPlaces() >= 0

    def =~(toMatch: Double): Boolean = (value - toMatch).roundOffToFourPlaces() == 0

    /**
     * Half-up rounds ties away from zero, so 0.00005 becomes 0.0001 and -0.00005 becomes -0.0001.
     */
    def roundOffToNPlaces(n: Int): Double = BigDecimal(value)
        .setScale(n, BigDecimal.RoundingMode.HALF_UP).toDouble
  }

}
