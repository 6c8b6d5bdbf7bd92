package com.daltedex.literaturemodule.welfare.bean;

/**
 * Reasons a welfare task action is refused; OTHER catches anything not listed above.
 */
public enum WelfareErrorCode {

    DAY_CHANGE, // 跨天了
    ALREADY_DONE, // 该任务已经完成了
    REWARD_DONE, // 该任务已经领奖了
    DATE_ERROR, // 时间本地获取有问题
    TIME_INTERVAL, // 阅读时间间隔不够
    OTHER // 其他问题
}
