/*
 * A temporary credential set made of a key id, a key secret, an expiration and a session token.
 * Each value is filled from the JSON key named in its annotation. The fields are public and are
 * also reachable through plain getters and setters. All four are strings, written to and read from
 * a Parcel in one fixed order.
 */
package com.daltedex.uploadlibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TSTCredentials implements Parcelable {

    /**
     * The Java field names differ from the JSON keys. Renaming a field leaves parsing unchanged,
     * but changing an annotation key breaks it.
     */
    @SerializedName("tmpSecretId")
    public String AccessKeyId;
    @SerializedName("tmpSecretKey")
    public String AccessKeySecret;

    /**
     * The expiration is kept as the raw string from the reply and is never parsed here.
     */
    @SerializedName("expiration")
    public String Expiration;
    @SerializedName("sessionToken")
    public String SecurityToken;

    public TSTCredentials() {
    }

    public String getAccessKeyId() {
        return AccessKeyId;
    }

    public String getAccessKeySecret() {
        return AccessKeySecret;
    }

    public String getExpiration() {
        return Expiration;
    }

    public String getSecurityToken() {
        return SecurityToken;
    }

    /**
     * The setters apply no checks, so null or empty values are stored as given.
     */
    public void setAccessKeyId(String accessKeyId) {
        AccessKeyId = accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        AccessKeySecret = accessKeySecret;
    }

    public void setExpiration(String expiration) {
        Expiration = expiration;
    }

    public void setSecurityToken(String securityToken) {
        SecurityToken = securityToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Because all four values are strings, a mismatch between this order and the constructor's
        // would silently swap values instead of failing.
        dest.writeString(this.AccessKeyId);
        dest.writeString(this.AccessKeySecret);
        dest.writeString(this.Expiration);
        dest.writeString(this.SecurityToken);
    }

    protected TSTCredentials(Parcel in) {
        this.AccessKeyId = in.readString();
        this.AccessKeySecret = in.readString();
        this.Expiration = in.readString();
        this.SecurityToken = in.readString();
    }

    public static final Parcelable.Creator<TSTCredentials> CREATOR = new Parcelable.Creator<TSTCredentials>() {
        @Override
        public TSTCredentials createFromParcel(Parcel source) {
            return new TSTCredentials(source);
        }

        @Override
        public TSTCredentials[] newArray(int size) {
            return new TSTCredentials[size];
        }
    };
}
