package com.zalletia.sdk.common.event

/**
 * An event's handler: it runs when the event is requested or a payload is dispatched to [id], once every
 * event named in [after] has succeeded. The hook, if any, is told true when a request starts and false
 * when it is answered.
 */
open class Event<T, R>(
    val id: Int,
    val handler: (Int, T, EventHandlerContext) -> R,
    val hook: ((Boolean) -> Unit)? = null
) {
    val prerequisites = mutableListOf<Int>()

    fun after(vararg ids: Int): Event<T, R> {
        prerequisites += ids.toList()
        return this
    }
}

/** An event whose handler only takes its payload. */
class SimpleEvent<T>(id: Int, handler: (Int, T, EventHandlerContext) -> Unit) : Event<T, Unit>(id, handler)

/** An event that is answered through the dispatcher, with an optional hook around each request. */
class EventBinding<T>(
    id: Int,
    handler: (Int, T, EventHandlerContext) -> Unit,
    hook: ((Boolean) -> Unit)? = null
) : Event<T, Unit>(id, handler, hook)

/** Declares an event that a handler owns without handling it. */
class EventDefinition<T>(val id: Int)

/** What a handler gets beside its payload: the dispatcher that it answers through. */
class EventHandlerContext internal constructor() {
    val dispatcher: EventDispatcher
        get() = EventDispatcher
}

/** A part of the SDK that handles events; the dispatcher takes both lists when it is registered. */
interface EventHandler {
    fun createEventHandlers(): List<Event<*, *>>

    fun getEventDefinitions(): List<EventDefinition<*>> = emptyList()
}
