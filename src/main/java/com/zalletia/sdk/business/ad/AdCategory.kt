/*
 * Enumerates three ad categories: Reward, Inter and AdOpen.
 */
package com.zalletia.sdk.business.ad

enum class AdCategory {
    Reward,
    Inter,
    AdOpen,
    ;
}
