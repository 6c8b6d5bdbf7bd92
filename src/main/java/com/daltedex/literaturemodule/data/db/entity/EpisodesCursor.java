/*
 * Writes Episodes objects into an ObjectBox store. The nested factory builds a cursor inside a
 * transaction, and getId reads the key through the id getter in Episodes_. The put method streams
 * every property to the native cursor in two collect calls. Column ids are read from Episodes_
 * once when the class loads, so put always uses the ids that the entity info declares.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for {@link Episodes} entities.
 */
public final class EpisodesCursor extends Cursor<Episodes> {
  /**
   * Returned as Episodes_.__CURSOR_FACTORY, so the store can wrap a native cursor handle and its
   * transaction in a new EpisodesCursor.
   */
  static final class Factory implements CursorFactory<Episodes> {
    @Override
    public Cursor<Episodes> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new EpisodesCursor(tx, cursor, boxStore);
    }
  }

  private static final Episodes_.EpisodesIdGetter idGetter = Episodes_.__ID_GETTER;

  private final static int episodeTitleIndex = Episodes_.episodeTitle.id;
  private final static int episodeSynopsisIndex = Episodes_.episodeSynopsis.id;
  private final static int episodeCoverIndex = Episodes_.episodeCover.id;
  private final static int episodeUrlIndex = Episodes_.episodeUrl.id;
  private final static int episodeMIdIndex = Episodes_.episodeMId.id;
  private final static int episodeMSignIndex = Episodes_.episodeMSign.id;
  private final static int episodeDurationIndex = Episodes_.episodeDuration.id;
  private final static int unlockCostIndex = Episodes_.unlockCost.id;
  private final static int isUnlockedIndex = Episodes_.isUnlocked.id;
  private final static int shortsIdIndex = Episodes_.shortsId.id;
  private final static int episodeIdIndex = Episodes_.episodeId.id;

  public EpisodesCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Episodes_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Episodes entity) {
    return idGetter.getId(entity);
  }

  @Override
  public final long put(Episodes entity) {
    String episodeTitle = entity.getEpisodeTitle();
    // A property id of 0 tells the collect call to skip that slot, so a null string is left
    // unwritten instead of being stored. The same guard is used for every string below.
    int __id1 = episodeTitle != null ? episodeTitleIndex : 0;
    String episodeSynopsis = entity.getEpisodeSynopsis();
    int __id2 = episodeSynopsis != null ? episodeSynopsisIndex : 0;
    String episodeCover = entity.getEpisodeCover();
    int __id3 = episodeCover != null ? episodeCoverIndex : 0;
    String episodeUrl = entity.getEpisodeUrl();
    int __id4 = episodeUrl != null ? episodeUrlIndex : 0;
    // Flag 1 opens a put that spans several calls. The key is 0 here because the id is supplied
    // only with the final call.
    collect400000(cursor, 0, 1, __id1, episodeTitle, __id2, episodeSynopsis, __id3, episodeCover, __id4, episodeUrl);

    String episodeMId = entity.getEpisodeMId();
    int __id5 = episodeMId != null ? episodeMIdIndex : 0;
    String episodeMSign = entity.getEpisodeMSign();
    int __id6 = episodeMSign != null ? episodeMSignIndex : 0;
    // Completes the put with flag 2 and the entity's current id; an id of 0 makes the store assign
    // a new one, which is then returned. Unused string, byte-array, float and double slots get id
    // 0. The int episodeId goes in a long slot, and the boolean is stored as 1 or 0.
    long id = collect313311(cursor, entity.getEpisodeUniqueId(), 2,
        __id5, episodeMId, __id6, episodeMSign, 0, null, 0, null,
        shortsIdIndex, entity.getShortsId(), episodeDurationIndex, entity.getEpisodeDuration(),
        episodeIdIndex, entity.getEpisodeId(), unlockCostIndex, entity.getUnlockCost(),
        isUnlockedIndex, entity.isUnlocked() ? 1 : 0, 0, 0, 0, 0,
        0, 0);
    // Writing the assigned id back means a later put of the same object updates its stored row
    // instead of adding another.
    entity.setEpisodeUniqueId(id);
    return id;
  }
}
