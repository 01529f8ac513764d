package com.alibaba.sdk.android.settingservice.b;

/**
 * Stand-in for the setting service's setting (a small working replacement): its value a, its
 * lifetime b in ms (0 or less never expires), its origin c (1 the remote service, 2 the local
 * store) and the time d it was fetched.
 */
public class b {
    public static final int REMOTE = 1;
    public static final int LOCAL = 2;

    public String a;
    public long b;
    public int c;
    public long d;

    public b(String value, long lifetime, int origin, long fetchTime) {
        this.a = value;
        this.b = lifetime;
        this.c = origin;
        this.d = fetchTime;
    }

    /** The origin: REMOTE or LOCAL. */
    public int b() {
        return c;
    }
}
