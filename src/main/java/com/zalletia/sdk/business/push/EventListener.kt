package com.zalletia.sdk.business.push

/*
 * Listener for push events.
 * Implementations receive event notifications from EventDispatcher.
 */
interface EventListener {
    /**
     * Called synchronously by EventDispatcher.dispatch, on the dispatching thread.
     */
    fun onRegister(params: Map<EventParam, Any?>)
    fun onLogin(params: Map<EventParam, Any?>)
    fun onAdRevenue(params: Map<EventParam, Any?>)
    fun onAdClick(params: Map<EventParam, Any?>)
}
