package com.alibaba.ha.adapter;

/**
 * Stand-in for the Aliyun crash/log SDK's plugins (a small working replacement): only the log
 * plugin, which start turns on.
 */
public enum Plugin {
    tlog
}
