package com.zalletia.sdk.common.event

import com.zalletia.sdk.common.ErrorReporter

/**
 * Routes every event of the SDK. An event id is either an event that a registered handler takes, or a
 * callback id handed out by [register]. Each event has a state, set when it is answered (success when
 * ret is 1) or when a payload is dispatched to it; an event waits until every event it comes after has
 * succeeded. Handlers and callbacks run on the thread that makes them ready, outside the lock.
 */
object EventDispatcher {
    private class Pending(val id: Int, val data: Any?, val isSuccessful: Boolean, val request: Boolean)

    private class Callback(var count: Int, val fn: (Int, Any?, EventHandlerContext) -> Unit)

    private val lock = Any()
    private val context = EventHandlerContext()
    private val events = HashMap<Int, Event<Any?, *>>()
    private val states = HashMap<Int, Boolean>()
    private val waiting = HashMap<Int, MutableList<(Int, String, Any?) -> Unit>>()
    private val hooked = HashMap<Int, Int>()
    private val queue = ArrayList<Pending>()
    private val callbacks = HashMap<Int, Callback>()
    private var nextId = 100_000

    /** Takes a handler's events; a later handler of the same id replaces the earlier one. */
    @Suppress("UNCHECKED_CAST")
    fun register(handler: EventHandler) {
        val list = handler.createEventHandlers()
        synchronized(lock) {
            for (definition in handler.getEventDefinitions()) {
                states.putIfAbsent(definition.id, false)
            }
            for (event in list) {
                events[event.id] = event as Event<Any?, *>
            }
        }
        drain()
    }

    /**
     * Hands out an id that takes [count] payloads. The callback gets the id with each payload but the
     * last, and -1 with the last one, after which the id is dropped.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> register(count: Int = 1, callback: (Int, T, EventHandlerContext) -> Unit): Int {
        synchronized(lock) {
            val id = nextId++
            callbacks[id] = Callback(count, callback as (Int, Any?, EventHandlerContext) -> Unit)
            return id
        }
    }

    /** Drops a callback id before it has taken all its payloads. */
    fun remove(id: Int) {
        synchronized(lock) { callbacks.remove(id) }
    }

    /**
     * Calls the event [id] with [data]; [callback] gets its answer (ret, text, data). A request made while
     * an earlier one is unanswered waits for that answer.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> request(id: Int, data: Any?, callback: ((Int, String, T) -> Unit)?) {
        synchronized(lock) {
            val list = waiting.getOrPut(id) { mutableListOf() }
            val inFlight = list.isNotEmpty()
            if (callback != null) {
                list += callback as (Int, String, Any?) -> Unit
            }
            if (inFlight) {
                return
            }
            queue += Pending(id, data, true, true)
        }
        drain()
    }

    /** Answers the event [id]: every waiting request gets ret, the text of [msg] and [data]. */
    fun dispatch(id: Int, ret: Int, msg: Int, data: Any? = null) {
        val answered: List<(Int, String, Any?) -> Unit>
        val hook: ((Boolean) -> Unit)?
        val hooks: Int
        synchronized(lock) {
            answered = waiting.remove(id) ?: emptyList()
            states[id] = ret == 1
            hooks = hooked.remove(id) ?: 0
            hook = events[id]?.hook
        }
        repeat(hooks) { hook?.invoke(false) }
        val text = ErrorReporter.eventNameMapper?.invoke(msg) ?: msg.toString()
        for (callback in answered) {
            callback(ret, text, data)
        }
        drain()
    }

    /** Hands [data] to a callback id, or to the handler of the event [id], whose state then becomes [isSuccessful]. */
    fun <T> dispatch(id: Int, data: T, isSuccessful: Boolean = true) {
        val callback: Callback?
        var index = id
        synchronized(lock) {
            callback = callbacks[id]
            if (callback == null) {
                queue += Pending(id, data, isSuccessful, false)
            } else if (--callback.count <= 0) {
                callbacks.remove(id)
                index = -1
            }
        }
        if (callback != null) {
            callback.fn(index, data, context)
        } else {
            drain()
        }
    }

    /** Marks the event [id] as happened, or failed, with the flag itself as its payload. */
    fun dispatch(id: Int, isSuccessful: Boolean) {
        dispatch<Any?>(id, isSuccessful, isSuccessful)
    }

    fun setState(id: Int, isEnabled: Boolean) {
        synchronized(lock) { states[id] = isEnabled }
        drain()
    }

    /** Clears the states of [ids], so that what comes after them waits for them again. */
    fun reset(vararg ids: Int) {
        synchronized(lock) {
            for (id in ids) {
                states.remove(id)
            }
        }
    }

    private fun ready(id: Int): Boolean {
        val event = events[id] ?: return true
        return event.prerequisites.all { states[it] == true }
    }

    private fun drain() {
        while (true) {
            val pending: Pending
            val event: Event<Any?, *>?
            synchronized(lock) {
                val index = queue.indexOfFirst { ready(it.id) }
                if (index < 0) {
                    return
                }
                pending = queue.removeAt(index)
                event = events[pending.id]
                if (!pending.request) {
                    states[pending.id] = pending.isSuccessful
                }
                if (pending.request && event?.hook != null) {
                    hooked[pending.id] = (hooked[pending.id] ?: 0) + 1
                }
            }
            if (pending.request) {
                event?.hook?.invoke(true)
            }
            try {
                event?.handler?.invoke(pending.id, pending.data, context)
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
        }
    }
}
