/*
 * Runs as a JobScheduler job that reads the messages whose notify time falls on the current day
 * and logs, for each one, whether that time has passed. It only reads and logs; it does not post
 * notifications or change stored messages. onStartJob does the work on the calling thread, then
 * reports the job finished without asking to reschedule.
 */
package com.eltavo.tintinapp.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.utility.Constant;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotifyJobService extends JobService {
    private static final String TAG = "MAX_" + NotifyJobService.class.getSimpleName();

    private static final int BGJob_FCM_ID = 1235;

    private static final int PUSH_NOTIFICATION_INTERVAL = (int) Constant.PUSH_NOTIFICATION_INTERVAL;


    @Override
    public boolean onStartJob(JobParameters params) {
        doJob();
        // The work runs synchronously, so the job is finished right away.
        jobFinished(params, false);
        // Returns true with no work left running; the jobFinished call above has already released
        // the job.
        return true;
    }


    private void doJob() {

        checkNotify();

    }


    /**
     * Builds the day's bounds from the current date: 00:00:00 to 23:59:59, with the milliseconds
     * taken from the current time.
     */
    private void checkNotify() {
        Log.d(TAG, " xxxx DO CHECK NOTIFY xxxx ");

        //Check DB
        FcmMsgDao fcmMsgDao = new FcmMsgDao(this);

        Calendar calStart = Calendar.getInstance();
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);

        Calendar calEnd = Calendar.getInstance();
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        Date todayDate = new Date();

        new FcmService();
        // Gets the messages whose notify time lies between the two bounds.
        List<FcmMsg> fcmMsgList = fcmMsgDao.getFcmMsgByNotifyDt(calStart.getTime(), calEnd.getTime());
        if (null != fcmMsgList && !fcmMsgList.isEmpty()) {
            for (FcmMsg fcmMsg : fcmMsgList) {
                if (null != fcmMsg.getNotifyDateTime()) {
                    // A message is past due when the current time is strictly after its notify
                    // time; one due at exactly this instant is logged as not yet triggered.
                    if (todayDate.after(fcmMsg.getNotifyDateTime())) {
                        Log.d(TAG, " xxxx TRIGGER NOTIFY, TODAY: " + dateFormat.format(todayDate) + ", MSG: " + dateFormat.format(fcmMsg.getNotifyDateTime()));

                    } else {
                        Log.d(TAG, " xxxx NO TRIGGER NOTIFY, TODAY: " + dateFormat.format(todayDate) + ", MSG: " + dateFormat.format(fcmMsg.getNotifyDateTime()));
                    }
                }
            }
        } else {
            Log.d(TAG, " xxxx NO FCMMSG NOTIFY xxxx ");
        }

        Log.d(TAG, " xxxx DONE CHECK NOTIFY xxxx ");
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to retry the job if it is stopped early.
        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "NotifyJobService created");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "NotifyJobService destroyed");
    }


}
