package net.fendeto.stockmanager.data

object Config {
    const val BASE_URL = "http://203.0.113.10:9000/"
    const val FULL_PACKAGE = "full_package"

}
