package com.lorrotix.nativeapp

enum class Region(val wireValue: String, val title: String) {
    RF("rf", "РФ — через прокси"),
    EU("eu", "ЕС — напрямую");

    val baseUrl: String
        get() = if (this == RF) "https://call2.relay-host.example" else "https://call.relay-host.example"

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
