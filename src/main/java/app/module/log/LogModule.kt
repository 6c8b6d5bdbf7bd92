/*
 * Keeps a short in-memory log of text messages and shows it in a ListView. There is one app-wide
 * instance, and messages reach it through log(). LogData stores the messages in a list that only
 * takes new entries between start() and stop(). Each change to the list posts a notification to
 * the main thread. LogViewModule creates the ListView, and each call to setData installs a new
 * LogAdapter that renders the rows as small text views.
 */
package app.module.log

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import app.module.base.BaseModule
import app.module.base.DataModule
import app.module.base.ViewModule
import com.valtarel.tracker.tracer.Tracer

/**
 * maxLogCount is read once, when Holder builds the instance, so changing it later has no effect on
 * the cap.
 */
class LogModule private constructor():BaseModule<List<String>>(LogData(maxLogCount),LogViewModule()) {
    private val tag = "LOG_MODULE"
    private val logData = dataModule as LogData
    override fun getModuleName(): String = tag

    fun log(msg: String) {
        // Messages are dropped unless the tracer's auto-start flag is set, even after start().
        if (!Tracer.getInstance().isAutoStart) return
        logData.addLog(msg)
    }


    companion object {

        private var maxLogCount = 10

        fun getInstance(): LogModule {
            return Holder.instance
        }

    }

    private object Holder {
        /**
         * The JVM creates this when Holder is first used, so the singleton is built lazily by the
         * first getInstance().
         */
        val instance = LogModule()
    }

    private class LogData(private val maxCount: Int):DataModule<List<String>>(){

        /**
         * The handler is bound to the main looper, so the posted UI and notification work runs on
         * the UI thread whichever thread added the entry.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val entries = mutableListOf<String>()
        private var started = false

        /**
         * Returns the live list, not a copy, so later changes show up in whatever holds it.
         */
        override fun getDataModule(): List<String> = entries

        /**
         * The list is cleared at once, while the visibility change and the refresh run later on
         * the main thread.
         */
        override fun reset() {
            entries.clear()

            handler.post {
                setVisibility(View.VISIBLE)
                notifyDataChanged()
            }
        }

        override fun start() {
            started = true
        }

        /**
         * Clears the entries but posts no refresh, unlike reset().
         */
        override fun stop() {
            entries.clear()
            started = false
        }

        fun addLog(content: String){
            if (content.isEmpty()) return
            if (!started) return

            // The trim runs before the add, so the list can reach maxCount + 1 entries. With
            // maxCount 10 and 11 stored, one is dropped and one is added, leaving 11.
            while (entries.size > maxCount){
                entries.removeAt(0)
            }

            entries.add(content)

            handler.post {
                notifyDataChanged()
            }

        }
    }
    private class LogViewModule:ViewModule<List<String>>{
        private var listView: ListView? = null
        private var adapter: LogAdapter? = null

        override fun setData(data: List<String>) {
            listView?.apply {
                // Nothing happens until createView has built the list view, and every call
                // replaces the adapter with a new one.
                listView?.adapter = LogAdapter(data, listView!!.context).also { adapter = it }
            }
        }

        override fun createView(parent: ViewGroup?): View? {
            listView = ListView(parent?.context)
            listView?.visibility = View.VISIBLE
            // Rows are drawn with no separators between them.
            listView?.divider = null
            listView?.dividerHeight = 0
            return listView
        }

        override fun setVisibility(visibility: Int) {
            listView?.visibility = visibility
        }
    }

    private class LogAdapter(
        private val logs: List<String>,
        private val context: Context
    ) : BaseAdapter() {
        override fun getCount(): Int = logs.size

        override fun getItem(position: Int): Any = logs[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused as TextViews and only their text is replaced.
            val textView = (convertView ?: TextView(context)) as TextView
            val log = logs[position]

            textView.apply {
                textSize = 9f
                // Long entries are cut off after three lines.
                maxLines = 3
                text = log
            }
            return textView
        }
    }
}
