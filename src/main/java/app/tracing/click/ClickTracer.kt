/*
 * Turns UI clicks into named trace events sent through TraceRecorder. For a view, it resolves a
 * path, builds a name from the class plus any "#" suffix in that path, and lets a configured path
 * key override the name. It then drops repeats and records the click. Dialog clicks use the dialog
 * class name plus the button index. Both methods share the last path, name and time fields, which
 * suppress a repeated click that arrives within 50 ms.
 */
package app.tracing.click

import android.content.DialogInterface
import android.view.View
import app.tracing.annotation.CustomName
import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.event.TraceRecorder
import com.valtarel.tracker.tracer.util.Logger
import com.valtarel.tracker.tracer.util.ViewPathResolver
import kotlin.math.abs

class ClickTracer {
    private val tracer: TraceRecorder
    private val pathMap: Map<String, String> = mapOf("PlaceHolder" to "PH")

    private var lastName = ""
    private var lastPath = ""
    private var lastTime: Long = 0

    init {
        tracer = TraceRecorder.factory.getInstance()
    }

    fun trackView(view: View) {
        // Nothing is recorded until the tracer is initialised.
        if (!Tracer.isInitialized()) return

        val path = ViewPathResolver.getViewPath(view)
        Logger.error("Path", "path: $path")

        // Keeps everything from the first '#' on, including the '#'. A path ending in "#ok" on a
        // Button gives the name "Button#ok", and a path with no '#' adds nothing.
        val viewPath = if (path.contains('#')) path.substring(path.indexOf('#')) else ""
        var name = getViewName(view.javaClass) + viewPath

        // a configured key matching the path replaces the generated name
        for ((key, value) in pathMap) {
            // A key matches either when it equals the path, ignoring case, or when its escaped
            // pattern occurs anywhere in the path. The first match wins.
            if (key.trim().equals(path, ignoreCase = true)
                || Regex(escapeRegex(key.trim()), RegexOption.IGNORE_CASE).containsMatchIn(path)
            ) {
                name = value.trim()
                break
            }
        }

        val time = System.currentTimeMillis()
        // Skips a click whose path and name match the previous one when less than 50 ms have
        // passed, whichever thread or callback recorded it.
        if (path == lastPath && name == lastName && abs(time - lastTime) < 50) {
            return
        }

        lastPath = path
        lastName = name
        lastTime = time

        Logger.error("Path", "name: $name")
        tracer.onClick(name, path, null)
    }

    fun trackDialog(dialog: DialogInterface, which: Int) {
        if (!Tracer.isInitialized()) return
        // The dialog's class name gives the path, and the name adds "_" and the index, e.g.
        // "AlertDialog_-1".
        val path = getViewName(dialog.javaClass)
        val name = getViewName(dialog.javaClass) + '_' + which.toString()

        val time = System.currentTimeMillis()

        if (name == lastPath && path == lastName && abs(time - lastTime) < 50) {
            return
        }

        lastPath = name
        lastName = path
        lastTime = time

        tracer.onClick(path, name, null)
    }

    fun getViewName(clazz: Class<*>): String {
        // A CustomName annotation on the class overrides the derived name completely.
        if (clazz.isAnnotationPresent(CustomName::class.java)) {
            val annotation: CustomName =
                clazz.getAnnotation(CustomName::class.java)

            return annotation.name
        }
        // canonicalName is null for anonymous and local classes, so their binary name is used
        // instead.
        val name = clazz.canonicalName ?: clazz.name
        // Trailing empty pieces are dropped, and the last dotted segment becomes the name. A
        // nested class "a.Outer.Inner" gives "Inner".
        val tokens = name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        return if (tokens.size > 1) tokens[tokens.size - 1] else name
    }

    /**
     * Escapes square brackets and slashes, and doubles the backslash in a literal "\d", so keys
     * can be used as regex patterns.
     */
    fun escapeRegex(original: String): String {
        var result = original
        result = result.replace("[", "\\[")
        result = result.replace("]", "\\]")
        result = result.replace("/", "\\/")
        result = result.replace("\\d", "\\\\d")
        return result
    }

    companion object {
        @Volatile
        private var instance: ClickTracer? = null

        fun getInstance(): ClickTracer {
            var inst = instance
            if (inst == null) {
                synchronized(this) {
                    inst = instance
                    if (inst == null) {
                        inst = ClickTracer()
                        instance = inst
                    }
                }
            }
            return inst!!
        }
    }
}
