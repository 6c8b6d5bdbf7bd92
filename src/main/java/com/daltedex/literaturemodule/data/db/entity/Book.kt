/*
 * Book is one book record that three mechanisms share: ObjectBox stores it as an entity, Gson
 * fills it from JSON through the @SerializedName keys, and Android passes it between components as
 * a Parcelable. The Parcel constructor and writeToParcel together define one flat binary layout.
 * Each field is read back in exactly the order and with the same primitive type that it was
 * written. A nullable object or list is preceded by a 1/0 presence int, so null stays distinct
 * from empty. getAllTags uses isWesternLanguage to choose which tag sources it merges into a
 * deduplicated list.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.book.store.model.BookExtraTag
import com.daltedex.literaturemodule.data.BaseEntity
import com.daltedex.literaturemodule.book.store.v2.data.BookTag
import com.daltedex.literaturemodule.welfare.bean.WelfareBookVideo
import com.google.gson.annotations.SerializedName
import io.objectbox.annotation.Entity

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-arg constructor, and
 * both secondary constructors start from it through this(). The defaults that are not zero or null
 * are the ones a maintainer can trip over: readChapterId and enterReadChapterId start at 1,
 * readPageByteLength starts at -1, unlockMode starts at "basic" and unlockFree starts at 6. The
 * string fields showRecId, showShortComment, languageType, bookAuthorId and shareUrl are non-null
 * and start empty. A parcelled copy gets the values that were written, not these defaults.
 */
