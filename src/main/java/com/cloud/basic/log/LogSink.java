package com.cloud.basic.log;

/** Receives the SDKs' log lines by level (see SdkLog.addListener). */
public interface LogSink {
    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);
}
