/*
 * Shared upload settings: folder names for uploaded files, the credential path OSSService calls, a
 * storage endpoint, a CDN base and a bucket name.
 */
package com.daltedex.uploadlibrary.oss.common;

public class Constant {

    /**
     * These five fields are non-final and can be reassigned at runtime.
     */
    public static String DEFAULT_OSS_ADDRESS = "http://oss.aliyuncs.com/user-files-bucket/novel/";
    public static String FOLDER_FEEDBACK = "feedback";
    public static String FOLDER_IDENTITY = "identity";
    public static String FOLDER_HEAD = "avatar";
    public static String FOLDER_OTHER = "other";

    public static final String STS_SERVER_URL = "/hiReader/api/sts/credentials";

    public static final String OSS_ENDPOINT = "https://storage.user-files.example";
    public static final String CDN_URL = "https://cdn.user-files.example";

    public static final String BUCKET_NAME = "user-files-bucket";
}
