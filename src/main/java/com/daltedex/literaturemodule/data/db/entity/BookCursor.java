/*
 * Writes a Book entity into an ObjectBox store through the native cursor. put reads every field
 * and turns the nullable strings and the two converted objects into (property id, value) pairs,
 * using id 0 when the value is null. It sends these pairs in a fixed series of collect calls: the
 * first call opens the put, and the last passes the entity id, completes the put and returns the
 * id, which is written back into the entity. Factory lets the store create this cursor for a
 * transaction.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class BookCursor extends Cursor<Book> {
    /**
     * Binds the cursor to the Book entity info, so the property ids below match this entity's
     * model.
     */
    public BookCursor(Transaction tx, long rawCursor, BoxStore boxStore) {
        super(tx, rawCursor, Book_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Book entity) {
        // Reads the id through the generated id getter; this is the same value that put writes
        // back with setBookId.
        return idGetter.getId(entity);
    }
    
    /**
     * Although this static field is declared after getId, it is set during class initialisation,
     * before any instance method runs.
     */
    private static final Book_.BookIdGetter idGetter = Book_.__ID_GETTER;

    /**
     * Each cursor holds its own converter pair, which turns the comment and extra objects into the
     * string values that are stored.
     */
    private final BookLikeComment bookCommentConverter = new BookLikeComment();
    private final BookExtra bookExtraConverter = new BookExtra();

    /**
     * Property ids are read once from the generated Book_ model; the collect calls pass them so
     * the native side knows which property each value fills.
     */
    private static final int addictedChapterIdProp = Book_.addictedChapterId.id;
    private static final int bookTitleProp = Book_.bookTitle.id;
    private static final int bookAuthorProp = Book_.bookAuthor.id;
    private static final int bookDescProp = Book_.bookDesc.id;
    private static final int bookAClassificationProp = Book_.bookAClassification.id;
    private static final int bookBClassificationProp = Book_.bookBClassification.id;
    private static final int bookBClassificationNameProp = Book_.bookBClassificationName.id;
    private static final int bookChapterNumberProp = Book_.bookChapterNumber.id;
    private static final int bookChapterNewestProp = Book_.bookChapterNewest.id;
    private static final int bookWordsNumProp = Book_.bookWordsNum.id;
    private static final int copyrightOwnerProp = Book_.copyright_owner.id;
    private static final int bookIsFinishedProp = Book_.bookIsFinished.id;
    private static final int bookCoverImageProp = Book_.bookCoverImage.id;
    private static final int bookUploaderProp = Book_.bookUploader.id;
    private static final int bookShowStatusProp = Book_.bookShowStatus.id;
    private static final int bookScoreProp = Book_.bookScore.id;
    private static final int bookLatestUpdateTimeProp = Book_.bookLatestUpdateTime.id;
    private static final int shelfedProp = Book_.shelfed.id;
    private static final int chapterUpdatedProp = Book_.chapterUpdated.id;
    private static final int shelfTimeProp = Book_.shelfTime.id;
    private static final int lastTimeProp = Book_.lastTime.id;
    private static final int lastReadTimeProp = Book_.lastReadTime.id;
    private static final int priorityShelfProp = Book_.priorityShelf.id;
    private static final int readChapterIdProp = Book_.readChapterId.id;
    private static final int readChapterNameProp = Book_.readChapterName.id;
    private static final int readPageByteLengthProp = Book_.readPageByteLength.id;
    private static final int recordUploadProp = Book_.recordUpload.id;
    private static final int hasReadProp = Book_.hasRead.id;
    private static final int supportAudioProp = Book_.supportAudio.id;
    private static final int audioChapterNumberProp = Book_.audioChapterNumber.id;
    private static final int isListenFinishedProp = Book_.isListenFinished.id;
    private static final int lastListenTimeProp = Book_.lastListenTime.id;
    private static final int listenAudioIdProp = Book_.listenAudioId.id;
    private static final int listenAudioNameProp = Book_.listenAudioName.id;
    private static final int listenAudioPositionProp = Book_.listenAudioPosition.id;
    private static final int chaptersUpdateTimeProp = Book_.chapters_update_time.id;
    private static final int firstChapterContentProp = Book_.firstChapterContent.id;
    private static final int bookCommentProp = Book_.bookComment.id;
    private static final int isAutoDownloadProp = Book_.isAutoDownload.id;
    private static final int updatedChapterTitleProp = Book_.updatedChapterTitle.id;
    private static final int crsProp = Book_.crs.id;
    private static final int attachmentProp = Book_.attachment.id;
    private static final int downloadProgressProp = Book_.download_progress.id;
    private static final int hasDownLoadProp = Book_.hasDownLoad.id;
    private static final int languageProp = Book_.language.id;
    private static final int languageTypeProp = Book_.languageType.id;
    private static final int unlockModeProp = Book_.unlockMode.id;
    private static final int unlockFreeProp = Book_.unlockFree.id;
    private static final int bookDBExtraProp = Book_.bookDBExtra.id;

    @Override
    public final long put(Book entity) {
        String bookTitle = entity.getBookTitle();
        // A null string gets id 0, which makes the native side skip that slot, so the property is
        // written as absent rather than as an empty string.
        int __id2 = bookTitle != null ? bookTitleProp : 0;
        String bookAuthor = entity.getBookAuthor();
        int __id3 = bookAuthor != null ? bookAuthorProp : 0;
        String bookDesc = entity.getBookDesc();
        int __id4 = bookDesc != null ? bookDescProp : 0;
        String bookBClassificationName = entity.getBookBClassificationName();
        int __id11 = bookBClassificationName != null ? bookBClassificationNameProp : 0;
        // Flag 1 marks this as the first collect call of the put; the later calls pass 0 until the
        // final one. Each string call carries four (id, value) pairs.
        collect400000(cursor, 0, 1, __id2, bookTitle, __id3, bookAuthor, __id4, bookDesc, __id11, bookBClassificationName);
        String copyright_owner = entity.getCopyright_owner();
        int __id5 = copyright_owner != null ? copyrightOwnerProp : 0;
        String bookCoverImage = entity.getBookCoverImage();
        int __id6 = bookCoverImage != null ? bookCoverImageProp : 0;
        String bookUploader = entity.getBookUploader();
        int __id7 = bookUploader != null ? bookUploaderProp : 0;
        String bookShowStatus = entity.getBookShowStatus();
        int __id8 = bookShowStatus != null ? bookShowStatusProp : 0;
        collect400000(cursor, 0, 0, __id5, copyright_owner, __id6, bookCoverImage, __id7, bookUploader, __id8, bookShowStatus);
        String bookLatestUpdateTime = entity.getBookLatestUpdateTime();
        int __id9 = bookLatestUpdateTime != null ? bookLatestUpdateTimeProp : 0;
        String readChapterName = entity.getReadChapterName();
        int __id12 = readChapterName != null ? readChapterNameProp : 0;
        String listenAudioName = entity.getListenAudioName();
        int __id16 = listenAudioName != null ? listenAudioNameProp : 0;
        String chapters_update_time = entity.getChapters_update_time();
        int __id18 = chapters_update_time != null ? chaptersUpdateTimeProp : 0;
        collect400000(cursor, 0, 0, __id9, bookLatestUpdateTime, __id12, readChapterName, __id16, listenAudioName, __id18, chapters_update_time);
        String firstChapterContent = entity.getFirstChapterContent();
        int __id19 = firstChapterContent != null ? firstChapterContentProp : 0;
        BookLikeComment bookComment = entity.getBookComment();
        // The converter runs only for a non-null comment; a null comment keeps id 0 and a null
        // value.
        int __id20 = bookComment != null ? bookCommentProp : 0;
        String updatedChapterTitle = entity.getUpdatedChapterTitle();
        int __id21 = updatedChapterTitle != null ? updatedChapterTitleProp : 0;
        String attachment = entity.getAttachment();
        int __id22 = attachment != null ? attachmentProp : 0;
        collect400000(cursor, 0, 0,
                __id19, firstChapterContent,
                __id20, __id20 != 0 ? bookCommentConverter.convertToDatabaseValue(bookComment) : null,
                __id21, updatedChapterTitle,
                __id22, attachment);
        String language = entity.getLanguage();
        int __id23 = language != null ? languageProp : 0;
        String languageType = entity.getLanguageType();
        int __id24 = languageType != null ? languageTypeProp : 0;
        String unlockMode = entity.getUnlockMode();
        int __id25 = unlockMode != null ? unlockModeProp : 0;
        BookExtra bookDBExtra = entity.getBookDBExtra();
        // As with the comment, the extra object is converted only when it is present.
        int __id26 = bookDBExtra != null ? bookDBExtraProp : 0;
        collect400000(cursor, 0, 0,
                __id23, language,
                __id24, languageType,
                __id25, unlockMode,
                __id26, __id26 != 0 ? bookExtraConverter.convertToDatabaseValue(bookDBExtra) : null);
        // Numeric fields use the wider collect313311 call, with its string and byte-array slots
        // left empty (id 0, null) and only the numeric slots filled; a pair with id 0 leaves its
        // slot unused.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                shelfTimeProp, entity.getShelfTime(),
                lastTimeProp, entity.getLastTime(),
                lastReadTimeProp, entity.getLastReadTime(),
                addictedChapterIdProp, entity.getAddictedChapterId(),
                bookAClassificationProp, entity.getBookAClassification(),
                bookBClassificationProp, entity.getBookBClassification(),
                0, 0,
                downloadProgressProp, entity.getDownload_progress());
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                readChapterIdProp, entity.getReadChapterId(),
                lastListenTimeProp, entity.getLastListenTime(),
                listenAudioIdProp, entity.getListenAudioId(),
                bookChapterNumberProp, entity.getBookChapterNumber(),
                bookChapterNewestProp, entity.getBookChapterNewest(),
                bookWordsNumProp, entity.getBookWordsNum(),
                0, 0,
                0, 0);
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                listenAudioPositionProp, entity.getListenAudioPosition(),
                bookIsFinishedProp, entity.getBookIsFinished(),
                bookScoreProp, entity.getBookScore(),
                priorityShelfProp, entity.getPriorityShelf(),
                readPageByteLengthProp, entity.getReadPageByteLength(),
                supportAudioProp, entity.getSupportAudio(),
                0, 0,
                0, 0);
        // The booleans shelfed and chapterUpdated are stored as 1 or 0.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                audioChapterNumberProp, entity.getAudioChapterNumber(),
                isAutoDownloadProp, entity.isAutoDownload(),
                crsProp, entity.getCrs(),
                unlockFreeProp, entity.getUnlockFree(),
                shelfedProp, entity.getShelfed() ? 1 : 0,
                chapterUpdatedProp, entity.getChapterUpdated() ? 1 : 0,
                0, 0,
                0, 0);
        // Final call: the entity's current id is the key and flag 2 completes the put. An id of 0
        // lets the store assign a new one, and the returned id is the one actually used.
        long id = collect004000(cursor, entity.getBookId(), 2,
                recordUploadProp, entity.getRecordUpload() ? 1 : 0,
                hasReadProp, entity.getHasRead() ? 1 : 0,
                isListenFinishedProp, entity.isListenFinished() ? 1 : 0,
                hasDownLoadProp, entity.getHasDownLoad() ? 1 : 0);
        // Writing the id back lets a later put of the same object update its stored row instead of
        // inserting another.
        entity.setBookId(id);
        return id;
    }

    /**
     * Used by the store to build a BookCursor for a transaction on Book entities.
     */
    static final class Factory implements CursorFactory<Book> {
        @Override
        public Cursor<Book> createCursor(Transaction tx, long rawCursor, BoxStore boxStore) {
            return new BookCursor(tx, rawCursor, boxStore);
        }
    }
}
