/*
 * Describes the Shorts entity to ObjectBox. Static fields hold the database name, the entity id,
 * twenty-two properties, the id property, and the helpers that read keys and create cursors, and
 * each EntityInfo getter returns one of them unchanged. ShortsCursor uses each Property's model id
 * as the column index it writes, so the ids here and the argument pairs in its put must agree. The
 * stored column name is the last constructor argument and does not always match the field name.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.List;

public final class Shorts_ implements EntityInfo<Shorts> {

  // __INSTANCE must be initialized before the properties that reference it
  public static final Shorts_ __INSTANCE = new Shorts_();

  public static final Class<Shorts> __ENTITY_CLASS = Shorts.class;

  public static final String __DB_NAME = "shorts";

  public static final int __ENTITY_ID = 7;

  public static final String __ENTITY_NAME = "Shorts";

  public static final CursorFactory<Shorts> __CURSOR_FACTORY = new ShortsCursor.Factory();

  static final ShortsIdGetter __ID_GETTER = new ShortsIdGetter();

  /**
   * The arguments are entity info, ordinal, model id, Java type, field name, id flag and column
   * name. Ordinals start at 1 here because shortsId holds ordinal 0.
   */
  public final static Property<Shorts> shortsTitle = new Property<>(__INSTANCE, 1, 2, String.class, "shortsTitle", false, "shorts_title");

  public final static Property<Shorts> shortsSynopsis = new Property<>(__INSTANCE, 2, 3, String.class, "shortsSynopsis", false, "shorts_synopsis");

  public final static Property<Shorts> shortsCover = new Property<>(__INSTANCE, 3, 4, String.class, "shortsCover", false, "shorts_cover");

  public final static Property<Shorts> shortsOwner = new Property<>(__INSTANCE, 4, 5, String.class, "shortsOwner", false, "shorts_owner");

  public final static Property<Shorts> episodeNumber = new Property<>(__INSTANCE, 5, 6, Integer.TYPE, "episodeNumber", false, "episode_number");

  public final static Property<Shorts> shortsDuration = new Property<>(__INSTANCE, 6, 7, Long.TYPE, "shortsDuration", false, "shorts_duration");

  public final static Property<Shorts> shortsPopularity = new Property<>(__INSTANCE, 7, 8, Long.TYPE, "shortsPopularity", false, "shorts_popularity");

  public final static Property<Shorts> finishedStatus = new Property<>(__INSTANCE, 8, 9, Integer.TYPE, "finishedStatus", false, "finished_status");

  public final static Property<Shorts> publishedStatus = new Property<>(__INSTANCE, 9, 10, Integer.TYPE, "publishedStatus", false, "published_status");

  /**
   * Declared with the raw List type, which matches the collectStringList call that ShortsCursor
   * uses for it. Its model id 22 is out of step with its ordinal 10.
   */
  public final static Property<Shorts> shortsTags = new Property<>(__INSTANCE, 10, 22, List.class, "shortsTags", false, "shorts_tags");

  /**
   * The ordinals jump to 14 here because likeNumber, likedStatus and subscribedStatus, declared
   * further down, hold ordinals 11 to 13.
   */
  public final static Property<Shorts> unlockMode = new Property<>(__INSTANCE, 14, 11, String.class, "unlockMode", false, "unlock_mode");

  public final static Property<Shorts> unlockFree = new Property<>(__INSTANCE, 15, 12, Integer.TYPE, "unlockFree", false, "unlock_free");

  public final static Property<Shorts> isFavorited = new Property<>(__INSTANCE, 16, 13, Boolean.TYPE, "isFavorited", false, "is_favorited");

  public final static Property<Shorts> favoritedTime = new Property<>(__INSTANCE, 17, 14, Long.TYPE, "favoritedTime", false, "favorited_time");

  public final static Property<Shorts> watchEpisodeId = new Property<>(__INSTANCE, 18, 15, Integer.TYPE, "watchEpisodeId", false, "watch_episode_id");

  public final static Property<Shorts> watchEpisodePosition = new Property<>(__INSTANCE, 19, 16, Long.TYPE, "watchEpisodePosition", false, "watch_episode_position");

  public final static Property<Shorts> isWatchFinished = new Property<>(__INSTANCE, 20, 17, Boolean.TYPE, "isWatchFinished", false, "is_watch_finished");

  public final static Property<Shorts> watchTime = new Property<>(__INSTANCE, 21, 18, Long.TYPE, "watchTime", false, "watch_time");

  /**
   * For this property and the next two, the column names are not the snake-case form of the field
   * names, unlike every other property. Code that works with stored columns must use like_num,
   * is_liked and free_sub.
   */
  public final static Property<Shorts> likeNumber = new Property<>(__INSTANCE, 11, 19, Long.TYPE, "likeNumber", false, "like_num");

  public final static Property<Shorts> likedStatus = new Property<>(__INSTANCE, 12, 20, Integer.TYPE, "likedStatus", false, "is_liked");

  public final static Property<Shorts> subscribedStatus = new Property<>(__INSTANCE, 13, 21, Integer.TYPE, "subscribedStatus", false, "free_sub");

  /**
   * The id property, with ordinal 0 and model id 1. ShortsCursor passes its value as the put key
   * and writes the assigned id back into it.
   */
  public final static Property<Shorts> shortsId = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "shortsId", true, "shorts_id");

  /**
   * Each position must equal that property's ordinal, 0 to 21, which is why the array order
   * differs from the declaration order above. For example, likeNumber is declared after watchTime
   * but sits at position 11.
   */
  @SuppressWarnings("unchecked")
  public final static Property<Shorts>[] __ALL_PROPERTIES = new Property[]{
      shortsId,
      shortsTitle,
      shortsSynopsis,
      shortsCover,
      shortsOwner,
      episodeNumber,
      shortsDuration,
      shortsPopularity,
      finishedStatus,
      publishedStatus,
      shortsTags,
      likeNumber,
      likedStatus,
      subscribedStatus,
      unlockMode,
      unlockFree,
      isFavorited,
      favoritedTime,
      watchEpisodeId,
      watchEpisodePosition,
      isWatchFinished,
      watchTime
  };

  public final static Property<Shorts> __ID_PROPERTY = shortsId;

  @Override
  public Property<Shorts>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<Shorts> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public CursorFactory<Shorts> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public IdGetter<Shorts> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Class<Shorts> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  /**
   * Backs ShortsCursor.getId; a shortsId of 0 marks an object that the store has not yet given a
   * key.
   */
  static final class ShortsIdGetter implements IdGetter<Shorts> {
    @Override
    public long getId(Shorts object) {
      return object.getShortsId();
    }
  }
}
