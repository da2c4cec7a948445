/*
 * Keeps a timer manager alive for as long as the service runs: it is built in onCreate and
 * released in onDestroy. A main-thread handler removes each finished timer it receives. It stops
 * the service once no timers remain and idle stopping is enabled. Binding returns a binder with no
 * methods, and each start request initializes the resource helper with this service as its
 * context.
 */
package com.cydedex.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimerManager;

/**
 * 浇灌用的服务
 */
public class IrrigationService extends Service {
    
    /** 定时管理器 */
    private TimerManager timerManager;
    
    /** 是否空闲结束 */
    private boolean stopWhenIdle = false;
    
    private LocalBinder binder;
    
    /**
     * This handler has no Looper argument, so it binds to the thread that constructs the service.
     * For a message with what equal to 1, obj must hold a TimerManager.TimerTask2, or the cast
     * throws.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                timerManager.removeTimer((TimerManager.TimerTask2) msg.obj);
                Logger.logInfo("IrrigationService -- mTimer.getTimerMapKeys().size() = " + timerManager.getTimerMapKeys().size());
                // Stopping is checked after the removal. For example, with two timers registered,
                // the first message leaves one key and the service keeps running.
                if (timerManager.getTimerMapKeys().size() == 0 && stopWhenIdle) {
                    stopSelf();
                }
            }
        };
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        timerManager = new TimerManager();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("IrrigationService -- onDestroy()");
        if (timerManager != null) {
            timerManager.release();
        }
    }
    
    public class LocalBinder extends Binder {
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs again on every start request, not only the first one.
        ResourceHelper.init(this);
        return super.onStartCommand(intent, flags, startId);
    }
}
