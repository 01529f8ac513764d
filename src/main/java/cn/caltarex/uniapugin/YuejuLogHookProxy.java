/*
 * Application hook for the uni-app runtime. In the main process, onCreate pre-starts the
 * AliHaAdapter; a failure is only logged, so app start-up continues. Sub processes get no set-up.
 * startLog is a separate entry point that schedules a single delayed upload of the cached logs.
 */
package cn.caltarex.uniapugin;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.ha.adapter.AliHaAdapter;
import com.alibaba.ha.adapter.service.tlog.TLogService;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.util.Timer;
import java.util.TimerTask;

public class YuejuLogHookProxy implements UniAppHookProxy {
    private static final String TAG = "YuejuLogHookProxy";
    
    // AMS配置的meta-data key
    private static final String META_APP_KEY = "com.aliyun.ams.appKey";
    private static final String META_APP_SECRET = "com.aliyun.ams.appSecret";
    private static final String META_RSA_PUBLIC_KEY = "com.aliyun.ams.rsaPublicKey";
    private static final String META_CHANNEL = "com.aliyun.ams.channel";
    
    public YuejuLogHookProxy() {
        Log.d(TAG, "YuejuLogHookProxy constructor called");
    }

    @Override
    public void onCreate(Application application) {
        Log.d(TAG,"YuejuLogHookProxy: onCreate");
        try {
            // preStart takes the Application, so it is called here in the process's creation hook
            // rather than later from an activity.
            AliHaAdapter.getInstance().preStart(application);
            Log.d(TAG, "AliHaAdapter preStart success");
        } catch (Exception e) {
            Log.e(TAG, "AliHaAdapter initialization failed: " + e.getMessage());
        }
    }

    /**
     * Each call makes a new Timer that uploads cached logs once, after 3 × 1000 ms = 3 s, and
     * then ends its thread.
     */
    public void startLog(Context context){
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // 主动上传本地日志缓存
                TLogService.positiveUploadTlog(null);
                timer.cancel();
            }
        };
        // new Timer() starts a non-daemon thread, which stays alive until the task runs and
        // cancels it.
        timer.schedule(task, 3*1000);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        // No set-up is done here, so the adapter is only pre-started in the main process.
        Log.d(TAG, "onSubProcessCreate - no initialization required for sub process");
        // 子进程不需要初始化
    }

}