@Entity
open class Book(

    var bookId: Long = 0,

    @SerializedName("addicted_chapter_id")
    var addictedChapterId: Int = 0,

    var bookTitle: String? = null,

    var bookAuthor: String? = null,

    var bookDesc: String? = null,

    var bookAClassification: Int = 0,

    var bookBClassification: Int = 0,
    var bookBClassificationName: String? = null,

    var bookChapterNumber: Int = 0,

    var bookChapterNewest: Int = 0,

    var bookWordsNum: Int = 0,

    //版权方
    var copyright_owner: String? = null,

    var bookIsFinished: Int = 0,

    var bookCoverImage: String? = null,

    var bookUploader: String? = null,

    @SerializedName("bookShowStatusV2")
    var bookShowStatus: String? = null,

    var bookScore: Int = 0,

    var bookLatestUpdateTime: String? = null,

    var shelfed: Boolean = false,

    //是否更新了章节
    var chapterUpdated: Boolean = false,

    //加入书架的时间
    var shelfTime: Long = 0,

    //最后阅读的时间戳
    var lastTime: Long = 0,

    //最后阅读的时间戳
    @SerializedName("last_read_time")
    var lastReadTime: Long = 0,

    //字符串形式的最后阅读时间
    @SerializedName("lastReadTime")
    var mLastReadTime: String? = null,

    //书架优先级
    var priorityShelf: Int = 0,

    var readChapterId: Long = 1L,

    var readChapterName: String? = null,

    //阅读章节的距离首页所占的byte
    var readPageByteLength: Int = -1,

    //是否上传过阅读记录
    var recordUpload: Boolean = false,

    //是否阅读过
    var hasRead: Boolean = false,

    /** 有声书是否支持 */
    @SerializedName("is_support_audio")
    var supportAudio: Int = 0,

    @SerializedName("audio_chapter_number") // 音频章节数
    var audioChapterNumber: Int = 0,

    var isListenFinished: Boolean = false, // 已听完

    var lastListenTime : Long = 0L, // 最后一次听的时间戳

    var listenAudioId : Long = 0, //听到第几个音频

    var listenAudioName : String? = null, //听到的音频名称

    var listenAudioPosition : Long = 0, //听到第几个音频的哪里

    var showAudioRecord : Boolean = false, // 是否显示听书记录

    var chapters_update_time: String? = null,  //章节列表更新时间

    var firstChapterContent: String? = null, // 第一节的内容

    @SerializedName("bookChapterAllInfo")
    var chapters: List<Chapter>? = null,

    var source: String? = null,

    //是否被选中
    var selected: Boolean = false,

    //书籍评论
    @SerializedName("comment")
    var bookComment: BookLikeComment? = null,

    @SerializedName("bookTags")
    var bookTags: List<BookTag>? = null,

    //    书籍更新相关属性
    @SerializedName("is_auto_download")
    var isAutoDownload: Int = 0,//更新时候的是否自动缓存


    @SerializedName("chapterTitle")
    var updatedChapterTitle: String? = null,//更新时候最新那一章节的标题


    @SerializedName("rcd_reasion")
    var rcdReasion: String? = "",//书籍推荐的理由


    //是否展示长文推荐
    var showLongRecommend: Boolean? = null,

    //正常书籍的recId
    var showRecId: String = "",

    //短评文本
    var showShortComment: String = "",

    // 短评列表
    @SerializedName("short_comments")
    var shortComments: List<String>? = null,

    //长文推荐推书信息
    @SerializedName("recommendations")
    var recommendations: List<BookRecInfo>? = null,

    // 人气
    @SerializedName("crazy_popularity")
    var popularity: Int = 0,

    // 评分
    @SerializedName("crazy_rating")
    var rating: String? = "",

    // 读者数
    @SerializedName("readers_count")
    var readersCount: Double = 0.0,



    var book_words_num_orig: Long = 0,

    var bookChapterNumberNewest: Int = 0,

    var lastReadChapterId: Long = 0,

    var lastReadChapterTitle: String? = null,

    //已阅读字数
    var readWordLen: Int = 0,

    var gender: Int = 0,

    @SerializedName("is_crs")
    var crs: Int = 0,

    // 加书架的操作来源
    @SerializedName("ntu_action")
    var addShelfTypeNew: String? = null,

    //插图附件
    var attachment: String? = null,

    //下载进度
    var download_progress: Double = 0.0,

    //是否下载完成
    var hasDownLoad: Boolean = false,

    @SerializedName("language")
    var language: String? = null,


    var languageType: String = "",

    //解锁模式，默认 basic
    var unlockMode: String = "basic",

    var unlockFree: Int = 6,

    var bookDBExtra: BookExtra? = null,

    @SerializedName("bookAuthorId")
    var bookAuthorId: String = "",

    @SerializedName("share_url")
    var shareUrl: String = "",

    @SerializedName("ntu_src")
    var ntuSrc: String? = null,

    @SerializedName("is_exclusive_none")
    var isExclusive: Int = 0,

    @SerializedName("bookRecommendWords")
    var bookRecommendWords: String? = null,

    @SerializedName("author_id")
    var authorId: String? = null,

    @SerializedName("week_update_words_num")
    var weekUpdateWordsNum: Int = 0,

    @SerializedName("auto_shelf")
    var autoShelfed: Boolean = false,

    @SerializedName("display_message")
    var displayMessage: String? = null,

    @SerializedName("display_message2")
    var displayMessage2: String? = null,

    var details: BookExtraDetail? = null,

    @SerializedName("is_nice")
    var singleIcon: Int = 0,

    @SerializedName("next_release_time")
    var nextReleaseTime: String? = null,

    var bookChapterTitleNewest: String? = null,

    var readLastPage: Boolean = false,

    var cpkg: String? = null,

    //书籍类型
    @SerializedName("bookType")
    var bookType: Int = 0,

    //签约类型
    @SerializedName("signed_type")
    var signed_type: Int = 0,

    @SerializedName("is_same_author")
    var isSameAuthor: Int? = 0,

    @SerializedName("sub_genres")
    var subGenres: List<String>? = null,

    @SerializedName("labels")
    var labels: List<String>? = null,

    @SerializedName("extra_tags")
    var extraTags: List<BookExtraTag>? = null,

    @SerializedName("with_hot_tag")
    var isNewArrivalsHotTag: Boolean = false,

    // 发表时间
    @SerializedName("publish_time")
    var publishTime: Long = 0L,

    // 阅读赚福利视频
    @SerializedName("video")
    var videoInfo: WelfareBookVideo? = null,

    var isRecord: Boolean = false, //是否为阅读记录

    var isReading: Boolean = false, //是否正在阅读

    var isFinishedReading: Boolean = false, // 是否看完了这本书

    var isQueryDB: Boolean = false,

    var isKocResult: Boolean = false,

    @SerializedName("highlight_title")
    var highlightTitle: String? = null,

    var enterReadChapterId: Long = 1L, //进入阅读器时的章节id

    @SerializedName("tracing")
    var tracing: String? = null,

    @SerializedName("is_explored")
    var isExplored: Boolean = false,

    @SerializedName("is_with_hot_tag")
    var isTitleHotTag: Boolean = false
) : BaseEntity(), Parcelable {

    // All defaults are applied first, and only then is the inherited type property set to the
    // given classification. All other fields keep their default values.
    constructor(classification: Int) : this() {
        this.type = classification
    }


    // The constructor starts from the defaults through this() and then overwrites every field from
    // the parcel. The sequence of reads must match the writes in writeToParcel one for one. If a
    // field is inserted, removed or reordered on only one side, every later read is shifted, and
    // the object comes back corrupted or the read fails.
    protected constructor(parcelIn: Parcel) : this() {
        bookId = parcelIn.readLong()
        addictedChapterId = parcelIn.readInt()
        bookTitle = parcelIn.readString()
        bookAuthor = parcelIn.readString()
        bookDesc = parcelIn.readString()
        bookAClassification = parcelIn.readInt()
        bookBClassification = parcelIn.readInt()
        bookBClassificationName = parcelIn.readString()
        bookChapterNumber = parcelIn.readInt()
        bookChapterNewest = parcelIn.readInt()
        bookWordsNum = parcelIn.readInt()
        copyright_owner = parcelIn.readString()
        bookIsFinished = parcelIn.readInt()
        bookCoverImage = parcelIn.readString()
        bookUploader = parcelIn.readString()
        bookShowStatus = parcelIn.readString()
        bookScore = parcelIn.readInt()
        bookLatestUpdateTime = parcelIn.readString()
        // A Boolean is stored as an int, and any nonzero value reads back as true. This matches
        // the 1/0 that the writer emits.
        shelfed = parcelIn.readInt() != 0
        chapterUpdated = parcelIn.readInt() != 0
        shelfTime = parcelIn.readLong()
        lastTime = parcelIn.readLong()
        lastReadTime = parcelIn.readLong()
        mLastReadTime = parcelIn.readString()
        priorityShelf = parcelIn.readInt()
        readChapterId = parcelIn.readLong()
        readChapterName = parcelIn.readString()
        readPageByteLength = parcelIn.readInt()
        recordUpload = parcelIn.readInt() != 0
        hasRead = parcelIn.readInt() != 0
        supportAudio = parcelIn.readInt()
        audioChapterNumber = parcelIn.readInt()
        isListenFinished = parcelIn.readInt() != 0
        lastListenTime = parcelIn.readLong()
        listenAudioId = parcelIn.readLong()
        listenAudioName = parcelIn.readString()
        listenAudioPosition = parcelIn.readLong()
        showAudioRecord = parcelIn.readInt() != 0
        chapters_update_time = parcelIn.readString()
        firstChapterContent = parcelIn.readString()
        // The chapters list is laid out as a presence int, then a count, then each Chapter through
        // Chapter.CREATOR. For example, the ints 1 and 2 followed by two chapter payloads give a
        // list of two. A leading 0 gives null, not an empty list.
        chapters = if (parcelIn.readInt() != 0) {
            val num = parcelIn.readInt()
            val list = ArrayList<Chapter>(num)
            var i = 0
            while (i < num) {
                list.add(Chapter.CREATOR.createFromParcel(parcelIn))
                i++
            }
            list
        } else {
            null
        }
        source = parcelIn.readString()
        selected = parcelIn.readInt() != 0
        // The comment object is read only when its presence int is nonzero. Otherwise it stays
        // null.
        bookComment = if (parcelIn.readInt() != 0) BookLikeComment.CREATOR.createFromParcel(parcelIn) else null
        // The tags were written with writeParcelable, so they are read with readParcelable, which
        // resolves each element's class through Book's class loader. Every element must be
        // non-null, because the !! throws otherwise. When the marker is 0, bookTags keeps the null
        // it got from this().
        if (parcelIn.readInt() != 0) {
            val num = parcelIn.readInt()
            bookTags = ArrayList(num)
            for (i in 0 until num) {
                (bookTags as ArrayList<BookTag>).add(parcelIn.readParcelable<BookTag>(Book::class.java.classLoader)!!)
            }
        }
        isAutoDownload = parcelIn.readInt()
        updatedChapterTitle = parcelIn.readString()
        rcdReasion = parcelIn.readString()
        // This field has three states, so it takes one or two ints. A marker of 0 means null.
        // Otherwise the next int decides between true and false.
        showLongRecommend = if (parcelIn.readInt() != 0) parcelIn.readInt() != 0 else null
        // The fallback to "" only applies if a null string is read. The writer sends these
        // non-null fields as they are, so normally the written value comes back.
        showRecId = parcelIn.readString() ?: ""
        showShortComment = parcelIn.readString() ?: ""
        // createStringArrayList pairs with writeStringList, which writes a -1 length for a null
        // list. A null list therefore round-trips as null, and an empty list round-trips as empty.
        shortComments = parcelIn.createStringArrayList()
        // This uses the same marker, count and items layout as chapters, with each item built
        // through BookRecInfo.CREATOR. On a 0 marker the field keeps its default null.
        if (parcelIn.readInt() != 0) {
            val num = parcelIn.readInt()
            recommendations = ArrayList(num)
            for (i in 0 until num) {
                (recommendations as ArrayList<BookRecInfo>).add(BookRecInfo.CREATOR.createFromParcel(parcelIn))
            }
        }
        popularity = parcelIn.readInt()
        rating = parcelIn.readString()
        readersCount = parcelIn.readDouble()
        book_words_num_orig = parcelIn.readLong()
        bookChapterNumberNewest = parcelIn.readInt()
        lastReadChapterId = parcelIn.readLong()
        lastReadChapterTitle = parcelIn.readString()
        readWordLen = parcelIn.readInt()
        gender = parcelIn.readInt()
        crs = parcelIn.readInt()
        addShelfTypeNew = parcelIn.readString()
        attachment = parcelIn.readString()
        download_progress = parcelIn.readDouble()
        hasDownLoad = parcelIn.readInt() != 0
        language = parcelIn.readString()
        languageType = parcelIn.readString() ?: ""
        // unlockMode is always written non-null, so this restores the sent value. If a null string
        // were read, it would fall back to "", not to the "basic" default.
        unlockMode = parcelIn.readString() ?: ""
        unlockFree = parcelIn.readInt()
        // The extra data follows the presence-marker pattern, and its payload is decoded by
        // BookExtra.CREATOR.
        bookDBExtra = if (parcelIn.readInt() != 0) {
            BookExtra.CREATOR.createFromParcel(parcelIn)
        } else {
            null
        }
        bookAuthorId = parcelIn.readString() ?: ""
        shareUrl = parcelIn.readString() ?: ""
        ntuSrc = parcelIn.readString()
        isExclusive = parcelIn.readInt()
        bookRecommendWords = parcelIn.readString()
        authorId = parcelIn.readString()
        weekUpdateWordsNum = parcelIn.readInt()
        autoShelfed = parcelIn.readInt() != 0
        displayMessage = parcelIn.readString()
        displayMessage2 = parcelIn.readString()
        // readParcelable reads the class header that writeParcelable wrote, so a null details
        // value round-trips as null. Book's class loader is used to resolve the concrete class.
        details = parcelIn.readParcelable(Book::class.java.classLoader)
        singleIcon = parcelIn.readInt()
        nextReleaseTime = parcelIn.readString()
        bookChapterTitleNewest = parcelIn.readString()
        readLastPage = parcelIn.readInt() != 0
        cpkg = parcelIn.readString()
        bookType = parcelIn.readInt()
        signed_type = parcelIn.readInt()
        // This is the same three-state pattern as showLongRecommend. It keeps an explicit null for
        // a nullable Int that otherwise defaults to 0.
        isSameAuthor = if (parcelIn.readInt() != 0) {
            parcelIn.readInt()
        } else {
            null
        }
        subGenres = parcelIn.createStringArrayList()
        labels = parcelIn.createStringArrayList()
        // The count int is read once, when the range 0 until count is built before looping. For
        // example, the ints 1 and 3 give exactly three tags decoded by BookExtraTag.CREATOR.
        extraTags = if (parcelIn.readInt() != 0) {
            val result = ArrayList<BookExtraTag>()
            for (i in 0 until parcelIn.readInt()) {
                result.add(BookExtraTag.CREATOR.createFromParcel(parcelIn))
            }
            result
        } else {
            null
        }
        isNewArrivalsHotTag = parcelIn.readInt() != 0
        publishTime = parcelIn.readLong()
        // The video info is optional. A 0 marker leaves it null, and otherwise
        // WelfareBookVideo.CREATOR reads the payload.
        videoInfo = if (parcelIn.readInt() != 0) {
            WelfareBookVideo.CREATOR.createFromParcel(parcelIn)
        } else {
            null
        }
        isRecord = parcelIn.readInt() != 0
        isReading = parcelIn.readInt() != 0
        isFinishedReading = parcelIn.readInt() != 0
        isQueryDB = parcelIn.readInt() != 0
        isKocResult = parcelIn.readInt() != 0
        highlightTitle = parcelIn.readString()
        enterReadChapterId = parcelIn.readLong()
        tracing = parcelIn.readString()
        isExplored = parcelIn.readInt() != 0
        // This is the last field in the layout. Anything appended to writeToParcel must also be
        // read here, after this line.
        isTitleHotTag = parcelIn.readInt() != 0
    }


    /**
     * tags of the book: labels and sub-genres for western-language books, book tags for the others
     */
    fun getAllTags(includeClassification: Boolean = false): List<String> {
        // mutableSetOf keeps insertion order and drops repeats. With labels ["Romance", " "] and
        // subGenres ["Romance", "CEO"], the result is ["Romance", "CEO"], with the blank entry
        // skipped and the duplicate kept only once.
        val tags = mutableSetOf<String>()

        // For western-language books, the classification name is added only on request. It comes
        // first, then the labels, then the sub-genres, and bookTags is ignored in this branch.
        if (isWesternLanguage()) {
            if (includeClassification) {
                bookBClassificationName?.let { tag -> if (tag.isNotBlank()) tags.add(tag) }
            }

            labels?.forEach { tag ->
                if (tag.isNotBlank()) {
                    tags.add(tag)
                }
            }

            subGenres?.forEach { tag ->
                if (tag.isNotBlank()) {
                    tags.add(tag)
                }
            }
        } else {
            // In this branch the classification name is always added, whatever
            // includeClassification says. It is followed by the non-blank names from bookTags,
            // while labels and subGenres are ignored here.
            bookBClassificationName?.let { tag -> if (tag.isNotBlank()) tags.add(tag) }
            bookTags?.forEach { tag -> if (!tag.name.isNullOrBlank()) tags.add(tag.name!!) }
        }

        // The set is copied into a read-only list in its insertion order.
        return tags.toList()
    }

    // The comparison is exact and case-sensitive, so only "en" and "esp" count as western. Any
    // other value, including null or "EN", goes to the bookTags branch of getAllTags.
    fun isWesternLanguage() = (language == "en" || language == "esp")


    // The method returns 0, so no special content flags are reported for this parcel.
    override fun describeContents(): Int {
        return 0
    }

    // This method writes the layout that the Parcel constructor reads back, field by field in the
    // same order. Most nested objects are written directly with writeToParcel(dest, 0), with no
    // class header, so the reader must decode them with the matching CREATOR. Only bookTags and
    // details go through writeParcelable, which carries a header and forwards the flags.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(bookId)
        dest.writeInt(addictedChapterId)
        dest.writeString(bookTitle)
        dest.writeString(bookAuthor)
        dest.writeString(bookDesc)
        dest.writeInt(bookAClassification)
        dest.writeInt(bookBClassification)
        dest.writeString(bookBClassificationName)
        dest.writeInt(bookChapterNumber)
        dest.writeInt(bookChapterNewest)
        dest.writeInt(bookWordsNum)
        dest.writeString(copyright_owner)
        dest.writeInt(bookIsFinished)
        dest.writeString(bookCoverImage)
        dest.writeString(bookUploader)
        dest.writeString(bookShowStatus)
        dest.writeInt(bookScore)
        dest.writeString(bookLatestUpdateTime)
        // A Boolean is written as 1 or 0, which matches the nonzero check on the reading side.
        dest.writeInt(if (shelfed) 1 else 0)
        dest.writeInt(if (chapterUpdated) 1 else 0)
        dest.writeLong(shelfTime)
        dest.writeLong(lastTime)
        dest.writeLong(lastReadTime)
        dest.writeString(mLastReadTime)
        dest.writeInt(priorityShelf)
        dest.writeLong(readChapterId)
        dest.writeString(readChapterName)
        dest.writeInt(readPageByteLength)
        dest.writeInt(if (recordUpload) 1 else 0)
        dest.writeInt(if (hasRead) 1 else 0)
        dest.writeInt(supportAudio)
        dest.writeInt(audioChapterNumber)
        dest.writeInt(if (isListenFinished) 1 else 0)
        dest.writeLong(lastListenTime)
        dest.writeLong(listenAudioId)
        dest.writeString(listenAudioName)
        dest.writeLong(listenAudioPosition)
        dest.writeInt(if (showAudioRecord) 1 else 0)
        dest.writeString(chapters_update_time)
        dest.writeString(firstChapterContent)
        // The layout is a presence int followed by a count. Three chapters, for example, write 1,
        // then 3, then three chapter payloads, while null writes only 0.
        if (chapters != null) {
            dest.writeInt(1)
            dest.writeInt(chapters!!.size)
            for (chapter in chapters!!) {
                chapter.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeString(source)
        dest.writeInt(if (selected) 1 else 0)
        // The comment is optional, so a 1 marker comes before its payload and a 0 marker stands
        // alone.
        if (bookComment != null) {
            dest.writeInt(1)
            bookComment!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }

        if (bookTags != null) {
            dest.writeInt(1)
            dest.writeInt(bookTags!!.size)
            // Each tag is written with a class header, and the reader relies on that header in
            // readParcelable.
            bookTags!!.forEach { dest.writeParcelable(it, flags) }
        } else {
            dest.writeInt(0)
        }
        dest.writeInt(isAutoDownload)
        dest.writeString(updatedChapterTitle)
        dest.writeString(rcdReasion)
        // Null writes a single 0. A value writes 1 and then 1 or 0, so the reader knows whether to
        // consume a second int.
        if (showLongRecommend != null) {
            dest.writeInt(1)
            dest.writeInt(if (showLongRecommend!!) 1 else 0)
        } else {
            dest.writeInt(0)
        }

        dest.writeString(showRecId)
        dest.writeString(showShortComment)
        // writeStringList writes -1 for a null list, and that is how createStringArrayList gets
        // null back.
        dest.writeStringList(shortComments)
        // This mirrors the chapters layout, with the elements written by
        // BookRecInfo.writeToParcel.
        if (recommendations != null) {
            dest.writeInt(1)
            dest.writeInt(recommendations!!.size)
            for (recInfo in recommendations!!) {
                recInfo.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeInt(popularity)
        dest.writeString(rating)
        dest.writeDouble(readersCount)
        dest.writeLong(book_words_num_orig)
        dest.writeInt(bookChapterNumberNewest)
        dest.writeLong(lastReadChapterId)
        dest.writeString(lastReadChapterTitle)
        dest.writeInt(readWordLen)
        dest.writeInt(gender)
        dest.writeInt(crs)
        dest.writeString(addShelfTypeNew)
        dest.writeString(attachment)
        dest.writeDouble(download_progress)
        dest.writeInt(if (hasDownLoad) 1 else 0)
        dest.writeString(language)
        dest.writeString(languageType)
        dest.writeString(unlockMode)
        dest.writeInt(unlockFree)
        // The extra data is optional and follows the same presence-marker layout.
        if (bookDBExtra != null) {
            dest.writeInt(1)
            bookDBExtra!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(bookAuthorId)
        dest.writeString(shareUrl)
        dest.writeString(ntuSrc)
        dest.writeInt(isExclusive)
        dest.writeString(bookRecommendWords)
        dest.writeString(authorId)
        dest.writeInt(weekUpdateWordsNum)
        dest.writeInt(if (autoShelfed) 1 else 0)
        dest.writeString(displayMessage)
        dest.writeString(displayMessage2)
        // writeParcelable handles null itself, so details needs no presence marker.
        dest.writeParcelable(details, flags)
        dest.writeInt(singleIcon)
        dest.writeString(nextReleaseTime)
        dest.writeString(bookChapterTitleNewest)
        dest.writeInt(if (readLastPage) 1 else 0)
        dest.writeString(cpkg)
        dest.writeInt(bookType)
        dest.writeInt(signed_type)
        // The nullable Int needs a marker first so that null and 0 stay distinct.
        if (isSameAuthor != null) {
            dest.writeInt(1)
            dest.writeInt(isSameAuthor!!)
        } else {
            dest.writeInt(0)
        }
        dest.writeStringList(subGenres)
        dest.writeStringList(labels)
        // The count is written right after the marker, and the reader reads it once to bound its
        // loop.
        if (extraTags != null) {
            dest.writeInt(1)
            dest.writeInt(extraTags!!.size)
            for (tag in extraTags!!) {
                tag.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeInt(if (isNewArrivalsHotTag) 1 else 0)
        dest.writeLong(publishTime)
        // The video info is optional, so its payload follows a 1 marker.
        if (videoInfo != null) {
            dest.writeInt(1)
            videoInfo!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        dest.writeInt(if (isRecord) 1 else 0)
        dest.writeInt(if (isReading) 1 else 0)
        dest.writeInt(if (isFinishedReading) 1 else 0)
        dest.writeInt(if (isQueryDB) 1 else 0)
        dest.writeInt(if (isKocResult) 1 else 0)
        dest.writeString(highlightTitle)
        dest.writeLong(enterReadChapterId)
        dest.writeString(tracing)
        dest.writeInt(if (isExplored) 1 else 0)
        // This final write must match the last read in the Parcel constructor.
        dest.writeInt(if (isTitleHotTag) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Book> = object : Parcelable.Creator<Book> {
            // This delegates to the protected Parcel constructor, which restores every field in
            // write order.
            override fun createFromParcel(parcel: Parcel): Book = Book(parcel)

            // This returns an array filled with nulls that the caller then fills.
            override fun newArray(size: Int) = arrayOfNulls<Book?>(size)
        }
    }

}
