/*
 * Reads and writes shorts and their episodes through two boxes of one ObjectBox store. An episode
 * is tied to a short only by a matching shortsId. Episodes are removed separately, through
 * deleteEpisodesByShortsId or clearAll. The list of watched or favorited shorts is fetched
 * unordered and then sorted in memory by ShortsComparator.
 */
package com.daltedex.literaturemodule.data.db

import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.data.db.entity.Episodes_
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.data.db.entity.Shorts_

import io.objectbox.BoxStore

class ShortsDao(box: BoxStore) {
    private val shortsBox = box.boxFor(Shorts::class.java)
    private val episodesBox = box.boxFor(Episodes::class.java)

    fun getSortedShorts(): List<Shorts> =
        shortsBox.query()
            .apply {
                // A short qualifies when either of its times is above zero.
                greater(Shorts_.watchTime, 0)
                or()
                greater(Shorts_.favoritedTime, 0)
            }
            .build()
            .find()
            .sortedWith(ShortsComparator())

    /**
     * Returns ObjectBox object ids, not shortsId values, with the most recently favorited first.
     */
    fun getFavoritedShortsIds(): List<Long> =
        shortsBox.query()
            .apply {
                equal(Shorts_.isFavorited, true)
                orderDesc(Shorts_.favoritedTime)
            }
            .build()
            .findIds()
            .toList()

    fun findShortsById(shortsId: Long): Shorts? =
        shortsBox.query().apply { equal(Shorts_.shortsId, shortsId) }.build().findFirst()

    fun saveShorts(shorts: Shorts) {
        shortsBox.put(shorts)
    }

    fun saveShortsList(shorts: List<Shorts>) = shortsBox.put(shorts)

    fun saveEpisode(episode: Episodes) {
        episodesBox.put(episode)
    }

    fun saveEpisodes(episodes: List<Episodes>) = episodesBox.put(episodes)

    fun deleteEpisodesByShortsId(shortsId: Long) {
        episodesBox.query().apply { equal(Episodes_.shortsId, shortsId) }.build().remove()
    }

    fun clearAll() {
        shortsBox.removeAll()
        episodesBox.removeAll()
    }

    /**
     * Returns the episodes of one short in ascending episodeId order.
     */
    fun getEpisodesByShortsId(shortsId: Long): List<Episodes> =
        episodesBox.query().apply {
            equal(Episodes_.shortsId, shortsId)
            order(Episodes_.episodeId)
        }.build().find()

    // Latest of watch time and favorite time first
    class ShortsComparator : Comparator<Shorts> {
        // Ranks by the later of the two times, in descending order. A short watched at 200 comes
        // before one watched at 100 and favorited at 150, since 200 beats 150.
        override fun compare(o1: Shorts, o2: Shorts): Int = compareValues(
            o2.watchTime.coerceAtLeast(o2.favoritedTime),
            o1.watchTime.coerceAtLeast(o1.favoritedTime)
        )
    }
}
