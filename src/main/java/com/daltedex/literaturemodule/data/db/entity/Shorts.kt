/*
 * Shorts is an ObjectBox entity that Gson also fills from server JSON through the @SerializedName
 * fields, while the eight un-annotated fields hold state kept only on the device (unlock, favorite
 * and watch progress). The load methods bind fields to views, using ResUtils string formats for
 * status, tag and watch text. syncShort copies the device-only state from a stored copy, and
 * updateShort copies server data in and reports whether anything changed. For Parcelable,
 * writeToParcel and ShortsCreator must write and read every field in the same order.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.google.gson.annotations.SerializedName
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * Because the id is assignable, ObjectBox stores the server's shortsId as the primary key instead
 * of generating one, so a server copy and a stored copy of the same short share an id.
 */
@Entity
class Shorts(
    // short id
    @Id(assignable = true)
    @field:SerializedName("shorts_id")
    var shortsId: Long = 0,
    // short title
    @field:SerializedName("shorts_title")
    var shortsTitle: String? = null,
    // short synopsis
    @field:SerializedName("shorts_synopsis")
    var shortsSynopsis: String? = null,
    // short cover address
    @field:SerializedName("shorts_cover")
    var shortsCover: String? = null,
    // short owner
    @field:SerializedName("shorts_owner")
    var shortsOwner: String? = null,
    // short episode number
    @field:SerializedName("episode_number")
    var episodeNumber: Int = 0,
    // short video duration
    @field:SerializedName("shorts_duration")
    var shortsDuration: Long = 0,
    // short popularity, just play count
    @field:SerializedName("play_num")
    var shortsPopularity: Long = 0,
    // short finished status
    @field:SerializedName("finished_status")
    var finishedStatus: Int = 0,
    // short published status
    @field:SerializedName("published_status")
    var publishedStatus: Int = 0,
    // short tags
    @field:SerializedName("shorts_tags")
    var shortsTags: List<String>? = null,
    // short like count
    @field:SerializedName("like_num")
    var likeNumber: Long = 0,
    // short liked status, user current like status
    @field:SerializedName("is_liked")
    var likedStatus: Int = 0,
    // short subscribe status, user current subscribe status
    @field:SerializedName("free_sub")
    var subscribedStatus: Int = 0,

    // unlock mode
    var unlockMode: String = "basic",
    // free unlock setting
    var unlockFree: Int = 4,
    // favorited status
    var isFavorited: Boolean = false,
    // favorited time
    var favoritedTime: Long = 0,
    // short watch episode id
    var watchEpisodeId: Int = 0,
    // short watch episode video play position
    var watchEpisodePosition: Long = 0,
    // short watch finished status
    var isWatchFinished: Boolean = false,
    // short watch timestamp
    var watchTime: Long = 0,

    // short episodes
    @field:SerializedName("episodes")
    var episodes: List<Episodes>? = null
) : Parcelable {

    /**
     * The special range lies inside the standard range, so any special id is also standard:
     * 41000005 passes both checks, while 40000005 passes only isStandardId. Both checks include
     * their end values.
     */
    companion object {

        /**
         * standard short, id range 40000000~49999999
         */
        fun Long.isStandardId(): Boolean = 40000000 <= this && 49999999 >= this

        /**
         * special short, id range 41000000~41999999
         */
        fun Long.isSpecialId(): Boolean = 41000000 <= this && 41999999 >= this

        @JvmField
        val CREATOR: Parcelable.Creator<Shorts> = ShortsCreator()
    }

    fun loadCover(view: ImageView) {
        // The let is called without ?., so the block also runs when the cover is null, and
        // isNullOrBlank then sends null, empty and blank values to the local drawable.
        shortsCover.let {
            if (it.isNullOrBlank()) view.setImageResource(R.drawable.bg_head_pic)
            else ImageLoader.with(view.context).load(shortsCover)
                .placeholder(R.drawable.bg_head_pic).into(view)
        }
    }

    fun loadFavorited(view: ImageView) {
        view.setImageResource(if (isFavorited) R.drawable.shorts_tab_favorite else R.drawable.shorts_tab_unfavorite)
    }

    /**
     * Only ranks 1 to 3 are shown. For example, rank 0 or 4 hides the view, while rank 2 gets the
     * rank_2 background and the text "Top 2".
     */
    fun loadRank(view: TextView, rank: Int) {
        if (1 > rank || 3 < rank) {
            view.visibility = View.GONE
        } else {
            // The guard above limits rank to 1..3, so the else branch here is reached only for
            // rank 3.
            val background = when (rank) {
                1 -> R.drawable.shape_shorts_rank_1
                2 -> R.drawable.shape_shorts_rank_2
                else -> R.drawable.shape_shorts_rank_3
            }
            view.setBackgroundResource(background)
            view.text = "Top $rank"
            view.visibility = View.VISIBLE
        }
    }

    fun loadStatus(view: TextView) {
        // A finishedStatus of exactly 1 selects joy_shorts_018, and any other value selects
        // joy_shorts_017. Both formats take episodeNumber as their argument.
        view.text = if (finishedStatus == 1) ResUtils.formatString(R.string.joy_shorts_018, episodeNumber)
        else ResUtils.formatString(R.string.joy_shorts_017, episodeNumber)
    }

    fun loadSynopsis(view: TextView) {
        view.text = shortsSynopsis
    }

    /**
     * At most the first two tags are shown, and the second view can appear only if the first tag
     * is not blank. For example, ["a", ""] gives "a" plus a hidden second view, while null, [], or
     * [" ", "b"] hide both views.
     */
    fun loadTags(view1: TextView, view2: TextView) {
        shortsTags?.getOrNull(0).let {
            if (it.isNullOrBlank()) {
                view1.visibility = View.GONE
                view2.visibility = View.GONE
            } else {
                view1.text = it
                view1.visibility = View.VISIBLE
                shortsTags?.getOrNull(1).let { sub ->
                    if (sub.isNullOrBlank()) view2.visibility = View.GONE
                    else {
                        view2.text = sub
                        view2.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    fun loadTitle(view: TextView) {
        view.text = shortsTitle
    }

    /**
     * The status part is built the same way as in loadStatus. When the first tag is not blank,
     * joy_shorts_012 combines the tag (first argument) with that status text (second argument).
     */
    fun loadUpdated(view: TextView) {
        val update = if (finishedStatus == 1) ResUtils.formatString(R.string.joy_shorts_018, episodeNumber)
        else ResUtils.formatString(R.string.joy_shorts_017, episodeNumber)
        val updateText = shortsTags?.getOrNull(0).let { tag ->
            if (tag.isNullOrBlank()) update
            else ResUtils.formatString(R.string.joy_shorts_012, tag, update)
        }
        view.text = updateText
    }

    fun loadWatched(view: TextView) {
        // A watchEpisodeId of 0, which is the default, selects the plain joy_shorts_020 text. Any
        // other value is formatted into joy_shorts_019 together with episodeNumber.
        view.text = if (watchEpisodeId == 0) ResUtils.getString(R.string.joy_shorts_020)
        else ResUtils.formatString(R.string.joy_shorts_019, watchEpisodeId, episodeNumber)
    }

    fun syncShort(db: Shorts): Boolean {
        if (shortsId != db.shortsId) return false
        unlockMode = db.unlockMode
        unlockFree = db.unlockFree
        isFavorited = db.isFavorited
        favoritedTime = db.favoritedTime
        watchEpisodeId = db.watchEpisodeId
        watchEpisodePosition = db.watchEpisodePosition
        isWatchFinished = db.isWatchFinished
        watchTime = db.watchTime
        return true
    }

    /**
     * Copies the compared server fields from service into this instance and returns true if at
     * least one of them differed. shortsPopularity and episodes are left as they are, and a
     * mismatched id returns false without changes.
     */
    fun updateShort(service: Shorts): Boolean {
        if (shortsId != service.shortsId) return false
        // For example, if only likeNumber differs (10 here, 12 from service), 12 is copied and the
        // method returns true.
        var needUpdate = false
        if (shortsTitle != service.shortsTitle) {
            shortsTitle = service.shortsTitle
            needUpdate = true
        }
        if (shortsSynopsis != service.shortsSynopsis) {
            shortsSynopsis = service.shortsSynopsis
            needUpdate = true
        }
        if (shortsCover != service.shortsCover) {
            shortsCover = service.shortsCover
            needUpdate = true
        }
        if (shortsOwner != service.shortsOwner) {
            shortsOwner = service.shortsOwner
            needUpdate = true
        }
        if (episodeNumber != service.episodeNumber) {
            episodeNumber = service.episodeNumber
            needUpdate = true
        }
        if (shortsDuration != service.shortsDuration) {
            shortsDuration = service.shortsDuration
            needUpdate = true
        }
        if (finishedStatus != service.finishedStatus) {
            finishedStatus = service.finishedStatus
            needUpdate = true
        }
        if (publishedStatus != service.publishedStatus) {
            publishedStatus = service.publishedStatus
            needUpdate = true
        }
        if (likeNumber != service.likeNumber) {
            likeNumber = service.likeNumber
            needUpdate = true
        }
        if (likedStatus != service.likedStatus) {
            likedStatus = service.likedStatus
            needUpdate = true
        }
        if (subscribedStatus != service.subscribedStatus) {
            subscribedStatus = service.subscribedStatus
            needUpdate = true
        }
        // Tags are replaced without any comparison, so a change that affects only the tags still
        // returns false.
        shortsTags = service.shortsTags
        return needUpdate
    }

    override fun describeContents(): Int = 0

    /**
     * Each write here matches the read at the same position in createFromParcel. Booleans travel
     * as 1 or 0, so a field added or reordered on one side only would shift every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(shortsId)
        dest.writeString(shortsTitle)
        dest.writeString(shortsSynopsis)
        dest.writeString(shortsCover)
        dest.writeString(shortsOwner)
        dest.writeInt(episodeNumber)
        dest.writeLong(shortsDuration)
        dest.writeLong(shortsPopularity)
        dest.writeInt(finishedStatus)
        dest.writeInt(publishedStatus)
        // Android's Parcel records a null list as a length of -1, and createStringArrayList turns
        // that back into null.
        dest.writeStringList(shortsTags)
        dest.writeLong(likeNumber)
        dest.writeInt(likedStatus)
        dest.writeInt(subscribedStatus)
        // unlockMode is non-null, so the reader's !! holds for any parcel written by this method.
        dest.writeString(unlockMode)
        dest.writeInt(unlockFree)
        dest.writeInt(if (isFavorited) 1 else 0)
        dest.writeLong(favoritedTime)
        dest.writeInt(watchEpisodeId)
        dest.writeLong(watchEpisodePosition)
        dest.writeInt(if (isWatchFinished) 1 else 0)
        dest.writeLong(watchTime)
        // A list of 3 episodes is written as 1, then 3, then three Episodes records. A null list
        // is written as a single 0.
        episodes.let { parcel ->
            if (parcel != null) {
                dest.writeInt(1)
                dest.writeInt(parcel.size)
                parcel.forEach { item -> item.writeToParcel(dest, 0) }
            } else {
                dest.writeInt(0)
            }
        }
    }

    class ShortsCreator : Parcelable.Creator<Shorts> {
        override fun createFromParcel(source: Parcel): Shorts {
            return Shorts(
                shortsId = source.readLong(),
                shortsTitle = source.readString(),
                shortsSynopsis = source.readString(),
                shortsCover = source.readString(),
                shortsOwner = source.readString(),
                episodeNumber = source.readInt(),
                shortsDuration = source.readLong(),
                shortsPopularity = source.readLong(),
                finishedStatus = source.readInt(),
                publishedStatus = source.readInt(),
                shortsTags = source.createStringArrayList(),
                likeNumber = source.readLong(),
                likedStatus = source.readInt(),
                subscribedStatus = source.readInt(),
                unlockMode = source.readString()!!,
                unlockFree = source.readInt(),
                isFavorited = source.readInt() != 0,
                favoritedTime = source.readLong(),
                watchEpisodeId = source.readInt(),
                watchEpisodePosition = source.readLong(),
                isWatchFinished = source.readInt() != 0,
                watchTime = source.readLong(),
                episodes = if (source.readInt() != 0) {
                    val size = source.readInt()
                    // Each Episodes.CREATOR call reads the next item from the same parcel.
                    // Episodes must therefore read back exactly what its writeToParcel wrote, or
                    // the items after it are misread.
                    ArrayList<Episodes>(size)
                        .also { parcel -> repeat(size) { parcel.add(Episodes.CREATOR.createFromParcel(source) as Episodes) } }
                } else null
            )
        }

        override fun newArray(size: Int): Array<Shorts?> = arrayOfNulls(size)

    }
}
