// Stand-in for the IronSource SDK's impression-level revenue data and its listener.
package com.ironsource.mediationsdk.impressionData

data class ImpressionData(
    val adUnit: String,
    val placement: String,
    val revenue: Double,
    val precision: String,
    val instanceId: String
)

fun interface ImpressionDataListener {
    fun onImpressionSuccess(impressionData: ImpressionData?)
}
