/*
 * Keys for the parameter maps that EventDispatcher hands to each listener callback.
 */
package com.zalletia.sdk.business.push

/*
 * Event parameters.
 */
enum class EventParam {
    UserMethod,
    UserRegTime,
    UserId,
    AdPlatform,
    AdSource,
    AdFormat,
    AdUnitName,
    AdPrecision,
    AdPlacement,
    Value,
    Currency
}
