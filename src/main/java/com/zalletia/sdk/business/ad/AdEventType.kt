package com.zalletia.sdk.business.ad

/**
 * The events of an ad handler; each one's id is the handler's event base plus its ordinal.
 */
enum class AdEventType {
    VideoPreload,
    VideoPlatformLoad,
    VideoPlatformLoadError,
    VideoShow,
    VideoPlatformShow,
    VideoPlatformShowError,
    VideoPlatformReward,
    VideoPlatformClose,
    BannerInit,
    BannerShow,
}
