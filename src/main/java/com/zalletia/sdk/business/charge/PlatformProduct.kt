package com.zalletia.sdk.business.charge

/**
 * 平台商品信息。
 */
data class PlatformProduct(
    val id: String,
    val name: String,
    val money: String,
    val num: String,
    val currency: String,
    val platformData: Any          // 平台原始商品数据（不透明句柄）
)
