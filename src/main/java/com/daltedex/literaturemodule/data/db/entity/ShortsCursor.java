/*
 * Writes Shorts objects into an ObjectBox store through a chain of four native collect calls.
 * Together they carry all twenty-one non-id properties and end by storing the object under its
 * key. The nested factory is what Shorts_ exposes so the store can create this cursor inside a
 * transaction, and getId reads the key through the id getter in Shorts_. Column ids are copied
 * from Shorts_ into static fields when the class loads, and each collect argument pairs one of
 * those ids with a getter value.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.List;

/**
 * Cursor for {@link Shorts} entities.
 */
public final class ShortsCursor extends Cursor<Shorts> {
  /**
   * Returned as Shorts_.__CURSOR_FACTORY; each call wraps the given transaction and native cursor
   * handle in a new ShortsCursor.
   */
  static final class Factory implements CursorFactory<Shorts> {
    @Override
    public Cursor<Shorts> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new ShortsCursor(tx, cursor, boxStore);
    }
  }

  private static final Shorts_.ShortsIdGetter idGetter = Shorts_.__ID_GETTER;

  private final static int shortsTitleIndex = Shorts_.shortsTitle.id;
  private final static int shortsSynopsisIndex = Shorts_.shortsSynopsis.id;
  private final static int shortsCoverIndex = Shorts_.shortsCover.id;
  private final static int shortsOwnerIndex = Shorts_.shortsOwner.id;
  private final static int episodeNumberIndex = Shorts_.episodeNumber.id;
  private final static int shortsDurationIndex = Shorts_.shortsDuration.id;
  private final static int shortsPopularityIndex = Shorts_.shortsPopularity.id;
  private final static int finishedStatusIndex = Shorts_.finishedStatus.id;
  private final static int publishedStatusIndex = Shorts_.publishedStatus.id;
  private final static int shortsTagsIndex = Shorts_.shortsTags.id;
  private final static int likeNumberIndex = Shorts_.likeNumber.id;
  private final static int likedStatusIndex = Shorts_.likedStatus.id;
  private final static int subscribedStatusIndex = Shorts_.subscribedStatus.id;
  private final static int unlockModeIndex = Shorts_.unlockMode.id;
  private final static int unlockFreeIndex = Shorts_.unlockFree.id;
  private final static int isFavoritedIndex = Shorts_.isFavorited.id;
  private final static int favoritedTimeIndex = Shorts_.favoritedTime.id;
  private final static int watchEpisodeIdIndex = Shorts_.watchEpisodeId.id;
  private final static int watchEpisodePositionIndex = Shorts_.watchEpisodePosition.id;
  private final static int isWatchFinishedIndex = Shorts_.isWatchFinished.id;
  private final static int watchTimeIndex = Shorts_.watchTime.id;

  public ShortsCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Shorts_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Shorts entity) {
    return idGetter.getId(entity);
  }

  @Override
  public final long put(Shorts entity) {
    // The tag list goes through its own collect call. A null list gets property id 0, so its
    // column is left unwritten.
    List<String> shortsTags = entity.getShortsTags();
    int __id22 = shortsTags != null ? shortsTagsIndex : 0;

    // Flag 1 marks the first call of the put sequence, and the key stays 0 until the final call
    // supplies it.
    collectStringList(cursor, 0, 1, __id22, shortsTags);

    String shortsTitle = entity.getShortsTitle();
    int __id2 = shortsTitle != null ? shortsTitleIndex : 0;
    String shortsSynopsis = entity.getShortsSynopsis();
    int __id3 = shortsSynopsis != null ? shortsSynopsisIndex : 0;
    String shortsCover = entity.getShortsCover();
    int __id4 = shortsCover != null ? shortsCoverIndex : 0;
    String shortsOwner = entity.getShortsOwner();
    int __id5 = shortsOwner != null ? shortsOwnerIndex : 0;
    // The middle calls use flag 0. Each null string gets id 0, so its slot is skipped.
    collect400000(cursor, 0, 0, __id2, shortsTitle, __id3, shortsSynopsis, __id4, shortsCover, __id5, shortsOwner);

    String unlockMode = entity.getUnlockMode();
    int __id11 = unlockMode != null ? unlockModeIndex : 0;
    // Carries one string and six numbers. The two durations and the like count fill the long
    // slots, and the episode number and both status ints fill the int slots. The empty string,
    // byte-array, float and double slots use id 0.
    collect313311(cursor, 0, 0, __id11, unlockMode, 0, null, 0, null, 0, null, shortsDurationIndex, entity.getShortsDuration(), shortsPopularityIndex, entity.getShortsPopularity(), likeNumberIndex, entity.getLikeNumber(),
        episodeNumberIndex, entity.getEpisodeNumber(), finishedStatusIndex, entity.getFinishedStatus(), publishedStatusIndex, entity.getPublishedStatus(), 0, 0, 0, 0);

    // A second pass through the same layout for the remaining numbers. Favorited time, watch
    // position and watch time go in the long slots, and the liked, subscribed and unlockFree
    // values go in the int slots; every string slot is empty.
    collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, favoritedTimeIndex, entity.getFavoritedTime(), watchEpisodePositionIndex, entity.getWatchEpisodePosition(),
        watchTimeIndex, entity.getWatchTime(), likedStatusIndex, entity.getLikedStatus(), subscribedStatusIndex, entity.getSubscribedStatus(), unlockFreeIndex, entity.getUnlockFree(),
        0, 0, 0, 0);

    // Closes the put with flag 2 and the current shortsId as the key, where 0 lets the store
    // assign a new id. The int watchEpisodeId and both booleans (stored as 1 or 0) ride in long
    // slots.
    long id = collect004000(cursor, entity.getShortsId(), 2, watchEpisodeIdIndex, entity.getWatchEpisodeId(), isFavoritedIndex, entity.isFavorited() ? 1 : 0,
        isWatchFinishedIndex, entity.isWatchFinished() ? 1 : 0, 0, 0);
    // Storing the returned id on the object makes a later put of the same object update its row
    // instead of inserting another.
    entity.setShortsId(id);
    return id;
  }
}
