/*
 * Turns a clicked view or dialog button into a name and path and passes them to
 * DataCollectImpl.onClick, dropping quick repeats. The name is the class's CustomName annotation
 * value or its last canonical-name segment, plus the path's tail from the first '#'. A replacement
 * table may override the whole name when a key matches the path. View and dialog tracking share
 * one last-path, last-name and last-time record.
 */
package com.cloud.autotrack.tracer.aspect

import android.content.DialogInterface
import android.view.View
import com.cloud.autotrack.tracer.R
import com.cloud.autotrack.tracer.Tracer
import com.cloud.autotrack.tracer.collect.DataCollectImpl
import com.cloud.autotrack.tracer.view.ViewLogger
import com.cloud.autotrack.tracer.view.ViewPathBuilder
import track.custom.annotation.CustomName

class ClickMgr {

    private var lastClickTime = 0L
    private var lastPath = ""
    private var lastName = ""

    // 处理点击事件的逻辑
    fun trackClick(view: View) {
        if (!Tracer.isInitialized()) return
        // 生成路径 ID
        val path = ViewPathBuilder.getViewPath(view)
        ViewLogger.error("Path", "path: $path")
        // The tail keeps the '#': for "root/list#btn_ok" it is "#btn_ok", and with no '#' it is
        // empty.
        val substring = if (path.contains('#')) path.substring(path.indexOf('#')) else ""
        val clickName = "${getCustomName(view.javaClass)}$substring"
        var name = clickName
        for ((key, value) in replacements) {
            val tmpKey = key.trim()
            val tmpValue = value.trim()
            // A key matches exactly or as a case-insensitive pattern found anywhere in the path,
            // and the first match wins. With the default table, any path containing "placeholder"
            // in any case is named "PH".
            if (tmpKey.equals(path, ignoreCase = true) || Regex(escapeRegex(tmpKey), RegexOption.IGNORE_CASE).containsMatchIn(path)) {
                name = tmpValue
                break
            }
        }
        // Extra data attached under this tag id is sent only if it is a String, otherwise null.
        val custom = view.getTag(R.id.ubt_view_tag) as? String
        val currentTime = System.currentTimeMillis()
        // 50 毫秒内同一路径、同一名称的重复点击只记录一次
        if (!(path == lastPath && name == lastName && Math.abs(currentTime - lastClickTime) < 50)) {
            // The record is updated only when a click is sent, so suppressed repeats do not extend
            // the 50 ms window.
            lastPath = path
            lastName = name
            lastClickTime = currentTime
            ViewLogger.error("Path", "name: $name")
            collectMgr.onClick(name, path, custom)
        }
    }

    // 处理对话框点击事件的逻辑
    fun trackDialogClick(dialog: DialogInterface, which: Int) {
        if (!Tracer.isInitialized()) return
        val name = getCustomName(dialog.javaClass)
        // The path joins the class name and the button index, for example "MyDialog_2".
        val path = "${getCustomName(dialog.javaClass)}_$which"
        val currentTime = System.currentTimeMillis()
        if (!(path == lastPath && name == lastName && Math.abs(currentTime - lastClickTime) < 50)) {
            lastPath = path
            lastName = name
            lastClickTime = currentTime
            collectMgr.onClick(name, path, null)
        }
    }

    // 获取自定义名称
    fun getCustomName(cls: Class<*>): String {
        if (cls.isAnnotationPresent(CustomName::class.java)) {
            val annotation = cls.getAnnotation(CustomName::class.java)
            return annotation.name
        }

        // For example, "com.app.ui.LoginButton" splits into four parts and yields "LoginButton".
        val fullName = cls.canonicalName
        val parts = fullName.split("\\.".toRegex())

        val simpleName = if (parts.isNotEmpty()) {
            // 从后往前遍历，找到第一个非空字符串作为结束位置
            val lastNonEmptyIndex = parts.indexOfLast { it.isNotEmpty() }

            if (lastNonEmptyIndex >= 0) {
                // 使用take保留结束位置及之前的内容
                parts.take(lastNonEmptyIndex + 1)
            } else {
                emptyList()
            }
        } else {
            emptyList()
        }

        return if (simpleName.size > 1) {
            simpleName[simpleName.size - 1]
        } else {
            // A class name with a single segment is returned whole.
            cls.canonicalName
        }
    }

    /**
     * Only brackets, '/' and the two characters "\d" are rewritten, and other regex metacharacters
     * such as '.' or '*' keep their pattern meaning in keys.
     */
    fun escapeRegex(format: String): String {
        return format.replace("[", "\\[")
            .replace("]", "\\]")
            .replace("/", "\\/")
            .replace("\\d", "\\\\d")
    }

    private val collectMgr by lazy { DataCollectImpl.getInstance() }
    private var replacements = mapOf("PlaceHolder" to "PH")

    companion object {
        @Volatile
        private var instance: ClickMgr? = null

        // Double-checked locking on the volatile field creates one shared instance lazily.
        fun getInstance(): ClickMgr {
            return instance ?: synchronized(this) {
                instance ?: ClickMgr().also {
                    instance = it
                }
            }
        }
    }


}
