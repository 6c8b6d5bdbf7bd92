/*
 * Writes a UserBook into ObjectBox's native store by streaming its fields through a series of
 * collect calls on one native cursor handle. Property ids come from UserBook_ and are resolved
 * once into static fields, and each call packs a fixed mix of string and numeric slots. The first
 * call carries PUT_FLAG_FIRST and the last carries PUT_FLAG_COMPLETE together with the entity's
 * id, so the calls form one record and must stay in that order. The id returned by the final call
 * is written back into the entity. The nested Factory lets UserBook_ hand out cursors bound to a
 * transaction.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "UserBook".
 */
public final class UserBookCursor extends Cursor<UserBook> {
    /**
     * Shared static getter from UserBook_, which reads bookId, the entity's id property.
     */
    private static final UserBook_.UserBookIdGetter idGetter = UserBook_.__ID_GETTER;

    /**
     * These converters belong to this cursor instance and are used in put to turn the bookComment
     * and bookDBExtra objects into their stored strings.
     */
    private final BookLikeComment bookCommentConverter = new BookLikeComment();
    private final BookExtra bookExtraConverter = new BookExtra();

    /**
     * Each constant is the model property id (the third Property constructor argument), not the
     * ordinal. For example, chapterUpdatedColumn is 47 although chapterUpdated is ordinal 19.
     * These ids tell the native side which property a value belongs to.
     */
    private static final int addictedChapterIdColumn = UserBook_.addictedChapterId.id;
    private static final int bookTitleColumn = UserBook_.bookTitle.id;
    private static final int bookAuthorColumn = UserBook_.bookAuthor.id;
    private static final int bookDescColumn = UserBook_.bookDesc.id;
    private static final int bookAClassificationColumn = UserBook_.bookAClassification.id;
    private static final int bookBClassificationColumn = UserBook_.bookBClassification.id;
    private static final int bookBClassificationNameColumn = UserBook_.bookBClassificationName.id;
    private static final int bookChapterNumberColumn = UserBook_.bookChapterNumber.id;
    private static final int bookChapterNewestColumn = UserBook_.bookChapterNewest.id;
    private static final int bookWordsNumColumn = UserBook_.bookWordsNum.id;
    private static final int copyrightOwnerColumn = UserBook_.copyright_owner.id;
    private static final int bookIsFinishedColumn = UserBook_.bookIsFinished.id;
    private static final int bookCoverImageColumn = UserBook_.bookCoverImage.id;
    private static final int bookUploaderColumn = UserBook_.bookUploader.id;
    private static final int bookShowStatusColumn = UserBook_.bookShowStatus.id;
    private static final int bookScoreColumn = UserBook_.bookScore.id;
    private static final int bookLatestUpdateTimeColumn = UserBook_.bookLatestUpdateTime.id;
    private static final int shelfedColumn = UserBook_.shelfed.id;
    private static final int chapterUpdatedColumn = UserBook_.chapterUpdated.id;
    private static final int shelfTimeColumn = UserBook_.shelfTime.id;
    private static final int lastTimeColumn = UserBook_.lastTime.id;
    private static final int lastReadTimeColumn = UserBook_.lastReadTime.id;
    private static final int priorityShelfColumn = UserBook_.priorityShelf.id;
    private static final int readChapterIdColumn = UserBook_.readChapterId.id;
    private static final int readChapterNameColumn = UserBook_.readChapterName.id;
    private static final int readPageByteLengthColumn = UserBook_.readPageByteLength.id;
    private static final int recordUploadColumn = UserBook_.recordUpload.id;
    private static final int hasReadColumn = UserBook_.hasRead.id;
    private static final int supportAudioColumn = UserBook_.supportAudio.id;
    private static final int audioChapterNumberColumn = UserBook_.audioChapterNumber.id;
    private static final int isListenFinishedColumn = UserBook_.isListenFinished.id;
    private static final int lastListenTimeColumn = UserBook_.lastListenTime.id;
    private static final int listenAudioIdColumn = UserBook_.listenAudioId.id;
    private static final int listenAudioNameColumn = UserBook_.listenAudioName.id;
    private static final int listenAudioPositionColumn = UserBook_.listenAudioPosition.id;
    private static final int chaptersUpdateTimeColumn = UserBook_.chapters_update_time.id;
    private static final int firstChapterContentColumn = UserBook_.firstChapterContent.id;
    private static final int bookCommentColumn = UserBook_.bookComment.id;
    private static final int isAutoDownloadColumn = UserBook_.isAutoDownload.id;
    private static final int updatedChapterTitleColumn = UserBook_.updatedChapterTitle.id;
    private static final int crsColumn = UserBook_.crs.id;
    private static final int attachmentColumn = UserBook_.attachment.id;
    private static final int downloadProgressColumn = UserBook_.download_progress.id;
    private static final int hasDownLoadColumn = UserBook_.hasDownLoad.id;
    private static final int languageColumn = UserBook_.language.id;
    private static final int languageTypeColumn = UserBook_.languageType.id;
    private static final int unlockModeColumn = UserBook_.unlockMode.id;
    private static final int unlockFreeColumn = UserBook_.unlockFree.id;
    private static final int bookDBExtraColumn = UserBook_.bookDBExtra.id;

