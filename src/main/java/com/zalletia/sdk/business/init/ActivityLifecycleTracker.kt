package com.zalletia.sdk.business.init

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.EventDispatcher

/**
 * Turns the app's activity resumes and pauses into the OnResume and OnPause events, with the
 * activity as their payload; the resumed activity becomes the SDK's current one.
 */
class ActivityLifecycleTracker private constructor() : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        ActivityHolder.activity = activity
        EventDispatcher.dispatch(EventType.OnResume.ordinal, activity)
    }

    override fun onActivityPaused(activity: Activity) {
        EventDispatcher.dispatch(EventType.OnPause.ordinal, activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private val instance = ActivityLifecycleTracker()

        fun getInstance(): ActivityLifecycleTracker = instance
    }
}
