/*
 * Builds the ObjectBox schema for five stored entities (books, chapters, episodes, shorts and
 * user_books) and hands it to a BoxStoreBuilder. createModel first runs buildModelBytes, which
 * sets the model-wide last entity, index and relation ids and then calls one define helper per
 * entity. Each helper opens an entity on the shared ModelBuilder and gives it an id/uid pair and a
 * last-property pair. It then adds properties, each with a type code, an optional secondary name,
 * its own id/uid pair and optional flags, and closes the entity with entityDone. The serialized
 * bytes seed the store builder, and createModel registers five generated entity-info objects
 * before returning the builder unbuilt.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * Has only static members and no fields, so nothing carries over between calls and every
 * createModel call rebuilds the byte model from scratch.
 */
public class LiteratureObjectBoxModel {
    /**
     * Returns a fresh builder on each call. The store is not opened here, so the caller can still
     * configure and build it. The five entity-info objects registered below sit alongside the five
     * entities described in the byte model.
     */
    public static BoxStoreBuilder createModel() {
        // The model bytes are computed first because the BoxStoreBuilder constructor takes them;
        // the entity registrations then go onto that same builder.
        BoxStoreBuilder model = new BoxStoreBuilder(buildModelBytes());
        model.entity(Book_.__INSTANCE);
        model.entity(Chapter_.__INSTANCE);
        model.entity(Episodes_.__INSTANCE);
        model.entity(Shorts_.__INSTANCE);
        model.entity(UserBook_.__INSTANCE);
        return model;
    }

