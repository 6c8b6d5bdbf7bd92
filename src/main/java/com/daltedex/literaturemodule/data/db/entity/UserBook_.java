/*
 * Describes the UserBook entity to ObjectBox. It declares one Property per field, giving its
 * position, stored model id, Java type, field name and database name, plus entity-level metadata
 * such as the stored name "user_books" and entity id 3. Java static initialization runs top to
 * bottom, so __INSTANCE is built before the Property fields that reference it. The static block
 * then collects those fields into __ALL_PROPERTIES and picks bookId as the id property.
 * UserBookCursor reads the property ids from here to tag each value it writes, and the EntityInfo
 * methods return the cursor factory and id getter declared at the bottom.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "UserBook". Can be used for QueryBuilder and for referencing DB names.
 */
public final class UserBook_ implements EntityInfo<UserBook> {

    /**
     * Filled in by the static block below, after every Property field exists. Index i holds the
     * property whose ordinal is i.
     */
    public static final Property<UserBook>[] __ALL_PROPERTIES;
    public static final Property<UserBook> __ID_PROPERTY;
    /**
     * Must stay above the Property fields, because they pass __INSTANCE to their constructors. A
     * field declared later would still be null when those constructors run.
     */
    public static final UserBook_ __INSTANCE = new UserBook_();

    /**
     * Arguments are the entity info, the ordinal (position in __ALL_PROPERTIES), the model
     * property id, the Java type, the field name, the id flag and the database name. bookId is the
     * only property whose id flag is true.
     */
    public static final Property<UserBook> bookId =
            new Property<>(__INSTANCE, 0, 1, long.class, "bookId", true, "book_id");

    public static final Property<UserBook> addictedChapterId =
            new Property<>(__INSTANCE, 1, 2, int.class, "addictedChapterId", false, "addicted_chapter_id");

    public static final Property<UserBook> bookTitle =
            new Property<>(__INSTANCE, 2, 3, String.class, "bookTitle", false, "book_title");

    public static final Property<UserBook> bookAuthor =
            new Property<>(__INSTANCE, 3, 4, String.class, "bookAuthor", false, "book_author");

    public static final Property<UserBook> bookDesc =
            new Property<>(__INSTANCE, 4, 5, String.class, "bookDesc", false, "book_desc");

    public static final Property<UserBook> bookAClassification =
            new Property<>(__INSTANCE, 5, 6, int.class, "bookAClassification", false, "book_a_classification");

    public static final Property<UserBook> bookBClassification =
            new Property<>(__INSTANCE, 6, 7, int.class, "bookBClassification", false, "book_b_classification");

    public static final Property<UserBook> bookBClassificationName =
            new Property<>(__INSTANCE, 7, 8, String.class, "bookBClassificationName", false, "book_b_classification_name");

    public static final Property<UserBook> bookChapterNumber =
            new Property<>(__INSTANCE, 8, 9, int.class, "bookChapterNumber", false, "book_chapter_number");

    public static final Property<UserBook> bookChapterNewest =
            new Property<>(__INSTANCE, 9, 10, int.class, "bookChapterNewest", false, "book_chapter_number_newest");

    public static final Property<UserBook> bookWordsNum =
            new Property<>(__INSTANCE, 10, 11, int.class, "bookWordsNum", false, "book_words_num");

    /**
     * The five-argument form sets no separate database name, unlike neighbours such as
     * bookCoverImage, which maps to book_cover_image.
     */
    public static final Property<UserBook> copyright_owner =
            new Property<>(__INSTANCE, 11, 12, String.class, "copyright_owner");

    public static final Property<UserBook> bookIsFinished =
            new Property<>(__INSTANCE, 12, 13, int.class, "bookIsFinished", false, "book_is_finished");

    public static final Property<UserBook> bookCoverImage =
            new Property<>(__INSTANCE, 13, 14, String.class, "bookCoverImage", false, "book_cover_image");

    public static final Property<UserBook> bookUploader =
            new Property<>(__INSTANCE, 14, 15, String.class, "bookUploader", false, "book_uploader");

