/*
 * Runs as a scheduled Android job that fetches today's push messages for the stored member and
 * turns each message not yet in the local store into a local notification, with the notifications
 * spaced out in time. onStartJob saves the job parameters and starts the fetch, and the fetch
 * callback ends the job after success or failure. debugJob runs the same fetch and notification
 * steps with a context the caller supplies, outside the job lifecycle. scheduleRefresh registers
 * this service under a fixed job ID.
 */
package com.eltavo.tintinapp.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.eltavo.tintinapp.callback.FcmVolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.manager.FcmManager;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.utility.Constant;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BGJobService extends JobService {

    private static final String TAG = "MAX_" + BGJobService.class.getSimpleName();
    /**
     * Fixed job ID, so scheduling again with this ID replaces any pending job of this service.
     */
    public static final int BGJob_FCM_ID = 1234;
    private static final long REFRESH_INTERVAL = Constant.REFRESH_GETFCM_INTERVAL;
    /**
     * Narrowed to int because Calendar.add takes an int amount, used here as seconds.
     */
    private static final int PUSH_NOTIFICATION_INTERVAL = (int) Constant.PUSH_NOTIFICATION_INTERVAL;

    /**
     * Assigned in onStartJob before doJob runs, and read by doGetTodayFcm to finish the same job
     * later.
     */
    private JobParameters currentParams;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The fetch completes asynchronously, so the job stays running until its callback calls
        // jobFinished.
        currentParams = jobParameters;
        doJob();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the scheduler not to retry this run when the system stops it
        // early.
        return false;
    }

    private void doJob() {
        //get fcm notification
        doGetTodayFcm();
    }

    public void debugJob(Context ctx) {
        //get fcm notification
        doGetTodayFcm_debug(ctx);
    }

    /**
     * Same steps as doGetTodayFcm, but the DAO lookups use the given context and jobFinished is
     * never called, because no job parameters are involved.
     */
    private void doGetTodayFcm_debug(Context ctx) {
        final FcmManager fcmManager = FcmManager.getInstance();
        EcmemberDao ecmemberdao = new EcmemberDao(ctx);
        // When no member is stored, an empty member number is sent to the fetch; getAllEcmember is
        // queried twice.
        String mberno = ecmemberdao.getAllEcmember() != null ? ecmemberdao.getAllEcmember().getMberno() : "";
        Log.d(TAG, "mymberno: " + mberno);

        Log.w(TAG, " xxxxxxxxx GET TODAY FCM  xxxxxxxxxx ");
        final String finalMymberno = mberno;
        fcmManager.getTodayFcmMsg(mberno, new FcmVolleyCallback() {

            public void onSuccess(List<FcmMsg> fcmMsgList) {
                if (fcmMsgList != null && !fcmMsgList.isEmpty()) {
                    //add notify
                    int i = 0;
                    FcmMsgDao fcmDao = new FcmMsgDao(ctx);
                    for (FcmMsg msg : fcmMsgList) {
                        // only messages not yet stored get a notification
                        FcmMsg existdata = fcmDao.getFcmMsgByMsgId(msg.getMsgid());
                        if (existdata == null) {
                            Log.d(TAG, "ADD NOTIFY: " + msg.toString());
                            Calendar cal = Calendar.getInstance();
                            // stagger notifications by their position in the list
                            int interval = PUSH_NOTIFICATION_INTERVAL * (i + 1);
                            cal.add(Calendar.SECOND, interval);
                            msg.setMberno(finalMymberno);
                            addNotify(msg, cal.getTime());
                        }
                        i++;
                    }
                }

            }

            @Override
            public void onFailure(String errMsg) {
                Log.e(TAG, " xxxxxx ERROR: " + errMsg);
            }


            public void on404Failure(String errMsg) {
                onFailure(errMsg);
            }
        });
    }

    private void doGetTodayFcm() {
        final FcmManager fcmManager = FcmManager.getInstance();
        EcmemberDao ecmemberdao = new EcmemberDao(this);
        // When no member is stored, the fetch gets an empty member number.
        String mberno = ecmemberdao.getAllEcmember() != null ? ecmemberdao.getAllEcmember().getMberno() : "";
        Log.d(TAG, "mymberno: " + mberno);

        Log.w(TAG, " xxxxxxxxx GET TODAY FCM  xxxxxxxxxx ");
        final BGJobService ctx = this;
        // The parameters are captured now so the callback finishes the job that started this
        // fetch, even if currentParams is reassigned by a later start.
        final JobParameters params = currentParams;
        final String finalMymberno = mberno;
        fcmManager.getTodayFcmMsg(mberno, new FcmVolleyCallback() {

            public void onSuccess(List<FcmMsg> fcmMsgList) {
                if (fcmMsgList != null && !fcmMsgList.isEmpty()) {
                    //add notify
                    int i = 0;
                    FcmMsgDao fcmDao = new FcmMsgDao(ctx);
                    for (FcmMsg msg : fcmMsgList) {
                        // only messages not yet stored get a notification
                        FcmMsg existdata = fcmDao.getFcmMsgByMsgId(msg.getMsgid());
                        if (existdata == null) {
                            Log.d(TAG, "ADD NOTIFY: " + msg.toString());
                            Calendar cal = Calendar.getInstance();
                            // stagger notifications by their position in the list
                            int interval = PUSH_NOTIFICATION_INTERVAL * (i + 1);
                            cal.add(Calendar.SECOND, interval);
                            msg.setMberno(finalMymberno);
                            addNotify(msg, cal.getTime());
                        }
                        i++;
                    }
                }
                // Called only after the loop, so the job is released once every new notification
                // has been handed off; false asks for no reschedule.
                ctx.jobFinished(params, false);
            }

            @Override
            public void onFailure(String errMsg) {
                Log.e(TAG, " xxxxxx ERROR: " + errMsg);
                // A failed fetch also ends the job, so the job does not stay running with no
                // pending work.
                ctx.jobFinished(params, false);
            }


            public void on404Failure(String errMsg) {
                // A 404 is handled exactly like any other failure.
                onFailure(errMsg);
            }
        });
    }

    private void addNotify(FcmMsg msg, Date dt) {
        // Only a message with no notify time gets one and a notification; a message whose time is
        // already set keeps it and is only logged.
        if (msg.getNotifyDateTime() == null) {
            msg.setNotifyDateTime(dt);
            new FcmService().doSendLocalNotification(this, msg, dt);
        } else {
            Log.d(TAG, "FCMMSG ALREADY SET NOTIF DT:" + msg.toString());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BGJobService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "BGJobService destroyed");
    }


    private void scheduleRefresh() {
        Log.d(TAG, " xxxx DO scheduleRefresh()");
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder = new JobInfo.Builder(BGJob_FCM_ID, new ComponentName(getPackageName(), BGJobService.class.getName()));
        builder.setRequiresDeviceIdle(false);
        // A persisted job is kept by the scheduler across device reboots.
        builder.setPersisted(true);

        // From Android N on, the job runs once after at least REFRESH_INTERVAL milliseconds; older
        // versions get a periodic job that repeats at that interval.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMinimumLatency(REFRESH_INTERVAL);
        } else {
            builder.setPeriodic(REFRESH_INTERVAL);
        }
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(false);

        // getSystemService may return null, in which case nothing is scheduled.
        if (jobScheduler != null) jobScheduler.schedule(builder.build());
        Log.d(TAG, " xxxx DONE scheduleRefresh()");
    }
}
