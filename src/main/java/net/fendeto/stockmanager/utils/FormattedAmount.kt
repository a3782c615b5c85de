package net.fendeto.stockmanager.utils

import java.math.BigDecimal
import java.text.DecimalFormat

object FormattedAmount {
    /** Two decimals with thousands separators, e.g. 1234.5 -> "1,234.50". */
    fun getFormatedAmount(amount: BigDecimal): String = DecimalFormat("#,##0.00").format(amount)
}