    public static final Property<UserBook> bookShowStatus =
            new Property<>(__INSTANCE, 15, 16, String.class, "bookShowStatus", false, "book_show_status");

    public static final Property<UserBook> bookScore =
            new Property<>(__INSTANCE, 16, 17, int.class, "bookScore", false, "book_score");

    public static final Property<UserBook> bookLatestUpdateTime =
            new Property<>(__INSTANCE, 17, 18, String.class, "bookLatestUpdateTime", false, "book_latest_update_time");

    public static final Property<UserBook> shelfed =
            new Property<>(__INSTANCE, 18, 19, boolean.class, "shelfed");

    /**
     * Ordinal and id need not match. chapterUpdated is ordinal 19 but id 47, while shelfTime below
     * is ordinal 20 and id 20. The cursor tags values with the id, while the ordinal follows array
     * order.
     */
    public static final Property<UserBook> chapterUpdated =
            new Property<>(__INSTANCE, 19, 47, boolean.class, "chapterUpdated", false, "chapter_updated");

    public static final Property<UserBook> shelfTime =
            new Property<>(__INSTANCE, 20, 20, long.class, "shelfTime", false, "shelf_time");

    public static final Property<UserBook> lastTime =
            new Property<>(__INSTANCE, 21, 21, long.class, "lastTime", false, "last_time");

    public static final Property<UserBook> lastReadTime =
            new Property<>(__INSTANCE, 22, 22, long.class, "lastReadTime", false, "last_read_time");

    public static final Property<UserBook> priorityShelf =
            new Property<>(__INSTANCE, 23, 23, int.class, "priorityShelf", false, "priority_shelf");

    public static final Property<UserBook> readChapterId =
            new Property<>(__INSTANCE, 24, 24, long.class, "readChapterId", false, "read_chapter_id");

    public static final Property<UserBook> readChapterName =
            new Property<>(__INSTANCE, 25, 25, String.class, "readChapterName", false, "read_chapter_name");

    public static final Property<UserBook> readPageByteLength =
            new Property<>(__INSTANCE, 26, 26, int.class, "readPageByteLength", false, "read_page_byte_length");

    public static final Property<UserBook> recordUpload =
            new Property<>(__INSTANCE, 27, 27, boolean.class, "recordUpload", false, "record_upload");

    public static final Property<UserBook> hasRead =
            new Property<>(__INSTANCE, 28, 28, boolean.class, "hasRead", false, "has_read");

    public static final Property<UserBook> supportAudio =
            new Property<>(__INSTANCE, 29, 48, int.class, "supportAudio", false, "is_support_audio");

    public static final Property<UserBook> audioChapterNumber =
            new Property<>(__INSTANCE, 30, 49, int.class, "audioChapterNumber", false, "audio_chapter_number");

    public static final Property<UserBook> isListenFinished =
            new Property<>(__INSTANCE, 31, 50, boolean.class, "isListenFinished", false, "is_listen_finished");

    public static final Property<UserBook> lastListenTime =
            new Property<>(__INSTANCE, 32, 51, long.class, "lastListenTime", false, "last_listen_time");

    public static final Property<UserBook> listenAudioId =
            new Property<>(__INSTANCE, 33, 52, long.class, "listenAudioId", false, "listen_audio_id");

    public static final Property<UserBook> listenAudioName =
            new Property<>(__INSTANCE, 34, 53, String.class, "listenAudioName", false, "listen_audio_name");

    public static final Property<UserBook> listenAudioPosition =
            new Property<>(__INSTANCE, 35, 54, long.class, "listenAudioPosition", false, "listen_audio_position");

    public static final Property<UserBook> chapters_update_time =
            new Property<>(__INSTANCE, 36, 29, String.class, "chapters_update_time");

    public static final Property<UserBook> firstChapterContent =
            new Property<>(__INSTANCE, 37, 30, String.class, "firstChapterContent");

