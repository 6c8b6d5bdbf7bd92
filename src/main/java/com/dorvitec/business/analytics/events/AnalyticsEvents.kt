/*
 * Defines the fixed analytics event paths, each built as the shared prefix followed by an event
 * name, so every path lives under one namespace. The constants are evaluated once, in declaration
 * order, when the object is first accessed. The alias properties and get-functions at the end
 * return those same constants under the names that calling code reads them by.
 */
package com.dorvitec.business.analytics.events

object AnalyticsEvents {
    /**
     * Prepended to every path below, so changing it moves every event to a new namespace at once.
     * It must stay declared above the constants: object properties initialise in order, and a
     * prefix declared later would still be null when they concatenate it, giving paths such as
     * "nullRATE_CLOSE".
     */
    val prefix = "/B/"

    //RATE
    val RATE_CLOSE = prefix + "RATE_CLOSE"
    val RATE_SHOW = prefix + "RATE_SHOW"
    val RATE_RATE = prefix + "RATE_RATE"
    val RATE_LATER = prefix + "RATE_LATER"
    /**
     * There is one path per star from one to five and no lookup by number, so a caller holding a
     * star count must map 1..5 onto these names itself.
     */
    val RATE_STAR_CLICK_1 = prefix + "RATE_STAR_CLICK_1"
    val RATE_STAR_CLICK_2 = prefix + "RATE_STAR_CLICK_2"
    val RATE_STAR_CLICK_3 = prefix + "RATE_STAR_CLICK_3"
    val RATE_STAR_CLICK_4 = prefix + "RATE_STAR_CLICK_4"
    val RATE_STAR_CLICK_5 = prefix + "RATE_STAR_CLICK_5"

    val FP_SHOW_URL = prefix + "FP_SHOW_URL"
    val FP_SHOW_FEEDS = prefix + "FP_SHOW_FEEDS"
    val FP_SHOW_APP_WALL = prefix + "FP_SHOW_APP_WALL"
    val FP_SHOW_APP_FAMILY = prefix + "FP_SHOW_APP_FAMILY"

    val FP_INTERCEPT_NOTI = prefix + "FP_INTERCEPT_NOTI"
    val FP_OPEN_PLAY = prefix + "FP_OPEN_PLAY"

    val APP_EXIT = prefix + "APP_EXIT"

    val EXIT_AD_SHOW = prefix + "EXIT_AD_SHOW"
    val EXIT_AD_CLICK = prefix + "EXIT_AD_CLICK"

    /****************************** pm guide ******************************/
    val PMGUIDE_SHOW = prefix + "pm_guide_show"
    /**
     * These paths, and the dl_open paths below, use lowercase event names while most others are
     * uppercase, so a path must be copied with its exact case wherever it is referenced.
     */
    val PMGUIDE_CLOSE_CLICK = prefix + "pm_guide_close_click"
    val PMGUIDE_AUTO_START_CLICK = prefix + "pm_guide_auto_start_click"
    val PMGUIDE_PROTECT_CLICK = prefix + "pm_guide_protect_click"
    val PMGUIDE_OVERLAY_CLICK = prefix + "pm_guide_overlay_click"
    val PMGUIDE_APP_USAGE_CLICK = prefix + "pm_guide_app_usage_click"

    val PMGUIDE_ALL_COMPLETE = prefix + "pm_guide_all_complete"
    val PMGUIDE_OUT_CLOSE = prefix + "pm_guide_out_close"
    val PMGUIDE_OUT_OPEN = prefix + "pm_guide_out_open"

    /**
     * The three deep-link paths, like the switches-config and API-request groups, come as a
     * request path plus failure and success paths, so each attempt can be counted against its
     * outcomes.
     */
    val DL_OPEN_HANDLER = prefix + "dl_open_handler";
    val DL_OPEN_FAILED = prefix + "dl_open_failed";
    val DL_OPEN_SUCCESS = prefix + "dl_open_success";
    val ENTER_SKIP_CLICK_SKIP = prefix + "ENTER_SKIP_CLICK_SKIP";


    /****************************** fluyt ******************************/
    val FLUYT_PRIORITY_HIGH = prefix + "FLUYT_PRIORITY_HIGH";
    val FLUYT_PRIORITY_LOW = prefix + "FLUYT_PRIORITY_LOW";

    /**
     * The upgrade paths cover the request, the response and the popup's show, confirm and close
     * steps, each as a separate path.
     */
    val UPGRADE_REQUEST_EVENT = prefix + "upgrade_request";
    val UPGRADE_RESPONSE_EVENT = prefix + "upgrade_response";
    val UPGRADE_POPUP_SHOW = prefix + "upgrade_popup_show";
    val UPGRADE_POPUP_CONFIRM = prefix + "upgrade_popup_confirm";
    val UPGRADE_POPUP_CLOSE = prefix + "upgrade_popup_close";

    val SEND_DATA_STATE = prefix + "SEND_DATA_STATE";