    /**
     * Returns bookId through the shared getter, so the id always comes from the entity's current
     * field value.
     */
    @Override
    public final long getId(UserBook entity) {
        return idGetter.getId(entity);
    }

    /**
     * Binds this object to the native cursor handle inside the given transaction, with
     * UserBook_.__INSTANCE supplying the property metadata. Factory.createCursor calls this
     * constructor.
     */
    public UserBookCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, UserBook_.__INSTANCE, boxStore);
    }

    /**
     * Sends every property in ten native calls: five string-only calls, four mixed numeric calls,
     * and a final call with four booleans and the id. The entity is modified, because its bookId
     * is replaced with the id the store returns. Under ObjectBox's rules, an entity with id 0 is
     * new and receives a fresh id.
     */
    @Override
    public final long put(UserBook entity) {
        String bookTitle = entity.getBookTitle();
        // A null string gets property id 0, and the native side skips any slot whose id is 0. That
        // property is then not written for this record. For example, a null bookTitle passes 0 and
        // null in the call below.
        int bookTitleOffset = bookTitle != null ? bookTitleColumn : 0;
        String bookAuthor = entity.getBookAuthor();
        int bookAuthorOffset = bookAuthor != null ? bookAuthorColumn : 0;
        String bookDesc = entity.getBookDesc();
        int bookDescOffset = bookDesc != null ? bookDescColumn : 0;
        String bookBClassificationName = entity.getBookBClassificationName();
        int bookBClassificationNameOffset = bookBClassificationName != null ? bookBClassificationNameColumn : 0;
        // First call of the record. PUT_FLAG_FIRST opens the put, and the key argument is 0 here
        // because the real id only travels with the final call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, bookTitleOffset,
                                            bookTitle, bookAuthorOffset, bookAuthor, bookDescOffset, bookDesc, bookBClassificationNameOffset,
                                            bookBClassificationName);
        String copyright_owner = entity.getCopyright_owner();
        int copyright_ownerOffset = copyright_owner != null ? copyrightOwnerColumn : 0;
        String bookCoverImage = entity.getBookCoverImage();
        int bookCoverImageOffset = bookCoverImage != null ? bookCoverImageColumn : 0;
        String bookUploader = entity.getBookUploader();
        int bookUploaderOffset = bookUploader != null ? bookUploaderColumn : 0;
        String bookShowStatus = entity.getBookShowStatus();
        int bookShowStatusOffset = bookShowStatus != null ? bookShowStatusColumn : 0;
        // Middle calls pass flag 0 and continue the record opened above. Each string call takes at
        // most four strings, which is why the string properties are split into groups of four.
        collect400000(cursor, 0, 0,
                copyright_ownerOffset, copyright_owner, bookCoverImageOffset, bookCoverImage, bookUploaderOffset,
                        bookUploader, bookShowStatusOffset, bookShowStatus);
        String bookLatestUpdateTime = entity.getBookLatestUpdateTime();
        int bookLatestUpdateTimeOffset = bookLatestUpdateTime != null ? bookLatestUpdateTimeColumn : 0;
        String readChapterName = entity.getReadChapterName();
        int readChapterNameOffset = readChapterName != null ? readChapterNameColumn : 0;
        String listenAudioName = entity.getListenAudioName();
        int listenAudioNameOffset = listenAudioName != null ? listenAudioNameColumn : 0;
        String chapters_update_time = entity.getChapters_update_time();
        int chapters_update_timeOffset = chapters_update_time != null ? chaptersUpdateTimeColumn : 0;
        collect400000(cursor, 0, 0,
                bookLatestUpdateTimeOffset, bookLatestUpdateTime, readChapterNameOffset, readChapterName,
                        listenAudioNameOffset, listenAudioName, chapters_update_timeOffset, chapters_update_time);
        String firstChapterContent = entity.getFirstChapterContent();
        int firstChapterContentOffset = firstChapterContent != null ? firstChapterContentColumn : 0;
        // bookComment is an object, not a string. Its converter runs only when the id is non-zero,
        // that is, when the comment is non-null, so a null comment sends id 0 and null.
        BookLikeComment bookComment = entity.getBookComment();
        int bookCommentOffset = bookComment != null ? bookCommentColumn : 0;
        String updatedChapterTitle = entity.getUpdatedChapterTitle();
        int updatedChapterTitleOffset = updatedChapterTitle != null ? updatedChapterTitleColumn : 0;
        String attachment = entity.getAttachment();
        int attachmentOffset = attachment != null ? attachmentColumn : 0;
        collect400000(cursor, 0, 0,
                firstChapterContentOffset, firstChapterContent,
                bookCommentOffset, bookCommentOffset != 0 ? bookCommentConverter.convertToDatabaseValue(bookComment) : null,
                        updatedChapterTitleOffset, updatedChapterTitle,
                attachmentOffset, attachment);
        String language = entity.getLanguage();
        int languageOffset = language != null ? languageColumn : 0;
        String languageType = entity.getLanguageType();
        int languageTypeOffset = languageType != null ? languageTypeColumn : 0;
        String unlockMode = entity.getUnlockMode();
        int unlockModeOffset = unlockMode != null ? unlockModeColumn : 0;
        // Same pattern as bookComment. BookExtra is converted to its stored string only when
        // present.
        BookExtra bookExtra = entity.getBookDBExtra();
        int bookExtraOffset = bookExtra != null ? bookDBExtraColumn : 0;
        collect400000(cursor, 0, 0,
                languageOffset, language, languageTypeOffset, languageType, unlockModeOffset, unlockMode,
                bookExtraOffset,
                bookExtraOffset != 0 ? bookExtraConverter.convertToDatabaseValue(bookExtra) : null);
        // The mixed call starts with three string slots and a byte-array slot. All four are passed
        // as id 0 and null, so only the numeric slots carry data. The float pair is 0, 0, which
        // means unused, and the last pair carries the double download_progress.
        collect313311(cursor, 0, 0, 0,
                null, 0,
                null, 0,
                null, 0,
                null, shelfTimeColumn, entity.getShelfTime(), lastTimeColumn, entity.getLastTime(),
                lastReadTimeColumn, entity.getLastReadTime(), addictedChapterIdColumn, entity.getAddictedChapterId(),
                bookAClassificationColumn, entity.getBookAClassification(), bookBClassificationColumn,
                entity.getBookBClassification(), 0, 0, downloadProgressColumn, entity.getDownload_progress());
        // Trailing float and double slots are unused here, so both pairs are 0, 0.
        collect313311(cursor, 0, 0, 0,
                null, 0,
                null, 0,
                null, 0,
                null, readChapterIdColumn, entity.getReadChapterId(), lastListenTimeColumn, entity.getLastListenTime(),
                listenAudioIdColumn, entity.getListenAudioId(), bookChapterNumberColumn, entity.getBookChapterNumber(),
                bookChapterNewestColumn, entity.getBookChapterNewest(), bookWordsNumColumn, entity.getBookWordsNum(),
                0, 0, 0, 0);
        // Values are grouped by free numeric slot rather than by property type. Int getters such
        // as getBookIsFinished and getBookScore widen to long where they fill a long slot.
        collect313311(cursor, 0, 0, 0,
                null, 0,
                null, 0,
                null, 0,
                null, listenAudioPositionColumn, entity.getListenAudioPosition(), bookIsFinishedColumn, entity.getBookIsFinished(),
                bookScoreColumn, entity.getBookScore(), priorityShelfColumn, entity.getPriorityShelf(),
                readPageByteLengthColumn, entity.getReadPageByteLength(), supportAudioColumn, entity.getSupportAudio(),
                0, 0, 0, 0);
        // Boolean properties are sent as 1 or 0 because these slots are numeric. For example,
        // shelfed true becomes 1 under shelfedColumn (id 19).
        collect313311(cursor, 0, 0, 0,
                null, 0,
                null, 0,
                null, 0,
                null, audioChapterNumberColumn, entity.getAudioChapterNumber(), isAutoDownloadColumn, entity.isAutoDownload(),
                crsColumn, entity.getCrs(), unlockFreeColumn, entity.getUnlockFree(),
                shelfedColumn, entity.getShelfed() ? 1 : 0, chapterUpdatedColumn, entity.getChapterUpdated() ? 1 : 0,
                0, 0, 0, 0);
        // Final call. PUT_FLAG_COMPLETE closes the record opened by the first call, using
        // entity.getBookId() as its key, and the four boolean slots hold the last properties. The
        // returned value is the id the record was stored under.
        long __assignedId = collect004000(cursor, entity.getBookId(), PUT_FLAG_COMPLETE,
                        recordUploadColumn, entity.getRecordUpload() ? 1 : 0,
                        hasReadColumn, entity.getHasRead() ? 1 : 0,
                isListenFinishedColumn, entity.isListenFinished() ? 1 : 0, hasDownLoadColumn, entity.getHasDownLoad() ? 1 : 0);
        // Writing the id back keeps the in-memory entity tied to its stored record, so a later put
        // of the same object updates that record instead of inserting a new one.
        entity.setBookId(__assignedId);
        return __assignedId;
    }

    /**
     * UserBook_.__CURSOR_FACTORY holds an instance of this class. ObjectBox calls createCursor
     * with a transaction and a native cursor handle to get a UserBookCursor for this entity.
     */
    static final class Factory implements CursorFactory<UserBook> {
        @Override
        public Cursor<UserBook> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UserBookCursor(tx, cursor, boxStore);
        }
    }
}
