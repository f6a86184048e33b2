// Stand-in for Play Core's in-app review (ReviewManagerFactory, ReviewManager, ReviewInfo): a
// review flow is always granted and its launch completes; launches are counted and printed.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicInteger

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> {
        println("Review: launchReviewFlow")
        launches.incrementAndGet()
        return Tasks.forResult(null)
    }

    companion object {
        /** How many review flows were launched (readable by the example and tests). */
        val launches = AtomicInteger()
    }
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context) = ReviewManager()
}
