package com.lorrotix.nativeapp

enum class Region(val wireValue: String, val title: String) {
    RF("rf", "РФ — через прокси"),
    EU("eu", "ЕС — напрямую");

    val baseUrl: String
        // A run or a test points the app at another server (the stub) with a JVM system property.
        get() = System.getProperty("lorrotix.${wireValue}BaseUrl") ?: System.getProperty("lorrotix.baseUrl")
            ?: if (this == RF) BuildConfig.RF_BASE_URL else BuildConfig.EU_BASE_URL

    val shortTitle: String
        get() = if (this == RF) "РФ" else "ЕС"

    companion object {
        /**
         * Any value other than "rf", including null, falls back to EU.
         */
        fun fromWire(value: String?): Region =
            if (value == "rf") RF else EU
    }
}
