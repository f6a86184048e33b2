/*
 * Fans a push event out to listeners. dispatch picks the callback that matches the EventType and
 * calls it on each listener in turn, passing the same parameter map to every one.
 */
package com.zalletia.sdk.business.push

/*
 * Central dispatcher for push events.
 * Dispatches events to registered EventListener implementations.
 */
object EventDispatcher {
    /**
     * The listener collection is fetched once, when the object is first used.
     */
    private val listeners = LogSender.listeners()

    fun dispatch(event: EventType, map: Map<EventParam, Any?>) {
        when (event) {
            EventType.Reg -> for (listener in listeners) listener.onRegister(map)
            EventType.Login -> for (listener in listeners) listener.onLogin(map)
            EventType.AdRevenue -> for (listener in listeners) listener.onAdRevenue(map)
            EventType.AdClick -> for (listener in listeners) listener.onAdClick(map)
        }
    }
}
