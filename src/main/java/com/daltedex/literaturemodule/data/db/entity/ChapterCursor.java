/*
 * Writes a Chapter into the ObjectBox store by spreading its fields over three native collect
 * calls on one cursor handle, then stores the returned key back on the entity. Each property is
 * addressed by the id taken from Chapter_. The ChapterExtra value is turned into its String column
 * form by a converter that the cursor owns.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Chapter entity
 */
public final class ChapterCursor extends Cursor<Chapter> {
    private static final Chapter_.ChapterIdGetter idGetter = Chapter_.__ID_GETTER;

    /**
     * These hold property ids, not ordinals: titleIndex is Chapter_.title.id, which is 4 even
     * though title sits at ordinal 3, and wordsNumIndex is 15.
     */
    private final static int chapterIdIndex = Chapter_.chapterId.id;
    private final static int bookIdIndex = Chapter_.bookId.id;
    private final static int titleIndex = Chapter_.title.id;
    private final static int contentIndex = Chapter_.content.id;
    private final static int contentUrlIndex = Chapter_.content_url.id;
    private final static int zipUrlIndex = Chapter_.zipUrl.id;
    private final static int wordsNumIndex = Chapter_.wordsNum.id;
    private final static int auditStatusIndex = Chapter_.audit_status.id;
    private final static int publishStatusIndex = Chapter_.publishStatus.id;
    private final static int chapterExtraIndex = Chapter_.chapterExtra.id;
    private final static int unlockCostIndex = Chapter_.unlockCost.id;
    private final static int durationIndex = Chapter_.duration.id;
    private final static int audioFileIndex = Chapter_.audioFile.id;
    private final static int audioSignIndex = Chapter_.audioSign.id;
    private final static int startByteIndex = Chapter_.startByte.id;
    private final static int endByteIndex = Chapter_.endByte.id;
    private final static int titleByteIndex = Chapter_.titleByte.id;

    private final ChapterExtra chapterExtraConverter = new ChapterExtra();

    public ChapterCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Chapter_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Chapter entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Chapter entity) {
        String title = entity.getTitle();
        // A null string gets id 0, the same marker used for the unused slots below, so nothing is
        // written for it rather than a null value.
        int __id3 = title != null ? titleIndex : 0;
        String content = entity.getContent();
        int __id4 = content != null ? contentIndex : 0;
        String content_url = entity.getContent_url();
        int __id5 = content_url != null ? contentUrlIndex : 0;
        String zipUrl = entity.getZipUrl();
        int __id6 = zipUrl != null ? zipUrlIndex : 0;

        // First of the three calls: key 0 with flag 1 opens the put, and this call carries the
        // four plain string fields.
        collect400000(this.cursor, 0, 1,
                __id3, title, __id4, content, __id5, content_url, __id6, zipUrl);

        int __id18 = 0;
        ChapterExtra chapterExtra = entity.getChapterExtra();
        // The converter runs only for a non-null chapterExtra; otherwise __id18 stays 0 and the
        // value slot receives null.
        int __id18_tmp = chapterExtra != null ? chapterExtraIndex : 0;
        if (__id18_tmp != 0) {
            __id18 = __id18_tmp;
        }
        String audioFile = entity.getAudioFile();
        int __id19 = audioFile != null ? audioFileIndex : 0;
        String audioSign = entity.getAudioSign();
        int __id20 = audioSign != null ? audioSignIndex : 0;

        // Middle call, with flag 0: three strings (the converted extra, audioFile and audioSign),
        // an unused byte-array slot, the longs chapterId, bookId and duration, the ints wordsNum,
        // audit_status and publishStatus, and two trailing slots passed as 0.
        collect313311(this.cursor, 0, 0,
                __id18,__id18 != 0 ? this.chapterExtraConverter.convertToDatabaseValue(chapterExtra) : null,
                __id19,audioFile,
                __id20,audioSign,
                0, null,
                chapterIdIndex, entity.getChapterIdLong(), bookIdIndex, entity.getBookIdLong(),
                durationIndex, entity.getDuration(),
                wordsNumIndex, entity.getWordsNum(),auditStatusIndex, entity.getAudit_status(),
                publishStatusIndex, entity.getPublishStatus(), 0, 0, 0, 0);
        // The last call passes the entity's current key with flag 2 to finish the object and
        // returns the key the store used; unlockCost and titleByte are ints and are widened to
        // long here.
        long id = collect004000(this.cursor, entity.getChapterUniqueId(), 2,
                startByteIndex, entity.getStartByte(),
                endByteIndex, entity.getEndByte(),
                unlockCostIndex, entity.getUnlockCost(),
                titleByteIndex, entity.getTitleByte());
        // A Chapter put with key 0, which ObjectBox treats as new, carries its assigned key after
        // this line; an existing key comes back unchanged.
        entity.setChapterUniqueId(id);
        return id;
    }

    static final class ChapterCursorFactory implements CursorFactory<Chapter> {
        @Override
        public Cursor<Chapter> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ChapterCursor(tx, cursor, boxStore);
        }
    }
}
