/*
 * Describes the Episodes entity to ObjectBox. Static fields hold its database name, entity id,
 * property list, id property, id getter and cursor factory, and each EntityInfo getter returns one
 * of them unchanged. Each Property pairs a position in __ALL_PROPERTIES with a model id.
 * EpisodesCursor uses those model ids as the column indexes it writes. The id getter reads
 * episodeUniqueId, the one property flagged as the id, straight from the object.
 */
package com.daltedex.literaturemodule.data.db.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Episodes_ implements EntityInfo<Episodes> {

  // __INSTANCE must be initialized before the properties that reference it
  public static final Episodes_ __INSTANCE = new Episodes_();

  public static final Class<Episodes> __ENTITY_CLASS = Episodes.class;

  public static final String __DB_NAME = "episodes";

  public static final int __ENTITY_ID = 6;

  public static final String __ENTITY_NAME = "Episodes";

  public static final CursorFactory<Episodes> __CURSOR_FACTORY = new EpisodesCursor.Factory();

  static final EpisodesIdGetter __ID_GETTER = new EpisodesIdGetter();

  /**
   * The arguments are entity info, ordinal, model id, Java type, field name, id flag and column
   * name. The ordinal must equal the property's position in __ALL_PROPERTIES. For example,
   * episodeTitle has ordinal 3 and is the fourth array entry, while its model id 4 is what
   * EpisodesCursor uses as episodeTitleIndex.
   */
  public final static Property<Episodes> episodeTitle = new Property<>(__INSTANCE, 3, 4, String.class, "episodeTitle", false, "episode_title");

  public final static Property<Episodes> episodeSynopsis = new Property<>(__INSTANCE, 4, 5, String.class, "episodeSynopsis", false, "episode_synopsis");

  /**
   * The model ids are not in ordinal order (cover is 10, url is 6), so the cursor relies on each
   * .id value rather than on the declaration order.
   */
  public final static Property<Episodes> episodeCover = new Property<>(__INSTANCE, 5, 10, String.class, "episodeCover", false, "episode_cover");

  public final static Property<Episodes> episodeUrl = new Property<>(__INSTANCE, 6, 6, String.class, "episodeUrl", false, "episode_url");

  public final static Property<Episodes> episodeMId = new Property<>(__INSTANCE, 7, 11, String.class, "episodeMId", false, "episode_m_id");

  public final static Property<Episodes> episodeMSign = new Property<>(__INSTANCE, 8, 12, String.class, "episodeMSign", false, "episode_m_sign");

  public final static Property<Episodes> episodeDuration = new Property<>(__INSTANCE, 9, 7, Long.TYPE, "episodeDuration", false, "episode_duration");

  public final static Property<Episodes> unlockCost = new Property<>(__INSTANCE, 10, 8, Integer.TYPE, "unlockCost", false, "unlock_cost");

  public final static Property<Episodes> isUnlocked = new Property<>(__INSTANCE, 11, 9, Boolean.TYPE, "isUnlocked", false, "is_unlocked");

  public final static Property<Episodes> shortsId = new Property<>(__INSTANCE, 1, 2, Long.TYPE, "shortsId", false, "shorts_id");

  public final static Property<Episodes> episodeId = new Property<>(__INSTANCE, 2, 3, Integer.TYPE, "episodeId", false, "episode_id");

  /**
   * This is the only property whose id flag is true. Its long value is the object key that
   * EpisodesCursor.put passes in and then overwrites with the id the store returns.
   */
  public final static Property<Episodes> episodeUniqueId = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "episodeUniqueId", true, "episode_unique_id");

  /**
   * The entries follow the ordinals 0 to 11. Moving an entry without renumbering its ordinal would
   * break the match between position and ordinal.
   */
  @SuppressWarnings("unchecked")
  public final static Property<Episodes>[] __ALL_PROPERTIES = new Property[]{
      episodeUniqueId,
      shortsId,
      episodeId,
      episodeTitle,
      episodeSynopsis,
      episodeCover,
      episodeUrl,
      episodeMId,
      episodeMSign,
      episodeDuration,
      unlockCost,
      isUnlocked
  };

  public final static Property<Episodes> __ID_PROPERTY = episodeUniqueId;

  @Override
  public Property<Episodes>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<Episodes> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public CursorFactory<Episodes> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public IdGetter<Episodes> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Class<Episodes> getEntityClass() {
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
   * Supplies the key that EpisodesCursor.getId reports; a value of 0 marks an object that no put
   * has yet given an id.
   */
  static final class EpisodesIdGetter implements IdGetter<Episodes> {
    @Override
    public long getId(Episodes object) {
      return object.getEpisodeUniqueId();
    }
  }
}
