/*
 * Describes one share: an id, a link, a title, a description, a cover image and an optional
 * ChapterShareBean. Chained setters on the nested Builder collect the values, and build() copies
 * them into the private constructor. Afterwards the instance offers only getters, and it travels
 * between components as a Parcelable.
 */
package com.daltedex.literaturemodule.share;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareConfig implements Parcelable {
  private long id;
  private String shareUrl;
  // 分享内容标题
  private String title;
  // 分享内容描述
  private String desc;
  // 分享封面图片地址
  private String imageUrl;
  // 网页分享扩展内容
  private ChapterShareBean bean;

  /**
   * Takes a snapshot of the Builder, so changing the Builder later does not alter a config that
   * was already built.
   */
  private ShareConfig(Builder builder) {
    id = builder.id;
    title = builder.title;
    imageUrl = builder.imageUrl;
    desc = builder.desc;
    shareUrl = builder.shareUrl;
    bean = builder.bean;
  }

  public ChapterShareBean getBean() {
    return bean;
  }

  public String getDesc() {
    return desc;
  }

  public long getId() {
    return id;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getShareUrl() {
    return shareUrl;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order is id, title, imageUrl, desc, shareUrl, bean, which is not the order the
    // fields are declared in. The Parcel constructor must read the same sequence.
    dest.writeLong(this.id);
    dest.writeString(this.title);
    dest.writeString(this.imageUrl);
    dest.writeString(this.desc);
    dest.writeString(this.shareUrl);
    dest.writeParcelable(this.bean, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  protected ShareConfig(Parcel in) {
    this.id = in.readLong();
    this.title = in.readString();
    this.imageUrl = in.readString();
    this.desc = in.readString();
    this.shareUrl = in.readString();
    // The bean is optional, and a null bean is written and read back as null.
    this.bean = in.readParcelable(ChapterShareBean.class.getClassLoader());
  }

  public static final Parcelable.Creator<ShareConfig> CREATOR = new Parcelable.Creator<ShareConfig>() {
    @Override
    public ShareConfig createFromParcel(Parcel source) {
      return new ShareConfig(source);
    }

    @Override
    public ShareConfig[] newArray(int size) {
      return new ShareConfig[size];
    }
  };

  /**
   * Any value left unset stays at its default, 0 for id and null for every other field.
   */
  public static final class Builder {
    private long id;
    private String shareUrl;
    // 分享内容标题
    private String title;
    // 分享封面图片地址
    private String imageUrl;
    // 分享内容描述
    private String desc;

    private ChapterShareBean bean;


    public Builder() {
    }

    public Builder setId(long val) {
      id = val;
      return this;
    }

    public Builder setImageUrl(String val) {
      imageUrl = val;
      return this;
    }

    public Builder setShareUrl(String val) {
      shareUrl = val;
      return this;
    }

    public Builder setTitle(String val) {
      title = val;
      return this;
    }

    public Builder setDesc(String val) {
      desc = val;
      return this;
    }

    public Builder setBean(ChapterShareBean val) {
      bean = val;
      return this;
    }

    /**
     * Each call creates a new ShareConfig, so one Builder can produce several configs.
     */
    public ShareConfig build() {
      return new ShareConfig(this);
    }
  }
}
