/*
 * Keeps a most-recent-first list of at most ten search strings, stored as a JSON array under the
 * "search_history" preference key. Each read parses the stored JSON again and each add rewrites
 * the whole list, so an instance holds no history of its own. The companion clears the key and
 * maps source labels to type numbers.
 */
package com.daltedex.literaturemodule.search

import android.text.TextUtils
import com.daltedex.library.utils.PrefsManager
import com.google.gson.Gson

class SearchHistoryStore {
    private var gson = Gson()

    fun getSearchHistory(): ArrayList<String> {
        val searchString = PrefsManager.getInstance().getString("search_history", "")
        return if(TextUtils.isEmpty(searchString)){
            arrayListOf()
        }else{
            // The empty string written by clearHistory is caught by the branch above, so only
            // non-empty text reaches Gson.
            gson.fromJson<ArrayList<String>>(searchString, ArrayList::class.java)
        } 
    }

    fun getHistory(): ArrayList<String> = getSearchHistory()

    fun addSearchHistory(name: String): ArrayList<String> {
        val searchHistory = getSearchHistory()

        if(TextUtils.isEmpty(name)){
            return searchHistory
        }

        // Entries are treated as "prefix|rest": for example, history ["abc|1", "x"] plus "abc|2"
        // removes "abc|1" and ends as ["abc|2", "x"].
        if(!searchHistory.contains(name)){
            // drop the latest entry whose part before "|" equals the new one's
            searchHistory.indexOfLast { s ->
                if(s.contains("|") && name.contains("|"))
                    s.substring(0, s.indexOf("|")) == name.substring(0, name.indexOf("|"))
                else
                    false
            }.let {
                if(it != -1)
                    searchHistory.removeAt(it)
            }
        }else{
            searchHistory.remove(name)
        }
        searchHistory.add(0, name)

        // Dropping index 10 removes the oldest entry when the insert at the front made the list
        // eleven long.
        if(searchHistory.size > 10){
            searchHistory.removeAt(10)
        }
        val searchHistoryJson = gson.toJson(searchHistory)
        PrefsManager.getInstance().putString("search_history", searchHistoryJson)
        return searchHistory
    }
    companion object {


        /**
         * Null and any unlisted label both give 1.
         */
        fun getHistoryType(history: String?): Int {
            return when (history) {
                "HISTORY" -> 2
                "HOT_KEY" -> 3
                else -> 1
            }
        }


        fun clearHistory() {
            PrefsManager.getInstance().putString("search_history", "")
        }

        fun clearSearchHistory() = clearHistory()

        fun getSearchHistory(): ArrayList<String> = SearchHistoryStore().getSearchHistory()

        /** Report type of a search source ("HISTORY", "HOT_KEY", else typed). */
        fun typeOf(source: String?): Int = getHistoryType(source)

        fun getSearchType(style: String?): Int = getHistoryType(style)

        fun sourceOf(source: String?): Int = getHistoryType(source)


    }
}
