package com.alibaba.ha.adapter;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Aliyun crash/log SDK's start options (a small working replacement): the
 * fields the logger module sets; start writes the log file in the application's files dir.
 */
public class AliHaConfig {
    public String appKey;
    public String appVersion;
    public String appSecret;
    public String channel;
    public String userNick;
    public Application application;
    public Context context;
    public boolean isAliyunos;
    public String rsaPublicKey;
    public int noCollectionDataType;
}