    /**
     * Serializes the whole schema. The model-wide counters are set first, then each entity is
     * defined in turn, and build() turns everything accumulated on the builder into the returned
     * byte array.
     */
    private static byte[] buildModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last-entity pair (7, 4096885957790709178L) is the same pair the shorts entity uses
        // as its own id, and 7 is the highest entity id here. The ids in use are 1, 2, 3, 6 and 7,
        // so 4 and 5 belong to no entity in this model. ObjectBox identifies entities and
        // properties by these id/uid pairs rather than by name.
        modelBuilder.lastEntityId(7, 4096885957790709178L);
        // Both counters are zero because no property here declares an index and no entity declares
        // a relation. Fields such as shorts_id in episodes or book_id in chapters are plain long
        // columns.
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);
        // Each helper closes its entity with entityDone before returning, so the next helper opens
        // a new entity on the same builder. The call order sets where each entity appears in the
        // bytes but not its id, because every id is passed explicitly.
        defineBooksEntity(modelBuilder);

        defineChaptersEntity(modelBuilder);

        defineEpisodesEntity(modelBuilder);

        defineShortsEntity(modelBuilder);

        defineUserBooksEntity(modelBuilder);

        // build() runs only after all five helpers have finished, so the returned bytes describe
        // every entity at once.
        return modelBuilder.build();
    }

    // Property type codes: 1 bool, 5 int, 6 long, 8 float, 9 string, 30 string vector.
    private static void defineEpisodesEntity(ModelBuilder modelBuilder) {
        // Declares episodes with twelve properties whose ids run from 1 to 12 with none missing.
        // They are listed out of numeric order: 10, 11 and 12 sit among 6 to 9.
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("episodes");
        // Entity id 6 and its uid travel together. Changing either one describes a different
        // entity to the store, while renaming "episodes" alone leaves the pair in place.
        entityBuilder.id(6, 8582940091133596126L);
        // Equals episode_m_sign's pair (12, 4055516069338335358L), the highest property id in this
        // entity. A new property would take id 13 with a new uid, and this pair would move to it.
        entityBuilder.lastPropertyId(12, 4055516069338335358L);
        // Every entity in this model gets the same entity flags value, 1.
        entityBuilder.flags(1);
        // The property variable is reused. Each entityBuilder.property call starts a new property,
        // and the secondaryName, id and flags calls that follow apply only to that property.
        ModelBuilder.PropertyBuilder propertyBuilder = entityBuilder.property("episode_unique_id", 6);
        propertyBuilder.secondaryName("episodeUniqueId");
        propertyBuilder.id(1, 9166244293601079125L);
        // Flags 129 appear only on the first property of each of the five entities, and each of
        // those is a long (code 6); no other property in the model carries this value.
        propertyBuilder.flags(129);

        // Has the same name and long type as the first property of shorts, but it is an ordinary
        // column, since the model declares no relations.
        propertyBuilder = entityBuilder.property("shorts_id", 6);
        propertyBuilder.secondaryName("shortsId");
        propertyBuilder.id(2, 3762675540608267748L);

        // An int (code 5), unlike the long episode_unique_id above, so this column holds only
        // int-range values.
        propertyBuilder = entityBuilder.property("episode_id", 5);
        propertyBuilder.secondaryName("episodeId");
        propertyBuilder.id(3, 5193203032977338619L);

        // The first argument is the stored snake-case name and the secondary name is the
        // camel-case form recorded alongside it, for example episode_title with episodeTitle.
        propertyBuilder = entityBuilder.property("episode_title", 9);
        propertyBuilder.secondaryName("episodeTitle");
        propertyBuilder.id(4, 3532064589952935124L);

        propertyBuilder = entityBuilder.property("episode_synopsis", 9);
        propertyBuilder.secondaryName("episodeSynopsis");
        propertyBuilder.id(5, 7963810625260340637L);

        // Listed between ids 5 and 6 but numbered 10. Listing order and id order are independent,
        // so moving these blocks around leaves every id unchanged.
        propertyBuilder = entityBuilder.property("episode_cover", 9);
        propertyBuilder.secondaryName("episodeCover");
        propertyBuilder.id(10, 3935079532415578278L);

        propertyBuilder = entityBuilder.property("episode_url", 9);
        propertyBuilder.secondaryName("episodeUrl");
        propertyBuilder.id(6, 8086199408998832326L);

        propertyBuilder = entityBuilder.property("episode_m_id", 9);
        propertyBuilder.secondaryName("episodeMId");
        propertyBuilder.id(11, 28665587892284049L);

        propertyBuilder = entityBuilder.property("episode_m_sign", 9);
        propertyBuilder.secondaryName("episodeMSign");
        propertyBuilder.id(12, 4055516069338335358L);

        // A long (code 6), while unlock_cost below is an int.
        propertyBuilder = entityBuilder.property("episode_duration", 6);
        propertyBuilder.secondaryName("episodeDuration");
        propertyBuilder.id(7, 2738852755065251825L);

        propertyBuilder = entityBuilder.property("unlock_cost", 5);
        propertyBuilder.secondaryName("unlockCost");
        propertyBuilder.id(8, 7278042504331514509L);

        propertyBuilder = entityBuilder.property("is_unlocked", 1);
        propertyBuilder.secondaryName("isUnlocked");
        propertyBuilder.id(9, 3089140425631702858L);

        entityBuilder.entityDone();
    }

    /**
     * Declares shorts with 22 properties covering ids 1 to 22 with none missing. Ids 19 to 22 are
     * listed in the middle, after published_status, rather than at the end.
     */
    private static void defineShortsEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("shorts");
        entityBuilder.id(7, 4096885957790709178L);
        // Matches shorts_tags' pair (22, 3504076847451007283L), the highest property id here, even
        // though it is listed eleventh rather than last.
        entityBuilder.lastPropertyId(22, 3504076847451007283L);
        entityBuilder.flags(1);
        ModelBuilder.PropertyBuilder propertyBuilder = entityBuilder.property("shorts_id", 6);
        propertyBuilder.secondaryName("shortsId");
        propertyBuilder.id(1, 1475418358715287450L);
        propertyBuilder.flags(129);

        propertyBuilder = entityBuilder.property("shorts_title", 9);
        propertyBuilder.secondaryName("shortsTitle");
        propertyBuilder.id(2, 2030977823049829752L);

        propertyBuilder = entityBuilder.property("shorts_synopsis", 9);
        propertyBuilder.secondaryName("shortsSynopsis");
        propertyBuilder.id(3, 1083667904911839603L);

        propertyBuilder = entityBuilder.property("shorts_cover", 9);
        propertyBuilder.secondaryName("shortsCover");
        propertyBuilder.id(4, 1561498696983051354L);

        propertyBuilder = entityBuilder.property("shorts_owner", 9);
        propertyBuilder.secondaryName("shortsOwner");
        propertyBuilder.id(5, 2616287381988957570L);

        propertyBuilder = entityBuilder.property("episode_number", 5);
        propertyBuilder.secondaryName("episodeNumber");
        propertyBuilder.id(6, 7636951895371766855L);

        propertyBuilder = entityBuilder.property("shorts_duration", 6);
        propertyBuilder.secondaryName("shortsDuration");
        propertyBuilder.id(7, 7718335670532133618L);

        propertyBuilder = entityBuilder.property("shorts_popularity", 6);
        propertyBuilder.secondaryName("shortsPopularity");
        propertyBuilder.id(8, 3279688455150449355L);

        propertyBuilder = entityBuilder.property("finished_status", 5);
        propertyBuilder.secondaryName("finishedStatus");
        propertyBuilder.id(9, 2007277926475519893L);

        propertyBuilder = entityBuilder.property("published_status", 5);
        propertyBuilder.secondaryName("publishedStatus");
        propertyBuilder.id(10, 2845893660613703028L);

        // Code 30 is used by no other property in the model. This property also gets flags 2, a
        // value the model otherwise gives only to string properties (bookComment, book_extra,
        // chapter_extra).
        propertyBuilder = entityBuilder.property("shorts_tags", 30);
        propertyBuilder.secondaryName("shortsTags");
        propertyBuilder.id(22, 3504076847451007283L);
        propertyBuilder.flags(2);

        // The stored name like_num and the secondary name likeNumber differ by more than case. The
        // same holds for is_liked/likedStatus and free_sub/subscribedStatus, so searching for one
        // name will not find the other.
        propertyBuilder = entityBuilder.property("like_num", 6);
        propertyBuilder.secondaryName("likeNumber");
        propertyBuilder.id(19, 6636013119684827287L);

        // Stored as an int (code 5), not as a bool like is_favorited or is_watch_finished, so it
        // can hold more than two values.
        propertyBuilder = entityBuilder.property("is_liked", 5);
        propertyBuilder.secondaryName("likedStatus");
        propertyBuilder.id(20, 7178534495329851155L);

        propertyBuilder = entityBuilder.property("free_sub", 5);
        propertyBuilder.secondaryName("subscribedStatus");
        propertyBuilder.id(21, 5206363479598493094L);

        // unlock_mode and unlock_free also appear in books and user_books with the same types and
        // secondary names. Each entity gives them its own id/uid pair.
        propertyBuilder = entityBuilder.property("unlock_mode", 9);
        propertyBuilder.secondaryName("unlockMode");
        propertyBuilder.id(11, 5642316107042514449L);

        propertyBuilder = entityBuilder.property("unlock_free", 5);
        propertyBuilder.secondaryName("unlockFree");
        propertyBuilder.id(12, 1846580510719567901L);

        propertyBuilder = entityBuilder.property("is_favorited", 1);
        propertyBuilder.secondaryName("isFavorited");
        propertyBuilder.id(13, 1367091645338511802L);

        propertyBuilder = entityBuilder.property("favorited_time", 6);
        propertyBuilder.secondaryName("favoritedTime");
        propertyBuilder.id(14, 6251106332523438010L);

        // An int, matching the type of episode_id in the episodes entity rather than the long
        // episode_unique_id.
        propertyBuilder = entityBuilder.property("watch_episode_id", 5);
        propertyBuilder.secondaryName("watchEpisodeId");
        propertyBuilder.id(15, 6649283075870729170L);

        // watch_episode_position and watch_time are longs (code 6), as is favorited_time above.
        propertyBuilder = entityBuilder.property("watch_episode_position", 6);
        propertyBuilder.secondaryName("watchEpisodePosition");
        propertyBuilder.id(16, 8984342228699112071L);

        propertyBuilder = entityBuilder.property("is_watch_finished", 1);
        propertyBuilder.secondaryName("isWatchFinished");
        propertyBuilder.id(17, 2484613482306636570L);

        propertyBuilder = entityBuilder.property("watch_time", 6);
        propertyBuilder.secondaryName("watchTime");
        propertyBuilder.id(18, 4909102451455815278L);

        entityBuilder.entityDone();
    }

    /**
     * Declares user_books with the same 50 property names, types, secondary names and flags, in
     * the same order, as the books entity, but every id and uid differs. Copying a property
     * between the two must keep each entity's own numbers. Ids reach 54 here, and 35, 37, 38 and
     * 40 are used by no property.
     */
    private static void defineUserBooksEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("user_books");
        // Entity id 3 is lower than the ids of episodes (6) and shorts (7) even though this entity
        // is defined last, because ids are set here and not by the call order in buildModelBytes.
        entityBuilder.id(3, 663686677445612297L);
        // Matches listen_audio_position's pair (54, 7726463176545550311L), which is listed in the
        // middle of the entity rather than at the end.
        entityBuilder.lastPropertyId(54, 7726463176545550311L);
        entityBuilder.flags(1);
        ModelBuilder.PropertyBuilder propertyBuilder = entityBuilder.property("book_id", 6);
        propertyBuilder.secondaryName("bookId");
        propertyBuilder.id(1, 4975655246388326190L);
        propertyBuilder.flags(129);

        // An int, while read_chapter_id further down is a long, so the two chapter fields have
        // different ranges.
        propertyBuilder = entityBuilder.property("addicted_chapter_id", 5);
        propertyBuilder.secondaryName("addictedChapterId");
        propertyBuilder.id(2, 6580545840025062610L);

        propertyBuilder = entityBuilder.property("book_title", 9);
        propertyBuilder.secondaryName("bookTitle");
        propertyBuilder.id(3, 7466144004948003254L);

        propertyBuilder = entityBuilder.property("book_author", 9);
        propertyBuilder.secondaryName("bookAuthor");
        propertyBuilder.id(4, 3004066845570779413L);

        propertyBuilder = entityBuilder.property("book_desc", 9);
        propertyBuilder.secondaryName("bookDesc");
        propertyBuilder.id(5, 4166563010354296901L);

        propertyBuilder = entityBuilder.property("book_a_classification", 5);
        propertyBuilder.secondaryName("bookAClassification");
        propertyBuilder.id(6, 5561580674609040613L);

        propertyBuilder = entityBuilder.property("book_b_classification", 5);
        propertyBuilder.secondaryName("bookBClassification");
        propertyBuilder.id(7, 6409470250477724204L);

        propertyBuilder = entityBuilder.property("book_b_classification_name", 9);
        propertyBuilder.secondaryName("bookBClassificationName");
        propertyBuilder.id(8, 2372026537525904606L);

        propertyBuilder = entityBuilder.property("book_chapter_number", 5);
        propertyBuilder.secondaryName("bookChapterNumber");
        propertyBuilder.id(9, 3926053950133404130L);

        propertyBuilder = entityBuilder.property("book_chapter_number_newest", 5);
        propertyBuilder.secondaryName("bookChapterNewest");
        propertyBuilder.id(10, 2359159330696902172L);

        propertyBuilder = entityBuilder.property("book_words_num", 5);
        propertyBuilder.secondaryName("bookWordsNum");
        propertyBuilder.id(11, 8874967036035154147L);

        propertyBuilder = entityBuilder.property("copyright_owner", 9);
        propertyBuilder.id(12, 8409758814187219643L);

        propertyBuilder = entityBuilder.property("book_is_finished", 5);
        propertyBuilder.secondaryName("bookIsFinished");
        propertyBuilder.id(13, 2395010042682911446L);

        propertyBuilder = entityBuilder.property("book_cover_image", 9);
        propertyBuilder.secondaryName("bookCoverImage");
        propertyBuilder.id(14, 7983436485567370067L);

        propertyBuilder = entityBuilder.property("book_uploader", 9);
        propertyBuilder.secondaryName("bookUploader");
        propertyBuilder.id(15, 511905605785694323L);

        propertyBuilder = entityBuilder.property("book_show_status", 9);
        propertyBuilder.secondaryName("bookShowStatus");
        propertyBuilder.id(16, 3395930425761516731L);

        propertyBuilder = entityBuilder.property("book_score", 5);
        propertyBuilder.secondaryName("bookScore");
        propertyBuilder.id(17, 8573260773987103258L);

        // A string (code 9), while shelf_time, last_time and last_read_time are longs, so
        // comparing this value with those fields needs a conversion.
        propertyBuilder = entityBuilder.property("book_latest_update_time", 9);
        propertyBuilder.secondaryName("bookLatestUpdateTime");
        propertyBuilder.id(18, 7797735305076655356L);

        propertyBuilder = entityBuilder.property("shelfed", 1);
        propertyBuilder.id(19, 7695755556884114021L);

        // Listed right after shelfed (19) but numbered 47, next to the audio ids 48 to 54.
        propertyBuilder = entityBuilder.property("chapter_updated", 1);
        propertyBuilder.secondaryName("chapterUpdated");
        propertyBuilder.id(47, 1677677912977435307L);

        propertyBuilder = entityBuilder.property("shelf_time", 6);
        propertyBuilder.secondaryName("shelfTime");
        propertyBuilder.id(20, 241994740627548003L);

        propertyBuilder = entityBuilder.property("last_time", 6);
        propertyBuilder.secondaryName("lastTime");
        propertyBuilder.id(21, 4884192738582942126L);

        propertyBuilder = entityBuilder.property("last_read_time", 6);
        propertyBuilder.secondaryName("lastReadTime");
        propertyBuilder.id(22, 1604830096574190910L);

        propertyBuilder = entityBuilder.property("priority_shelf", 5);
        propertyBuilder.secondaryName("priorityShelf");
        propertyBuilder.id(23, 7622397014908910774L);

        propertyBuilder = entityBuilder.property("read_chapter_id", 6);
        propertyBuilder.secondaryName("readChapterId");
        propertyBuilder.id(24, 334943685723278901L);

        propertyBuilder = entityBuilder.property("read_chapter_name", 9);
        propertyBuilder.secondaryName("readChapterName");
        propertyBuilder.id(25, 8395774945570451109L);

        // An int, while the chapter fields start_byte and end_byte are longs.
        propertyBuilder = entityBuilder.property("read_page_byte_length", 5);
        propertyBuilder.secondaryName("readPageByteLength");
        propertyBuilder.id(26, 189942215342351685L);

        propertyBuilder = entityBuilder.property("record_upload", 1);
        propertyBuilder.secondaryName("recordUpload");
        propertyBuilder.id(27, 8137813902133169148L);

        propertyBuilder = entityBuilder.property("has_read", 1);
        propertyBuilder.secondaryName("hasRead");
        propertyBuilder.id(28, 6042323675614994386L);

        propertyBuilder = entityBuilder.property("is_support_audio", 5);
        propertyBuilder.secondaryName("supportAudio");
        propertyBuilder.id(48, 5656209468374296575L);

        propertyBuilder = entityBuilder.property("audio_chapter_number", 5);
        propertyBuilder.secondaryName("audioChapterNumber");
        propertyBuilder.id(49, 635701369804990736L);

        propertyBuilder = entityBuilder.property("is_listen_finished", 1);
        propertyBuilder.secondaryName("isListenFinished");
        propertyBuilder.id(50, 4185070318021449001L);

        propertyBuilder = entityBuilder.property("last_listen_time", 6);
        propertyBuilder.secondaryName("lastListenTime");
        propertyBuilder.id(51, 8567676037010673181L);

        propertyBuilder = entityBuilder.property("listen_audio_id", 6);
        propertyBuilder.secondaryName("listenAudioId");
        propertyBuilder.id(52, 4780141586427630508L);

        propertyBuilder = entityBuilder.property("listen_audio_name", 9);
        propertyBuilder.secondaryName("listenAudioName");
        propertyBuilder.id(53, 2927007857610014538L);

        propertyBuilder = entityBuilder.property("listen_audio_position", 6);
        propertyBuilder.secondaryName("listenAudioPosition");
        propertyBuilder.id(54, 7726463176545550311L);

        propertyBuilder = entityBuilder.property("chapters_update_time", 9);
        propertyBuilder.id(29, 3473139423591852259L);

        // firstChapterContent, bookComment, isAutoDownload and updatedChapterTitle are stored
        // under camel-case names, unlike the snake-case names used elsewhere in this entity.
        propertyBuilder = entityBuilder.property("firstChapterContent", 9);
        propertyBuilder.id(30, 4005224330888132136L);

        propertyBuilder = entityBuilder.property("bookComment", 9);
        propertyBuilder.id(42, 5382276214328005293L);
        // Flags 2 here match bookComment in books; among strings, the model gives this value only
        // to bookComment, book_extra and chapter_extra.
        propertyBuilder.flags(2);

        propertyBuilder = entityBuilder.property("isAutoDownload", 5);
        propertyBuilder.id(39, 4714391913446020484L);

        propertyBuilder = entityBuilder.property("updatedChapterTitle", 9);
        propertyBuilder.id(41, 4986311323113838927L);

        propertyBuilder = entityBuilder.property("is_crs", 5);
        propertyBuilder.secondaryName("crs");
        propertyBuilder.id(34, 4017682755929774261L);

        propertyBuilder = entityBuilder.property("attachment", 9);
        propertyBuilder.id(31, 5227414531172388156L);

        // Code 8, a float. download_progress is the only float in the model, here and in books.
        propertyBuilder = entityBuilder.property("download_progress", 8);
        propertyBuilder.id(32, 8654971703714799405L);

        propertyBuilder = entityBuilder.property("has_download", 1);
        propertyBuilder.secondaryName("hasDownLoad");
        propertyBuilder.id(33, 5945648361452719180L);

        propertyBuilder = entityBuilder.property("language", 9);
        propertyBuilder.id(44, 864480808206604434L);

        propertyBuilder = entityBuilder.property("language_type", 9);
        propertyBuilder.secondaryName("languageType");
        propertyBuilder.id(43, 3464182028623677235L);

        // Same stored and secondary names as the shorts entity's unlock_mode, but with a separate
        // id/uid pair (45).
        propertyBuilder = entityBuilder.property("unlock_mode", 9);
        propertyBuilder.secondaryName("unlockMode");
        propertyBuilder.id(45, 5971388931606773997L);

        propertyBuilder = entityBuilder.property("unlock_free", 5);
        propertyBuilder.secondaryName("unlockFree");
        propertyBuilder.id(46, 495484497603864787L);

        // The secondary name bookDBExtra differs from book_extra by more than case, so a search
        // needs both names.
        propertyBuilder = entityBuilder.property("book_extra", 9);
        propertyBuilder.secondaryName("bookDBExtra");
        propertyBuilder.id(36, 5187617075657337595L);
        propertyBuilder.flags(2);

        entityBuilder.entityDone();
    }

    /**
     * Declares books with 50 properties and ids up to 62. The numbers 20, 23, 35 to 40, 43, 45, 46
     * and 48 are used by no property listed here.
     */
    private static void defineBooksEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("books");
        // Entity id 1 is the lowest entity id in the model, yet this entity has the highest
        // last-property id (62).
        entityBuilder.id(1, 672235066423404407L);
        // Matches listen_audio_position's pair (62, 4817985085301587203L), which sits in the
        // middle of the list.
        entityBuilder.lastPropertyId(62, 4817985085301587203L);
        entityBuilder.flags(1);
        ModelBuilder.PropertyBuilder propertyBuilder = entityBuilder.property("book_id", 6);
        propertyBuilder.secondaryName("bookId");
        propertyBuilder.id(1, 8221931578795993914L);
        propertyBuilder.flags(129);

        // Id 41 sits next to book_id, out of numeric order, so a property's position in this list
        // says nothing about its number.
        propertyBuilder = entityBuilder.property("addicted_chapter_id", 5);
        propertyBuilder.secondaryName("addictedChapterId");
        propertyBuilder.id(41, 6529889146135231120L);

        propertyBuilder = entityBuilder.property("book_title", 9);
        propertyBuilder.secondaryName("bookTitle");
        propertyBuilder.id(2, 7853193302182033617L);

        propertyBuilder = entityBuilder.property("book_author", 9);
        propertyBuilder.secondaryName("bookAuthor");
        propertyBuilder.id(3, 2803743444976669386L);

        propertyBuilder = entityBuilder.property("book_desc", 9);
        propertyBuilder.secondaryName("bookDesc");
        propertyBuilder.id(4, 4074132989117741805L);

        propertyBuilder = entityBuilder.property("book_a_classification", 5);
        propertyBuilder.secondaryName("bookAClassification");
        propertyBuilder.id(5, 198890235576455372L);

        propertyBuilder = entityBuilder.property("book_b_classification", 5);
        propertyBuilder.secondaryName("bookBClassification");
        propertyBuilder.id(6, 608114096429830614L);

        propertyBuilder = entityBuilder.property("book_b_classification_name", 9);
        propertyBuilder.secondaryName("bookBClassificationName");
        propertyBuilder.id(21, 3008835760543136968L);

        propertyBuilder = entityBuilder.property("book_chapter_number", 5);
        propertyBuilder.secondaryName("bookChapterNumber");
        propertyBuilder.id(7, 1755866520353688041L);

        propertyBuilder = entityBuilder.property("book_chapter_number_newest", 5);
        propertyBuilder.secondaryName("bookChapterNewest");
        propertyBuilder.id(8, 7418360938321003534L);

        propertyBuilder = entityBuilder.property("book_words_num", 5);
        propertyBuilder.secondaryName("bookWordsNum");
        propertyBuilder.id(9, 2369991857536971060L);

        propertyBuilder = entityBuilder.property("copyright_owner", 9);
        propertyBuilder.id(22, 7517063401273498078L);

        propertyBuilder = entityBuilder.property("book_is_finished", 5);
        propertyBuilder.secondaryName("bookIsFinished");
        propertyBuilder.id(10, 2288016305802420266L);

        propertyBuilder = entityBuilder.property("book_cover_image", 9);
        propertyBuilder.secondaryName("bookCoverImage");
        propertyBuilder.id(11, 2337866218039198318L);

        propertyBuilder = entityBuilder.property("book_uploader", 9);
        propertyBuilder.secondaryName("bookUploader");
        propertyBuilder.id(12, 1047421532089698056L);

        propertyBuilder = entityBuilder.property("book_show_status", 9);
        propertyBuilder.secondaryName("bookShowStatus");
        propertyBuilder.id(13, 4432884515429252186L);

        propertyBuilder = entityBuilder.property("book_score", 5);
        propertyBuilder.secondaryName("bookScore");
        propertyBuilder.id(14, 1362534874341762549L);

        propertyBuilder = entityBuilder.property("book_latest_update_time", 9);
        propertyBuilder.secondaryName("bookLatestUpdateTime");
        propertyBuilder.id(25, 7438929404472446071L);

        propertyBuilder = entityBuilder.property("shelfed", 1);
        propertyBuilder.id(15, 61553283546802234L);

        // Numbered 55 here and 47 in user_books. The ids differ per entity even though the name
        // and secondary name are the same.
        propertyBuilder = entityBuilder.property("chapter_updated", 1);
        propertyBuilder.secondaryName("chapterUpdated");
        propertyBuilder.id(55, 4556354401555579648L);

        propertyBuilder = entityBuilder.property("shelf_time", 6);
        propertyBuilder.secondaryName("shelfTime");
        propertyBuilder.id(16, 2589393310145236895L);

        propertyBuilder = entityBuilder.property("last_time", 6);
        propertyBuilder.secondaryName("lastTime");
        propertyBuilder.id(17, 3390914033101366037L);

        propertyBuilder = entityBuilder.property("last_read_time", 6);
        propertyBuilder.secondaryName("lastReadTime");
        propertyBuilder.id(26, 1015011525602792180L);

        propertyBuilder = entityBuilder.property("priority_shelf", 5);
        propertyBuilder.secondaryName("priorityShelf");
        propertyBuilder.id(18, 4658396233817715867L);

        propertyBuilder = entityBuilder.property("read_chapter_id", 6);
        propertyBuilder.secondaryName("readChapterId");
        propertyBuilder.id(19, 1040905711905298290L);

        propertyBuilder = entityBuilder.property("read_chapter_name", 9);
        propertyBuilder.secondaryName("readChapterName");
        propertyBuilder.id(28, 8125784423830390648L);

        propertyBuilder = entityBuilder.property("read_page_byte_length", 5);
        propertyBuilder.secondaryName("readPageByteLength");
        propertyBuilder.id(27, 555534031416470085L);

        propertyBuilder = entityBuilder.property("record_upload", 1);
        propertyBuilder.secondaryName("recordUpload");
        propertyBuilder.id(29, 7849330620390962409L);

        propertyBuilder = entityBuilder.property("has_read", 1);
        propertyBuilder.secondaryName("hasRead");
        propertyBuilder.id(24, 4409118432049854467L);

        // The seven audio properties take ids 56 to 62 here, where user_books uses 48 to 54 for
        // the same seven.
        propertyBuilder = entityBuilder.property("is_support_audio", 5);
        propertyBuilder.secondaryName("supportAudio");
        propertyBuilder.id(56, 591323499391915060L);

        propertyBuilder = entityBuilder.property("audio_chapter_number", 5);
        propertyBuilder.secondaryName("audioChapterNumber");
        propertyBuilder.id(57, 5643524649182276197L);

        propertyBuilder = entityBuilder.property("is_listen_finished", 1);
        propertyBuilder.secondaryName("isListenFinished");
        propertyBuilder.id(58, 1031369265211013453L);

        propertyBuilder = entityBuilder.property("last_listen_time", 6);
        propertyBuilder.secondaryName("lastListenTime");
        propertyBuilder.id(59, 777300929815920339L);

        propertyBuilder = entityBuilder.property("listen_audio_id", 6);
        propertyBuilder.secondaryName("listenAudioId");
        propertyBuilder.id(60, 1091798587202335488L);

        propertyBuilder = entityBuilder.property("listen_audio_name", 9);
        propertyBuilder.secondaryName("listenAudioName");
        propertyBuilder.id(61, 8986290700160933477L);

        propertyBuilder = entityBuilder.property("listen_audio_position", 6);
        propertyBuilder.secondaryName("listenAudioPosition");
        propertyBuilder.id(62, 4817985085301587203L);

        propertyBuilder = entityBuilder.property("chapters_update_time", 9);
        propertyBuilder.id(30, 2871119052346733316L);

        propertyBuilder = entityBuilder.property("firstChapterContent", 9);
        propertyBuilder.id(31, 1721741640640031133L);

        propertyBuilder = entityBuilder.property("bookComment", 9);
        propertyBuilder.id(50, 271066193255827726L);
        propertyBuilder.flags(2);

        propertyBuilder = entityBuilder.property("isAutoDownload", 5);
        propertyBuilder.id(47, 2247762144205225830L);

        propertyBuilder = entityBuilder.property("updatedChapterTitle", 9);
        propertyBuilder.id(49, 6835110564506940303L);

        // The secondary name crs drops the is_ prefix, unlike is_listen_finished, whose secondary
        // name keeps it as isListenFinished.
        propertyBuilder = entityBuilder.property("is_crs", 5);
        propertyBuilder.secondaryName("crs");
        propertyBuilder.id(42, 4998364351818941969L);

        propertyBuilder = entityBuilder.property("attachment", 9);
        propertyBuilder.id(34, 7888011922697716994L);

        // Id 32 is the same number download_progress uses in user_books, but the uids differ, so
        // the two are separate properties.
        propertyBuilder = entityBuilder.property("download_progress", 8);
        propertyBuilder.id(32, 2598410075586794990L);

        propertyBuilder = entityBuilder.property("has_download", 1);
        propertyBuilder.secondaryName("hasDownLoad");
        propertyBuilder.id(33, 2831821800361434477L);

        propertyBuilder = entityBuilder.property("language", 9);
        propertyBuilder.id(52, 4982600972398286309L);

        propertyBuilder = entityBuilder.property("language_type", 9);
        propertyBuilder.secondaryName("languageType");
        propertyBuilder.id(51, 9022089545678526741L);

        propertyBuilder = entityBuilder.property("unlock_mode", 9);
        propertyBuilder.secondaryName("unlockMode");
        propertyBuilder.id(53, 2206640566706870896L);

        propertyBuilder = entityBuilder.property("unlock_free", 5);
        propertyBuilder.secondaryName("unlockFree");
        propertyBuilder.id(54, 7521967261912948559L);

        propertyBuilder = entityBuilder.property("book_extra", 9);
        propertyBuilder.secondaryName("bookDBExtra");
        propertyBuilder.id(44, 6385940019150038887L);
        propertyBuilder.flags(2);

        entityBuilder.entityDone();
    }

    /**
     * Declares chapters with 18 properties covering ids 1 to 18 with none missing. Ids 15 to 18
     * are spread through the list rather than placed at the end.
     */
    private static void defineChaptersEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("chapters");
        entityBuilder.id(2, 4953334136532499936L);
        // Matches audio_p_sign's pair (18, 3911229317114880365L), which is listed fifteenth,
        // before start_byte, end_byte and title_byte.
        entityBuilder.lastPropertyId(18, 3911229317114880365L);
        entityBuilder.flags(1);
        ModelBuilder.PropertyBuilder propertyBuilder = entityBuilder.property("chapter_unique_id", 6);
        propertyBuilder.secondaryName("chapterUniqueId");
        propertyBuilder.id(1, 3655360162014288519L);
        propertyBuilder.flags(129);

        propertyBuilder = entityBuilder.property("chapter_id", 6);
        propertyBuilder.secondaryName("chapterId");
        propertyBuilder.id(2, 6689537688309896367L);

        // Has the same name and long type as the first property of books and user_books, but it is
        // an ordinary column; no relation or index is declared on it.
        propertyBuilder = entityBuilder.property("book_id", 6);
        propertyBuilder.secondaryName("bookId");
        propertyBuilder.id(3, 3064454470881301946L);

        // title, content, content_url, audit_status and duration get no secondary name, so only
        // the stored name is recorded.
        propertyBuilder = entityBuilder.property("title", 9);
        propertyBuilder.id(4, 2946533084664071706L);

        propertyBuilder = entityBuilder.property("content", 9);
        propertyBuilder.id(5, 7261188893935109217L);

        propertyBuilder = entityBuilder.property("content_url", 9);
        propertyBuilder.id(6, 7658825788042585556L);

        // The secondary name zipUrl drops the content part of zip_content_url, so the two names do
        // not map by a simple case change.
        propertyBuilder = entityBuilder.property("zip_content_url", 9);
        propertyBuilder.secondaryName("zipUrl");
        propertyBuilder.id(8, 5138964466719480210L);

        propertyBuilder = entityBuilder.property("words_num", 5);
        propertyBuilder.secondaryName("wordsNum");
        propertyBuilder.id(15, 9077907660559534284L);

        propertyBuilder = entityBuilder.property("audit_status", 5);
        propertyBuilder.id(7, 2976610931672313721L);

        propertyBuilder = entityBuilder.property("publish_status", 5);
        propertyBuilder.secondaryName("publishStatus");
        propertyBuilder.id(14, 2945812397890380108L);

        propertyBuilder = entityBuilder.property("chapter_extra", 9);
        propertyBuilder.secondaryName("chapterExtra");
        propertyBuilder.id(9, 7764964497219461354L);
        // The only chapters property with flags 2, matching the extra-string properties in books
        // and user_books.
        propertyBuilder.flags(2);

        propertyBuilder = entityBuilder.property("unlock_cost", 5);
        propertyBuilder.secondaryName("unlockCost");
        propertyBuilder.id(16, 5201368522694368946L);

        propertyBuilder = entityBuilder.property("duration", 6);
        propertyBuilder.id(10, 5801233499344540867L);

        propertyBuilder = entityBuilder.property("audio_file_id", 9);
        propertyBuilder.secondaryName("audioFile");
        propertyBuilder.id(17, 7243217722016526908L);

        propertyBuilder = entityBuilder.property("audio_p_sign", 9);
        propertyBuilder.secondaryName("audioSign");
        propertyBuilder.id(18, 3911229317114880365L);

        // start_byte and end_byte are longs while title_byte is an int, so the title field has the
        // narrower range.
        propertyBuilder = entityBuilder.property("start_byte", 6);
        propertyBuilder.secondaryName("startByte");
        propertyBuilder.id(11, 2834837488150730889L);

        propertyBuilder = entityBuilder.property("end_byte", 6);
        propertyBuilder.secondaryName("endByte");
        propertyBuilder.id(12, 6214077701922676227L);

        propertyBuilder = entityBuilder.property("title_byte", 5);
        propertyBuilder.secondaryName("titleByte");
        propertyBuilder.id(13, 2989159677122433354L);

        // Closing the entity here lets buildModelBytes go on to the episodes helper on the same
        // ModelBuilder.
        entityBuilder.entityDone();
    }
}
