/*
 * Selects which EventListener callback EventDispatcher.dispatch invokes.
 */
package com.zalletia.sdk.business.push

/*
 * Event types.
 */
enum class EventType {
    Reg,
    Login,
    AdRevenue,
    AdClick
}
