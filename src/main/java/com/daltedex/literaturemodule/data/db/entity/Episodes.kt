/*
 * Holds one episode of a short series: Gson fills it from JSON using the serialized names,
 * ObjectBox stores it as an entity, and Parcelable lets it pass between Android components.
 * Callers use the derived unique ID to match a fresh copy against a stored one and copy its unlock
 * state across, and use the validity checks to decide whether the episode can be played.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.google.gson.annotations.SerializedName
import io.objectbox.annotation.Entity

/**
 * 短剧集数实体
 */
@Entity
class Episodes(
    @SerializedName("shorts_id")  // 短剧ID
    var shortsId: Long = 0,
    @SerializedName("index_id")  // 剧集ID
    var episodeId: Int = 0,
    @SerializedName("episode_title")  // 剧集标题
    var episodeTitle: String? = null,
    @SerializedName("episode_synopsis")  // 剧集简介
    var episodeSynopsis: String? = null,
    @SerializedName("cover_img")  // 封面图
    var episodeCover: String? = null,
    @SerializedName("episode_url")  // 播放URL
    var episodeUrl: String? = null,
    @SerializedName("media_id")  // mId
    var episodeMId: String? = null,  // 加密参数
    @SerializedName("media_key")  // key
    var episodeMSign: String? = null,  // 加密参数
    @SerializedName("episode_duration")  // 剧集时长
    var episodeDuration: Long = 0,
    var unlockCost: Int = 0,  // 解锁花费
    var isUnlocked: Boolean = false,  // 是否已解锁
    var isPlaying: Boolean = false,  // 是否正在播放
    var isUpdating: Boolean = false  // 是否正在更新此集状态
) : Parcelable {
    /**
     * The getter always recomputes from shortsId and episodeId, so an assigned value is never
     * returned; for example, shortsId 12 and episodeId 3 give 120003.
     */
    var episodeUniqueId: Long = 0  // 唯一ID，由短剧ID和剧集ID计算
        get() = shortsId * 10000 + episodeId


    /**
     * A null, empty or whitespace-only title falls back to a formatted string resource that
     * includes the episode number.
     */
    val realEpisodeTitle: String?
        get() = if (episodeTitle.isNullOrBlank()) {
            ResUtils.formatString(R.string.joy_shorts_040, episodeId)
        } else {
            episodeTitle
        }


    /**
     * 加密参数是否有效
     */
    fun isEncryptValid(): Boolean {
        // Both parameters must be non-blank; a single one is not enough.
        return !episodeMId.isNullOrBlank() && !episodeMSign.isNullOrBlank()
    }

    /**
     * 是否有可播放的数据（有效的加密参数或URL）
     */
    fun isValid(): Boolean {
        // True when the encrypted pair is usable or a plain URL exists, so a URL alone is enough
        // to play.
        return isEncryptValid() || !episodeUrl.isNullOrBlank()
    }

    /**
     * 从唯一ID相同的DB数据同步解锁状态
     */
    fun syncEpisode(db: Episodes): Boolean {
        // Only unlockCost and isUnlocked are copied, and only on a matching unique ID; isPlaying
        // and isUpdating stay local, and the return value tells the caller whether a copy
        // happened.
        return if (episodeUniqueId != db.episodeUniqueId) {
            false
        } else {
            unlockCost = db.unlockCost
            isUnlocked = db.isUnlocked
            true
        }
    }

    /**
     * The write order must match the read order in createFromParcel exactly, and booleans are
     * written as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(shortsId)
        parcel.writeInt(episodeId)
        parcel.writeString(episodeTitle)
        parcel.writeString(episodeSynopsis)
        parcel.writeString(episodeCover)
        parcel.writeString(episodeUrl)
        parcel.writeString(episodeMId)
        parcel.writeString(episodeMSign)
        parcel.writeLong(episodeDuration)
        parcel.writeInt(unlockCost)
        parcel.writeInt(if (isUnlocked) 1 else 0)
        parcel.writeInt(if (isPlaying) 1 else 0)
        parcel.writeInt(if (isUpdating) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Episodes> {
        override fun createFromParcel(parcel: Parcel): Episodes {
            // Values are passed by position into the constructor, so the field order must match
            // the constructor parameters, and any nonzero int reads back as true.
            return Episodes(
                parcel.readLong(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Episodes?> {
            return arrayOfNulls(size)
        }
    }

}
