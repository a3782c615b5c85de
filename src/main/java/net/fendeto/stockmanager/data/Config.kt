/*
 * BASE_URL reads the stockmanager.base_url system property, falling back to a built-in default.
 */
package net.fendeto.stockmanager.data

object Config {
    val BASE_URL: String = System.getProperty("stockmanager.base_url", "http://203.0.113.10:9000/")
    const val FULL_PACKAGE = "full_package"

}