    /**
     * Stored as a String. The two trailing classes name BookLikeComment as both the converter and
     * the Java-side type, which matches the converter UserBookCursor applies in put.
     */
    public static final Property<UserBook> bookComment =
            new Property<>(__INSTANCE, 38, 42, String.class, "bookComment", false, "bookComment",
            BookLikeComment.class, BookLikeComment.class);

    public static final Property<UserBook> isAutoDownload =
            new Property<>(__INSTANCE, 39, 39, int.class, "isAutoDownload");

    public static final Property<UserBook> updatedChapterTitle =
            new Property<>(__INSTANCE, 40, 41, String.class, "updatedChapterTitle");

    public static final Property<UserBook> crs =
            new Property<>(__INSTANCE, 41, 34, int.class, "crs", false, "is_crs");

    public static final Property<UserBook> attachment =
            new Property<>(__INSTANCE, 42, 31, String.class, "attachment");

    /**
     * The only double property. UserBookCursor sends it in the double slot of its first mixed
     * call.
     */
    public static final Property<UserBook> download_progress =
            new Property<>(__INSTANCE, 43, 32, double.class, "download_progress");

    public static final Property<UserBook> hasDownLoad =
            new Property<>(__INSTANCE, 44, 33, boolean.class, "hasDownLoad", false, "has_download");

    public static final Property<UserBook> language =
            new Property<>(__INSTANCE, 45, 44, String.class, "language");

    public static final Property<UserBook> languageType =
            new Property<>(__INSTANCE, 46, 43, String.class, "languageType", false, "language_type");

    public static final Property<UserBook> unlockMode =
            new Property<>(__INSTANCE, 47, 45, String.class, "unlockMode", false, "unlock_mode");

    public static final Property<UserBook> unlockFree =
            new Property<>(__INSTANCE, 48, 46, int.class, "unlockFree", false, "unlock_free");

    /**
     * Uses BookExtra as both converter and Java-side type, and is stored as a String under the
     * database name book_extra.
     */
    public static final Property<UserBook> bookDBExtra =
            new Property<>(__INSTANCE, 49, 36, String.class, "bookDBExtra", false,
                    "book_extra", BookExtra.class, BookExtra.class);

    static {
        // The order here matches the ordinals 0 through 49 given above, so each property sits at
        // the index equal to its ordinal.
        __ALL_PROPERTIES = new Property[]{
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
        // bookId, the only property flagged as id, becomes the id property.
        __ID_PROPERTY = bookId;
    }

    /**
     * Returns the shared static array itself, not a copy.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Property<UserBook>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<UserBook> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Returns the getter that reads bookId. UserBookCursor keeps the same instance in its idGetter
     * field.
     */
    @Override
    public IdGetter<UserBook> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * The returned factory builds a UserBookCursor from a transaction and a native cursor handle.
     */
    @Override
    public CursorFactory<UserBook> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        // Same value as __DB_NAME below.
        return "user_books";
    }

    @Override
    public Class<UserBook> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        // Same value as __ENTITY_ID below. It is this entity's id in the ObjectBox model.
        return 3;
    }

    @Override
    public String getEntityName() {
        return "UserBook";
    }

    /**
     * Reads bookId directly, so ObjectBox sees whatever id the entity currently holds, including
     * the id put wrote back.
     */
    static final class UserBookIdGetter implements IdGetter<UserBook> {
        @Override
        public long getId(UserBook object) {
            return object.getBookId();
        }
    }

    public static final String __DB_NAME = "user_books";

    public static final int __ENTITY_ID = 3;

    public static final String __ENTITY_NAME = "UserBook";

    public static final Class<UserBook> __ENTITY_CLASS = UserBook.class;

    /**
     * Declared after the static block but still set during class initialization. It creates only
     * the nested factory, not a cursor.
     */
    public static final CursorFactory<UserBook> __CURSOR_FACTORY = new UserBookCursor.Factory();

    /**
     * The single getter instance shared by getIdGetter and UserBookCursor.
     */
    static final UserBookIdGetter __ID_GETTER = new UserBookIdGetter();
}