    val SWITCHES_CONFIG_REQUEST = prefix + "SWITCHES_CONFIG_REQUEST"
    val SWITCHES_CONFIG_REQUEST_SUCCESS = prefix + "SWITCHES_CONFIG_REQUEST_SUCCESS"
    val SWITCHES_CONFIG_REQUEST_FAIL = prefix + "SWITCHES_CONFIG_REQUEST_FAIL"

    /**
     * Activation paths for the request, its completion and a rejected token.
     */
    val ACTIVATE_REQUEST = prefix + "ACTIVATE_REQUEST";
    val ACTIVATE_FINISH = prefix + "ACTIVATE_FINISH";
    val ACTIVATE_TOKEN_INVALID = prefix + "ACTIVATE_TOKEN_INVALID";

    val MATERIAL_REQUEST_TIME = prefix + "material_request_time"
    val MATERIAL_SPLASH_TIME = prefix + "material_splash_time"
    val MATERIAL_SHOW_FAILED = prefix + "material_show_failed"

    val FIREBASE_NOTIFICATION_SHOW_FOREGROUND = prefix + "FIREBASE_NOTIFICATION_SHOW_FOREGROUND"
    val FIREBASE_NOTIFICATION_RECEIVER = prefix + "FIREBASE_NOTIFICATION_RECEIVER"
    val FIREBASE_NOTIFICATION_CLICK = prefix + "FIREBASE_NOTIFICATION_CLICK"
    val FIREBASE_API_REQUEST = prefix + "FIREBASE_API_REQUEST"
    val FIREBASE_API_REQUEST_SUCCESS = prefix + "FIREBASE_API_REQUEST_SUCCESS"
    val FIREBASE_API_REQUEST_FAIL = prefix + "FIREBASE_API_REQUEST_FAIL"
    val FIREBASE_POLLING_SCHEDULE = prefix + "FIREBASE_POLLING_SCHEDULE"
    val FIREBASE_TRIGGER_REFRESH_TOKEN = prefix + "FIREBASE_TRIGGER_REFRESH_TOKEN"
    val FIREBASE_REFRESH_TOKEN_CALLBACK = prefix + "FIREBASE_REFRESH_TOKEN_CALLBACK"

    val WKBASE_INITIALIZE = prefix + "WKBASE_INITIALIZE"

    val SWITCH_REFERRER_INFO = prefix + "SWITCH_REFERRER_INFO"

    //gaid上传时机
    val GAID_UPLOAD_PRECONDITION = prefix + "GAID_UPLOAD_PRECONDITION"
    //gaid上传结果
    val GAID_UPLOAD_REQUEST = prefix + "GAID_UPLOAD_REQUEST"

    //户外推送信息相关
    val OPA_PUSH_SHOW = prefix + "OPA_PUSH_SHOW"
    val OPA_PUSH_CLICK = prefix + "OPA_PUSH_CLICK"
    /**
     * Ends the list of constants; any new constant must also go above the aliases if callers read
     * it through one.
     */
    val FORCE_RECORD_RDAU = prefix + "FORCE_RECORD_RDAU"

    // The names the push, deep-link, switch and activation callers read these paths by.
    val fpShowUrl get() = FP_SHOW_URL
    val fpOpenPlay get() = FP_OPEN_PLAY
    val fpInterceptNoti get() = FP_INTERCEPT_NOTI
    val dlOpenHandler get() = DL_OPEN_HANDLER
    val dlOpenFailed get() = DL_OPEN_FAILED
    val dlOpenSuccess get() = DL_OPEN_SUCCESS
    val switchesConfigRequest get() = SWITCHES_CONFIG_REQUEST
    val switchesConfigRequestSuccess get() = SWITCHES_CONFIG_REQUEST_SUCCESS
    val switchesConfigRequestFail get() = SWITCHES_CONFIG_REQUEST_FAIL
    val firebaseNotificationShowForeground get() = FIREBASE_NOTIFICATION_SHOW_FOREGROUND
    val firebaseRefreshTokenCallback get() = FIREBASE_REFRESH_TOKEN_CALLBACK
    val gaidUploadPrecondition get() = GAID_UPLOAD_PRECONDITION
    val gaidUploadRequest get() = GAID_UPLOAD_REQUEST
    /**
     * These functions return the same constants as the properties above, so renaming a constant
     * means updating every alias that points at it.
     */
    fun getActivateRequest() = ACTIVATE_REQUEST
    fun getActivateFinish() = ACTIVATE_FINISH
    fun getActivateTokenInvalid() = ACTIVATE_TOKEN_INVALID
    fun getAppExit() = APP_EXIT
    fun getEnterSkipClick() = ENTER_SKIP_CLICK_SKIP
    fun getMaterialSplashTime() = MATERIAL_SPLASH_TIME
    fun getMaterialRequestTime() = MATERIAL_REQUEST_TIME
    fun getMaterialShowFailed() = MATERIAL_SHOW_FAILED
    fun getSendDataState() = SEND_DATA_STATE
    fun getOpaPushShow() = OPA_PUSH_SHOW
    fun getOpaPushClick() = OPA_PUSH_CLICK
}
