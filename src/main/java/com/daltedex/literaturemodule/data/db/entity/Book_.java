/*
 * Describes the Book entity to the ObjectBox store: its store name, its entity id, the fifty
 * Property objects that map each Book field to a typed column, which of them is the key, and how
 * to read a Book's key and open cursors over Books. All of this metadata sits in static final
 * fields built once when the class loads. Each EntityInfo method returns one of those fields, so
 * every caller sees the same objects. A field is referred to by its Property constant: the ordinal
 * gives its place in the property array, and the id identifies its stored column.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Book_ implements EntityInfo<Book> {

    /**
     * Store-side name returned by getDbName; it differs from __ENTITY_NAME, which is the
     * class-side name "Book".
     */
    public static final String __DB_NAME = "books";

    public static final Class<Book> __ENTITY_CLASS = Book.class;

    public static final String __ENTITY_NAME = "Book";

    /**
     * Entity id returned by getEntityId; Chapter_ reports 2, so the two entities are told apart by
     * this number.
     */
    public static final int __ENTITY_ID = 1;

    /**
     * A single factory instance is returned by every call to getCursorFactory; through the
     * CursorFactory interface it yields cursors that read and write Book objects.
     */
    public static final CursorFactory<Book> __CURSOR_FACTORY = new BookCursor.Factory();

    static final BookIdGetter __ID_GETTER = new BookIdGetter();

    /**
     * This has to be initialized before the Property fields below, because Java runs static
     * initializers in source order and every Property constructor receives this instance; moved
     * below them, it would pass null to all of them instead.
     */
    public final static Book_ __INSTANCE = new Book_();

    /**
     * The arguments are the owning entity info, the ordinal (the position in __ALL_PROPERTIES),
     * the property id, the Java type, the field name, the key flag and the column name; bookId is
     * the only one of the fifty flagged true, which makes it the entity's key.
     */
    public final static Property<Book> bookId = new Property<>(__INSTANCE, 0, 1, long.class, "bookId", true, "book_id");

    /**
     * Ordinals run from 0 to 49 in declaration order, but ids do not follow them: this field has
     * ordinal 1 and id 41, while bookTitle has ordinal 2 and id 2, so neither number can be
     * inferred from the other. All fifty ids are distinct.
     */
    public final static Property<Book> addictedChapterId = new Property<>(__INSTANCE, 1, 41, int.class, "addictedChapterId", false, "addicted_chapter_id");

    public final static Property<Book> bookTitle = new Property<>(__INSTANCE, 2, 2, String.class, "bookTitle", false, "book_title");

    public final static Property<Book> bookAuthor = new Property<>(__INSTANCE, 3, 3, String.class, "bookAuthor", false, "book_author");

    public final static Property<Book> bookDesc = new Property<>(__INSTANCE, 4, 4, String.class, "bookDesc", false, "book_desc");

    public final static Property<Book> bookAClassification = new Property<>(__INSTANCE, 5, 5, int.class, "bookAClassification", false, "book_a_classification");

    public final static Property<Book> bookBClassification = new Property<>(__INSTANCE, 6, 6, int.class, "bookBClassification", false, "book_b_classification");

    public final static Property<Book> bookBClassificationName = new Property<>(__INSTANCE, 7, 21, String.class, "bookBClassificationName", false, "book_b_classification_name");

    public final static Property<Book> bookChapterNumber = new Property<>(__INSTANCE, 8, 7, int.class, "bookChapterNumber", false, "book_chapter_number");

    /**
     * The column name is not derived from the field name here: bookChapterNewest maps to
     * book_chapter_number_newest, so look columns up through the Property rather than by a naming
     * rule.
     */
    public final static Property<Book> bookChapterNewest = new Property<>(__INSTANCE, 9, 8, int.class, "bookChapterNewest", false, "book_chapter_number_newest");

    public final static Property<Book> bookWordsNum = new Property<>(__INSTANCE, 10, 9, int.class, "bookWordsNum", false, "book_words_num");

    public final static Property<Book> copyright_owner = new Property<>(__INSTANCE, 11, 22, String.class, "copyright_owner");

    public final static Property<Book> bookIsFinished = new Property<>(__INSTANCE, 12, 10, int.class, "bookIsFinished", false, "book_is_finished");

    public final static Property<Book> bookCoverImage = new Property<>(__INSTANCE, 13, 11, String.class, "bookCoverImage", false, "book_cover_image");

    public final static Property<Book> bookUploader = new Property<>(__INSTANCE, 14, 12, String.class, "bookUploader", false, "book_uploader");

    public final static Property<Book> bookShowStatus = new Property<>(__INSTANCE, 15, 13, String.class, "bookShowStatus", false, "book_show_status");

    public final static Property<Book> bookScore = new Property<>(__INSTANCE, 16, 14, int.class, "bookScore", false, "book_score");

    public final static Property<Book> bookLatestUpdateTime = new Property<>(__INSTANCE, 17, 25, String.class, "bookLatestUpdateTime", false, "book_latest_update_time");

    public final static Property<Book> shelfed = new Property<>(__INSTANCE, 18, 15, boolean.class, "shelfed");

    public final static Property<Book> chapterUpdated = new Property<>(__INSTANCE, 19, 55, boolean.class, "chapterUpdated", false, "chapter_updated");

    public final static Property<Book> shelfTime = new Property<>(__INSTANCE, 20, 16, long.class, "shelfTime", false, "shelf_time");

    public final static Property<Book> lastTime = new Property<>(__INSTANCE, 21, 17, long.class, "lastTime", false, "last_time");

    public final static Property<Book> lastReadTime = new Property<>(__INSTANCE, 22, 26, long.class, "lastReadTime", false, "last_read_time");

    public final static Property<Book> priorityShelf = new Property<>(__INSTANCE, 23, 18, int.class, "priorityShelf", false, "priority_shelf");

    public final static Property<Book> readChapterId = new Property<>(__INSTANCE, 24, 19, long.class, "readChapterId", false, "read_chapter_id");

    public final static Property<Book> readChapterName = new Property<>(__INSTANCE, 25, 28, String.class, "readChapterName", false, "read_chapter_name");

    public final static Property<Book> readPageByteLength = new Property<>(__INSTANCE, 26, 27, int.class, "readPageByteLength", false, "read_page_byte_length");

    public final static Property<Book> recordUpload = new Property<>(__INSTANCE, 27, 29, boolean.class, "recordUpload", false, "record_upload");

    public final static Property<Book> hasRead = new Property<>(__INSTANCE, 28, 24, boolean.class, "hasRead", false, "has_read");

    /**
     * Stored as an int rather than a boolean, under the column is_support_audio; isListenFinished,
     * two fields below, is a real boolean.
     */
    public final static Property<Book> supportAudio = new Property<>(__INSTANCE, 29, 56, int.class, "supportAudio", false, "is_support_audio");

    public final static Property<Book> audioChapterNumber = new Property<>(__INSTANCE, 30, 57, int.class, "audioChapterNumber", false, "audio_chapter_number");

    public final static Property<Book> isListenFinished = new Property<>(__INSTANCE, 31, 58, boolean.class, "isListenFinished", false, "is_listen_finished");

    public final static Property<Book> lastListenTime = new Property<>(__INSTANCE, 32, 59, long.class, "lastListenTime", false, "last_listen_time");

    public final static Property<Book> listenAudioId = new Property<>(__INSTANCE, 33, 60, long.class, "listenAudioId", false, "listen_audio_id");

    public final static Property<Book> listenAudioName = new Property<>(__INSTANCE, 34, 61, String.class, "listenAudioName", false, "listen_audio_name");

    public final static Property<Book> listenAudioPosition = new Property<>(__INSTANCE, 35, 62, long.class, "listenAudioPosition", false, "listen_audio_position");

    public final static Property<Book> chapters_update_time = new Property<>(__INSTANCE, 36, 30, String.class, "chapters_update_time");

    public final static Property<Book> firstChapterContent = new Property<>(__INSTANCE, 37, 31, String.class, "firstChapterContent");

    /**
     * The field holds a BookLikeComment, but the column is a String: the class is passed both as
     * the converter and as the custom property type, so it translates its own values to and from
     * the stored text.
     */
    public final static Property<Book> bookComment = new Property<>(__INSTANCE, 38, 50, String.class, "bookComment", false, "bookComment", BookLikeComment.class, BookLikeComment.class);

    public final static Property<Book> isAutoDownload = new Property<>(__INSTANCE, 39, 47, int.class, "isAutoDownload");

    public final static Property<Book> updatedChapterTitle = new Property<>(__INSTANCE, 40, 49, String.class, "updatedChapterTitle");

    public final static Property<Book> crs = new Property<>(__INSTANCE, 41, 42, int.class, "crs", false, "is_crs");

    public final static Property<Book> attachment = new Property<>(__INSTANCE, 42, 34, String.class, "attachment");

    public final static Property<Book> download_progress = new Property<>(__INSTANCE, 43, 32, double.class, "download_progress");

    public final static Property<Book> hasDownLoad = new Property<>(__INSTANCE, 44, 33, boolean.class, "hasDownLoad", false, "has_download");

    public final static Property<Book> language = new Property<>(__INSTANCE, 45, 52, String.class, "language");

    public final static Property<Book> languageType = new Property<>(__INSTANCE, 46, 51, String.class, "languageType", false, "language_type");

    public final static Property<Book> unlockMode = new Property<>(__INSTANCE, 47, 53, String.class, "unlockMode", false, "unlock_mode");

    public final static Property<Book> unlockFree = new Property<>(__INSTANCE, 48, 54, int.class, "unlockFree", false, "unlock_free");

    /**
     * Same converter pattern as bookComment, with BookExtra serving as both converter and field
     * type over a String column named book_extra.
     */
    public final static Property<Book> bookDBExtra = new Property<>(__INSTANCE, 49, 44, String.class, "bookDBExtra", false, "book_extra", BookExtra.class, BookExtra.class);

    /**
     * Entries must appear in ordinal order, because each Property's ordinal is its index here
     * (bookId at 0, bookDBExtra at 49); the array must also come after the field declarations, or
     * static initialization would copy nulls into it.
     */
    public final static Property<Book>[] __ALL_PROPERTIES = new Property[]{
            bookId,
            addictedChapterId,
            bookTitle,
            bookAuthor,
            bookDesc,
            bookAClassification,
            bookBClassification,
            bookBClassificationName,
            bookChapterNumber,
            bookChapterNewest,
            bookWordsNum,
            copyright_owner,
            bookIsFinished,
            bookCoverImage,
            bookUploader,
            bookShowStatus,
            bookScore,
            bookLatestUpdateTime,
            shelfed,
            chapterUpdated,
            shelfTime,
            lastTime,
            lastReadTime,
            priorityShelf,
            readChapterId,
            readChapterName,
            readPageByteLength,
            recordUpload,
            hasRead,
            supportAudio,
            audioChapterNumber,
            isListenFinished,
            lastListenTime,
            listenAudioId,
            listenAudioName,
            listenAudioPosition,
            chapters_update_time,
            firstChapterContent,
            bookComment,
            isAutoDownload,
            updatedChapterTitle,
            crs,
            attachment,
            download_progress,
            hasDownLoad,
            language,
            languageType,
            unlockMode,
            unlockFree,
            bookDBExtra
    };

    /**
     * Alias of bookId, the one property built with the key flag set; getIdProperty and
     * BookIdGetter both depend on the key being bookId.
     */
    public final static Property<Book> __ID_PROPERTY = bookId;

    @Override
    public Property<Book>[] getAllProperties() {
        // Hands back the shared static array itself on every call, not a copy.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Book> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Book> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Book> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Book> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
         return __ENTITY_ID;
    }

    /**
     * Reads a Book's key for the store through getIdGetter; it agrees with __ID_PROPERTY because
     * both use bookId.
     */
    static final class BookIdGetter implements IdGetter<Book> {
        @Override
        public long getId(Book object) {
            // Dereferences the argument, so passing a null Book throws a NullPointerException
            // here.
            return object.getBookId();
        }
    }

}
