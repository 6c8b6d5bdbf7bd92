/*
 * Keeps the Facebook-follow task in memory and a "follow done" flag in preferences, and opens a
 * Facebook page. setTaskEntity must run before firstTaskDetail or hasUnfinishedFollowTask can
 * report anything. Until then, and after clearTaskEntity, they return null and false.
 * openFacebookPage tries three steps in order: the package set on the first intent, then any
 * handler of the link, then a toast.
 */
package com.daltedex.literaturemodule.welfare.delegate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity

/**
 * 关注 Facebook 任务。
 * 封装 Facebook 打开、taskEntity 缓存和关注任务完成状态。
 */
object FacebookFollowDelegate {
    /** Callers reach the object as `instance` too. */
    val instance: FacebookFollowDelegate get() = this

    private var taskEntity: WelfareTaskEntity? = null
    /**
     * Read from PreferenceStore once, when the object is first used. Only setFollowFbTaskDone
     * keeps this cached value and the stored one in step.
     */
    private var followFbTaskDone = PreferenceStore.getBoolean("key_follow_fb_task_done", false)

    val isFollowFbTaskDone: Boolean get() = followFbTaskDone

    fun setFollowFbTaskDone(done: Boolean) {
        PreferenceStore.putBoolean("key_follow_fb_task_done", done)
        followFbTaskDone = done
    }

    /** 从 Facebook follow task 实体获取第一个任务详情 */
    val firstTaskDetail: WelfareDetailEntity? get() = taskEntity?.tasks?.firstOrNull()

    /**
     * 关注 Facebook 任务是否有未完成项。
     */
    fun hasUnfinishedFollowTask(): Boolean {
        val detail = taskEntity?.tasks?.firstOrNull() ?: return false
        // For example, finishedNum 0 and limitNum 1 give true, while finishedNum equal to limitNum
        // gives false.
        return detail.finishedNum < detail.limitNum
    }

    fun setTaskEntity(entity: WelfareTaskEntity?) {
        taskEntity = entity
    }

    fun clearTaskEntity() {
        taskEntity = null
    }

    fun openFacebookPage(ctx: Context) {
        // Spanish gets one page id and every other language gets the other.
        val fbPageId = if (LanguageManager.isSpanish()) "100000000000001" else "100000000000002"
        val facebookUri = Uri.parse("https://www.facebook.com/profile.php?id=$fbPageId")
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = facebookUri
                setPackage("com.facebook.katana")
            }
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // This fallback drops the package restriction, so any app that handles the https link,
            // such as a browser, can open it.
            try {
                val intent = Intent(Intent.ACTION_VIEW, facebookUri)
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Reached only when no activity at all can handle the link.
                ToastUtils.show(R.string.joy_toast_011)
            }
        }
    }
}
