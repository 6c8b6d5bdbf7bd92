/*
 * Holds one bookstore section entry, parsed from JSON through Gson field mapping, and flattens it
 * into an Android Parcel and back so it can be passed between components. writeToParcel and
 * BookCityEntityCreator.createFromParcel must walk the fields in the same fixed order, since a
 * Parcel carries no field names. Each nullable list is written as a presence flag, then a size,
 * then its items. Nested items go either through writeParcelable, which records their class, or
 * straight through their own writeToParcel, and the reader must use the matching call for each
 * list.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.BaseEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so BookCityEntity() with no arguments works; the
 * creator relies on that and then fills each property by assignment.
 */
class BookCityEntity(
        var id: Long = 0, // 频道id
        var ntu: String? = "", // 热词ntu
        var style: String? = null, // 展现样式, 例如 channel
        var subtitle: String? = null, // 书城猜你喜欢副标题
        var title: String? = null, // 频道标题
        var gender: Int = 0,
        var channels: MutableList<Channel>? = null,
        var keywords: List<String>? = null, // 热词
        var book: Book? = null,
        var books: List<Book>? = null,
        var rankings: MutableList<Ranking>? = null,
        var banners: MutableList<Banner>? = null,
        var shortcuts: MutableList<Shortcut>? = null,
        var tags: MutableList<BookTag>? = null,

        @SerializedName("subtitle_protocol")
        var subtitleProtocol: String? = null, // 副标题可点击的一个url

        @SerializedName("labels")
        var labels: MutableList<BookLabel>? = null,

        @SerializedName("cards")
        var cards: MutableList<MaybeLikeCard>? = null

) : BaseEntity(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format: id, ntu, style, subtitle, title, gender, channels,
     * keywords, book, books, rankings, banners, shortcuts, tags, subtitleProtocol, labels, cards.
     * Inserting or moving a field means changing createFromParcel at the same position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(this.id)
        parcel.writeString(this.ntu)
        parcel.writeString(this.style)
        parcel.writeString(this.subtitle)
        parcel.writeString(this.title)
        parcel.writeInt(this.gender)
        // Copied into a local val because a mutable property cannot be smart-cast after the null
        // check.
        val channels = this.channels
        // Flag 0 stands for null. Otherwise the flag is 1, then the size, then the items, so two
        // channels give 1, 2, channel, channel. An empty list gives 1, 0 and reads back as an
        // empty list rather than null.
        if (channels == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(channels.size)
            for (c in channels) {
                parcel.writeParcelable(c, flags)
            }
        }
        // writeStringList and writeParcelable carry their own null marker, so keywords and book
        // need no presence flag.
        parcel.writeStringList(this.keywords)
        parcel.writeParcelable(this.book, flags)
        val books = this.books
        if (books == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(books.size)
            for (t in books) {
                parcel.writeParcelable(t, flags)
            }
        }
        val rankings = this.rankings
        if (rankings == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(rankings.size)
            for (b in rankings) {
                // Rankings are written without a class name, so the reader must rebuild them with
                // Ranking.CREATOR instead of readParcelable; shortcuts, labels and cards follow
                // the same pattern.
                b.writeToParcel(parcel, 0)
            }
        }
        val banners = this.banners
        if (banners == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(banners.size)
            for (t in banners) {
                parcel.writeParcelable(t, flags)
            }
        }
        val shortcuts = this.shortcuts
        if (shortcuts == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(shortcuts.size)
            for (b in shortcuts) {
                b.writeToParcel(parcel, 0)
            }
        }
        val tags = this.tags
        if (tags == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tags.size)
            for (t in tags) {
                parcel.writeParcelable(t, flags)
            }
        }
        parcel.writeString(this.subtitleProtocol)
        val labels = this.labels
        if (labels == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(labels.size)
            for (b in labels) {
                b.writeToParcel(parcel, 0)
            }
        }
        val entities = this.cards
        if (entities == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(entities.size)
            for (b in entities) {
                b.writeToParcel(parcel, 0)
            }
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<BookCityEntity> = BookCityEntityCreator()
    }

    class BookCityEntityCreator : Parcelable.Creator<BookCityEntity> {
        override fun createFromParcel(parcel: Parcel): BookCityEntity = BookCityEntity().let {
            val idIn = parcel.readLong()
            it.id = idIn
            it.ntu = parcel.readString()
            it.style = parcel.readString()
            it.subtitle = parcel.readString()
            it.title = parcel.readString()
            it.gender = parcel.readInt()
            // A nonzero flag means a list follows: the next int is the count, and the loop reads
            // exactly that many items, so a count of 3 runs three times.
            val channels = if (parcel.readInt() != 0) ArrayList<Channel>().let {
                var elem = parcel.readInt()
                // readParcelable needs a class loader to resolve the class name that
                // writeParcelable stored; this class's loader is used for every such list.
                while (elem-- != 0) it.add(parcel.readParcelable(BookCityEntity::class.java.classLoader))
                it
            } else null
            val channelsIn = channels
            it.channels = channelsIn
            val keywordsIn = parcel.createStringArrayList()
            it.keywords = keywordsIn
            val bookIn = parcel.readParcelable<Book>(BookCityEntity::class.java.classLoader)
            it.book = bookIn
            val books = if (parcel.readInt() != 0) ArrayList<Book>().let {
                var elem = parcel.readInt()
                while (elem-- != 0) it.add(parcel.readParcelable(BookCityEntity::class.java.classLoader))
                it
            } else null
            val booksIn = books
            it.books = booksIn
            val rankings = if (parcel.readInt() != 0) ArrayList<Ranking>().let {
                var elem = parcel.readInt()
                // Matches the direct b.writeToParcel call on the writing side, which stored no
                // class name.
                while (elem-- != 0) it.add(Ranking.CREATOR.createFromParcel(parcel))
                it
            } else null
            val rankingsIn = rankings
            it.rankings = rankingsIn
            val banners = if (parcel.readInt() != 0) ArrayList<Banner>().let {
                var elem = parcel.readInt()
                while (elem-- != 0) it.add(parcel.readParcelable(BookCityEntity::class.java.classLoader))
                it
            } else null
            val bannersIn = banners
            it.banners = bannersIn
            val shortcuts = if (parcel.readInt() != 0) ArrayList<Shortcut>().let {
                var elem = parcel.readInt()
                while (elem-- != 0) it.add(Shortcut.CREATOR.createFromParcel(parcel))
                it
            } else null
            val shortcutsIn = shortcuts
            it.shortcuts = shortcutsIn
            val tags = if (parcel.readInt() != 0) ArrayList<BookTag>().let {
                var elem = parcel.readInt()
                while (elem-- != 0) it.add(parcel.readParcelable(BookCityEntity::class.java.classLoader))
                it
            } else null
            val tagsIn = tags
            it.tags = tagsIn
            val s = parcel.readString()
            it.subtitleProtocol = s

            val labels = if (parcel.readInt() != 0) ArrayList<BookLabel>().let {
                var elem = parcel.readInt()
                while (elem-- != 0) it.add(BookLabel.CREATOR.createFromParcel(parcel))
                it
            } else null
            val labelsIn = labels
            it.labels = labelsIn

            val cards = if (parcel.readInt() != 0) ArrayList<MaybeLikeCard>().let {
                var elem = parcel.readInt()
                // A card that its creator returns as null is not added, so the resulting list can
                // be shorter than the written count.
                while (elem-- != 0) MaybeLikeCard.CREATOR.createFromParcel(parcel)?.let { card -> it.add(card) }
                it
            } else null
            val cardsIn = cards
            it.cards = cardsIn

            it
        }

        override fun newArray(size: Int) = arrayOfNulls<BookCityEntity>(size)
    }

}
