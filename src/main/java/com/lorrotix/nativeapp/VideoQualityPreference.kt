/*
 * Maps quality choices, stored or sent as strings, to encoder profiles and display titles; AUTO
 * has no profile.
 */
package com.lorrotix.nativeapp

enum class VideoQualityPreference(
    val wireValue: String,
    val title: String,
    val profile: VideoQualityProfile?
) {
    AUTO("auto", "Авто", null),
    ECONOMY("economy", "Эконом", VideoQualityProfile.ECONOMY),
    LOW("low", "Низкое", VideoQualityProfile.LOW),
    MEDIUM("medium", "Среднее", VideoQualityProfile.MEDIUM),
    HIGH("high", "Высокое", VideoQualityProfile.HIGH),
    MAXIMUM("maximum", "Максимум", VideoQualityProfile.MAXIMUM);

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown strings give null.
         */
        fun fromWire(value: String?): VideoQualityPreference? =
            entries.firstOrNull { it.wireValue == value }

        /**
         * Null or unknown values fall back to AUTO.
         */
        fun fromStored(value: String?): VideoQualityPreference =
            fromWire(value) ?: AUTO
    }
}
