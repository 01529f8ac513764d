package com.alibaba.ha.adapter.service.tlog;

/**
 * Stand-in for the Aliyun log SDK's levels (a small working replacement), lowest first.
 */
public enum TLogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
