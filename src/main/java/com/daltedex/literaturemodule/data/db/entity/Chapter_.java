/*
 * Describes the Chapter entity to the ObjectBox store in the same shape as Book_: the store name
 * chapters, entity id 2, eighteen Property constants, and the key and cursor plumbing.
 * ChapterCursor reads the id of each of these constants to address that field when writing, so a
 * Property's id is what links a field to its stored slot. Every EntityInfo method returns one of
 * the static fields.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Chapter_ implements EntityInfo<Chapter> {

    public static final String __DB_NAME = "chapters";

    public static final Class<Chapter> __ENTITY_CLASS = Chapter.class;

    public static final String __ENTITY_NAME = "Chapter";

    public static final int __ENTITY_ID = 2;

    public static final CursorFactory<Chapter> __CURSOR_FACTORY = new ChapterCursor.ChapterCursorFactory();

    static final ChapterIdGetter __ID_GETTER = new ChapterIdGetter();

    /**
     * Declared before the properties because they receive it during static initialization; placed
     * after them, they would get null.
     */
    public final static Chapter_ __INSTANCE = new Chapter_();

    /**
     * The key: chapterUniqueId is the only property flagged true, and it is separate from
     * chapterId, which is an ordinary long column that ChapterCursor writes.
     */
    public final static Property<Chapter> chapterUniqueId = new Property<>(__INSTANCE, 0, 1, long.class, "chapterUniqueId", true, "chapter_unique_id");

    public final static Property<Chapter> chapterId = new Property<>(__INSTANCE, 1, 2, long.class, "chapterId", false, "chapter_id");

    public final static Property<Chapter> bookId = new Property<>(__INSTANCE, 2, 3, long.class, "bookId", false, "book_id");

    public final static Property<Chapter> title = new Property<>(__INSTANCE, 3, 4, String.class, "title");

    public final static Property<Chapter> content = new Property<>(__INSTANCE, 4, 5, String.class, "content");

    public final static Property<Chapter> content_url = new Property<>(__INSTANCE, 5, 6, String.class, "content_url");

    /**
     * The field zipUrl maps to the column zip_content_url, and audioFile and audioSign below
     * likewise map to audio_file_id and audio_p_sign, so look columns up through these constants.
     */
    public final static Property<Chapter> zipUrl = new Property<>(__INSTANCE, 6, 8, String.class, "zipUrl", false, "zip_content_url");

    /**
     * The ids cover 1 to 18 with no repeats but not in ordinal order: wordsNum has ordinal 7 and
     * id 15, and ChapterCursor addresses it by 15.
     */
    public final static Property<Chapter> wordsNum = new Property<>(__INSTANCE, 7, 15, int.class, "wordsNum", false, "words_num");

    public final static Property<Chapter> audit_status = new Property<>(__INSTANCE, 8, 7, int.class, "audit_status");

    public final static Property<Chapter> publishStatus = new Property<>(__INSTANCE, 9, 14, int.class, "publishStatus", false, "publish_status");

    /**
     * Declared as a String column; ChapterExtra is both the converter and the field type, and
     * ChapterCursor uses a ChapterExtra instance to turn the field into that String before
     * writing.
     */
    public final static Property<Chapter> chapterExtra = new Property<>(__INSTANCE, 10, 9, String.class, "chapterExtra", false, "chapter_extra", ChapterExtra.class, ChapterExtra.class);

    public final static Property<Chapter> unlockCost = new Property<>(__INSTANCE, 11, 16, int.class, "unlockCost", false, "unlock_cost");

    public final static Property<Chapter> duration = new Property<>(__INSTANCE, 12, 10, long.class, "duration");

    public final static Property<Chapter> audioFile = new Property<>(__INSTANCE, 13, 17, String.class, "audioFile", false, "audio_file_id");

    public final static Property<Chapter> audioSign = new Property<>(__INSTANCE, 14, 18, String.class, "audioSign", false, "audio_p_sign");

    public final static Property<Chapter> startByte = new Property<>(__INSTANCE, 15, 11, long.class, "startByte", false, "start_byte");

    public final static Property<Chapter> endByte = new Property<>(__INSTANCE, 16, 12, long.class, "endByte", false, "end_byte");

    public final static Property<Chapter> titleByte = new Property<>(__INSTANCE, 17, 13, int.class, "titleByte", false, "title_byte");

    /**
     * Indexed by ordinal, so the order must match ordinals 0 to 17, and the array must follow the
     * field declarations or it would capture nulls.
     */
    public final static Property<Chapter>[] __ALL_PROPERTIES = new Property[]{
            chapterUniqueId,
            chapterId,
            bookId,
            title,
            content,
            content_url,
            zipUrl,
            wordsNum,
            audit_status,
            publishStatus,
            chapterExtra,
            unlockCost,
            duration,
            audioFile,
            audioSign,
            startByte,
            endByte,
            titleByte
    };

    /**
     * The same Property object as chapterUniqueId, which matches what ChapterIdGetter reads.
     */
    public final static Property<Chapter> __ID_PROPERTY = chapterUniqueId;

    @Override
    public Property<Chapter>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Chapter> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Chapter> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Chapter> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Chapter> getEntityClass() {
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

    static final class ChapterIdGetter implements IdGetter<Chapter> {
        @Override
        public long getId(Chapter object) {
            // Returns the store key, not chapterId; a null Chapter throws a NullPointerException
            // here.
            return object.getChapterUniqueId();
        }
    }

}
