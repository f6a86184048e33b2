/*
 * Drives in-app updates through the Play Core update API, using one lazily created
 * AppUpdateManager bound to the currently held activity. checkUpdate reads the persisted
 * "update_force" flag and either offers to finish an already downloaded update or resumes a forced
 * one. applyForceUpdate stores that flag, queries update info and starts an immediate (forced) or
 * flexible flow on the UI thread. Flexible flows wait for the DOWNLOADED state and then show a
 * bottom popup whose button installs the update, while activity results for request code 6007 come
 * back through EventDispatcher.
 */
package com.zalletia.sdk.business.init

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.zalletia.sdk.business.OnActivityResultData
import com.zalletia.sdk.business.putEventMapping
import com.zalletia.sdk.business.runSafely
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.logger.SdkLogger
import com.zalletia.sdk.common.storage.LocalStorage
import com.zalletia.sdk.helper.ResourceHelper

internal class AppUpdater {

    private object ManagerHolder {
        /**
         * Built on first access only; if no activity is held or creation throws, the error is
         * reported and null is cached, so every entry point below returns early for the rest of
         * the process.
         */
        val manager: AppUpdateManager? by lazy {
            try {
                AppUpdateManagerFactory.create(ActivityHolder.activity!!)
            } catch (e: Throwable) {
                ErrorReporter.report(e)
                null
            }
        }
    }

    companion object {
        private val logger = SdkLogger(AppUpdater::class)
        // Set once the "update downloaded" popup has been shown
        @Volatile
        private var popupShown: Boolean = false
    }

    fun checkUpdate() {
        val manager = ManagerHolder.manager ?: return
        // This is the value applyForceUpdate last stored, and it decides which of the two branches
        // below can fire.
        val force = LocalStorage.getInstance()!!.getBoolean("update_force")
        logger.log { "onResume force:$force" }
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED && !force) {
                // A downloaded, non-forced update only needs the user's confirmation, so the popup
                // is shown instead of a new flow.
                scheduleCompleteUpdate(manager)
            }
            // A forced update that was started earlier and is still in progress is resumed by
            // re-entering the immediate flow.
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS && force) {
                applyForceUpdate(force)
            }
        }

    }

    fun applyForceUpdate(force: Boolean) {
        logger.log { "update start type:$force" }
        val manager = ManagerHolder.manager ?: return
        // Stored before the query, so a later checkUpdate takes the same forced or flexible branch
        // even if this flow is interrupted.
        LocalStorage.getInstance()!!.putBoolean("update_force", force, true)
        manager.appUpdateInfo.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                logger.log { "update complete err:${task.exception}" }
                return@addOnCompleteListener
            }
            val info = task.result
            logger.log { "update addOnSuccessListener type:${force}" }
            // Since && binds tighter than ||, any available update starts a flow, while an
            // in-progress developer-triggered update is resumed only when forced.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE || force && info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                logger.log { "update has update task, update type:${force}" }
                TaskExecutor.runOnUi {
                    startUpdate(manager, info, if (force) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE)
                }
            }
        }
    }

    private fun startUpdate(manager: AppUpdateManager, updateInfo: AppUpdateInfo, type: Int) {
        logger.log { "start Update type:$type" }
        var listener: InstallStateUpdatedListener? = null
        if (type == AppUpdateType.FLEXIBLE) {
            // Declared as a nullable var first so the lambda can unregister itself once the
            // download finishes.
            listener = InstallStateUpdatedListener { state ->
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    logger.log { "startUpdate InstallStateUpdatedListener downloaded" }
                    scheduleCompleteUpdate(manager)
                    // Unregistering after the first DOWNLOADED state keeps the popup from being
                    // scheduled again on later state callbacks.
                    listener?.let(manager::unregisterListener)
                }
            }
            manager.registerListener(listener)
        }
        // 6007 is the request code of the update flow
        runSafely(6007) { putEventMapping(6007, EventDispatcher.register { _: Int, data: OnActivityResultData, _: EventHandlerContext ->
            when (data.resultCode) {
                Activity.RESULT_OK -> {
                    logger.log { "startUpdate update OK" }
                }
                Activity.RESULT_CANCELED,
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    logger.log { "startUpdate cancel or update fail type:$type" }
                    // A flexible flow just drops its listener; an immediate flow has none, so the
                    // elvis branch calls applyForceUpdate(true) and reopens the forced update
                    // after a cancel or failure.
                    listener?.let(manager::unregisterListener) ?: let {
                        if (type == AppUpdateType.IMMEDIATE) applyForceUpdate(true)
                    }
                }
            }
        }) }
        // The request code must match the 6007 mapping registered above, or the result callback
        // never reaches the handler.
        manager.startUpdateFlowForResult(updateInfo, type, ActivityHolder.activity!!, 6007)
    }

    private fun scheduleCompleteUpdate(manager: AppUpdateManager) {
        TaskExecutor.runOnUi(UpdatePopup(manager))
    }

    /**
     * A function object handed to TaskExecutor.runOnUi, so the popup is built on the UI thread.
     */
    private class UpdatePopup(private val manager: AppUpdateManager) : () -> Unit {
        override fun invoke() {
            // The popup can be scheduled by both checkUpdate and the flexible-flow listener; this
            // guard keeps it to a single showing.
            if (popupShown) {
                return
            }
            val container = ActivityHolder.activity!!.window.decorView.rootView as ViewGroup
            val rootView = LayoutInflater.from(ActivityHolder.activity)
                .inflate(ResourceHelper.getLayoutId(ActivityHolder.activity!!, "zalletia_res_update_popwindow"), null)
            val pop = PopupWindow(rootView).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ResourceHelper.dpToPx(ActivityHolder.activity!!, 58f)
                // Non-focusable, so the activity keeps key focus while the 58 dp bar sits across
                // the bottom.
                isFocusable = false
                showAtLocation(container, Gravity.BOTTOM, 0, 0)
            }
            rootView.findViewById<TextView>(ResourceHelper.getViewId(ActivityHolder.activity!!, "tv_pop_update"))!!.setOnClickListener {
                // completeUpdate asks Play Core to install the downloaded update.
                manager.completeUpdate()
            }
            rootView.findViewById<TextView>(ResourceHelper.getViewId(ActivityHolder.activity!!, "tv_pop_cancel"))!!
                .setOnClickListener { pop.dismiss() }
            // Set only after the popup is shown, so if an earlier step throws, a later call can
            // try again.
            popupShown = true
        }
    }


}
