/*
 * Keeps a server-provided current date and the current user's expiration date, caches both on disk
 * and refreshes them in the background. init must be called first: it supplies the context for the
 * cache and creates the task flags and the refresh thread, which starts at once. The thread loads
 * the cached dates. About once a minute it then fetches the server date, waits until no task is
 * pending and fetches the expiration date, writing each result back to the cache. Four indexed
 * flags track pending work: 0 loading, 1 saving, 2 server date fetch and 3 expiration fetch. A
 * refresh only begins when none of them is set.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.privemex.modelclub.parse.parseclasses.ParseExpiration;
import com.privemex.sc.D129523;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ServerClock {

    // singleton instance
    private static ServerClock instance;
    // context that created object
    private Context context;

    /**
     * Null until init creates the thread, and set back to null when the thread's run ends.
     */
    private RefreshThread refreshThread;
    private LoadingFlags taskCounter;
    private Date serverDate;
    private Date expireDate;

    // private constructor - singleton
    private ServerClock() { }

    public static ServerClock getInstance() {
        if (instance == null) {
            instance = new ServerClock();
        }
        return instance;
    }

    /**
     * The flags object is replaced on every call. A new refresh thread is created only when the
     * field is null, which after reset happens once the old thread's loop has ended.
     */
    public void init(Context context) {
        this.context = context;
        taskCounter = new LoadingFlags(4);
        if (refreshThread == null) {
            refreshThread = new RefreshThread();
        }
    }

    /**
     * Clears both dates, so getDaysUntilExpiry returns 0, and asks the thread to stop; the thread
     * exits at its next loop check, after its current sleep.
     */
    public void reset() {
        serverDate = null;
        expireDate = null;
        if (refreshThread != null) {
            refreshThread.requestStop();
        }
    }

    public Date getServerDate() {
        return serverDate;
    }

    public int getDaysUntilExpiry() {
        if ((expireDate != null) && (serverDate != null)) {
            double timeDelta = expireDate.getTime()-serverDate.getTime();
            // Partial days are rounded up. Expiry 36 hours after the server date gives ceil(1.5) =
            // 2, and 12 hours before it gives ceil(-0.5) = 0.
            return (int)Math.ceil(timeDelta / (1000d*24d*60d*60d));
        } else {
            return 0;
        }
    }

    private void fetchServerDate() {
        // Flag 2 is set before the asynchronous call and cleared in the finally below, even when
        // the reply fails.
        taskCounter.setFlag(2, true);
        ParseCloud.callFunctionInBackground("systemDate", new HashMap<>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                try {
                    if (e == null) {
                        // A null reply keeps the previous date, which is still written to the
                        // cache below. A reply that is not a Date throws and is only logged, so
                        // the save is skipped. A reply with an error saves nothing.
                        Date serverDate = (Date) object;
                        if (serverDate != null) {
                            ServerClock.this.serverDate = serverDate;
                        }
                        if (ServerClock.this.serverDate != null) {
                            DebugLog.infoTagged(DebugLog.tag, ServerClock.this.serverDate.toString());
                        } else {
                            DebugLog.infoTagged(DebugLog.tag, "Server Date = null");
                        }

                        SaveDatesTask saveTask = new SaveDatesTask(ServerClock.this.serverDate, "/systemDate");
                        saveTask.execute();
                    }
                } catch (Exception e2) {
                    DebugLog.logExceptionTagged(DebugLog.tag, e2);
                } finally {
                    ServerClock.this.taskCounter.setFlag(2, false);
                }
            }
        });
    }

    /**
     * Runs on the refresh thread, where fetch() on the current user blocks until the user is
     * reloaded. A failure there, or a missing current user, is logged and flag 3 is released.
     */
    private void fetchExpireDate() {
        taskCounter.setFlag(3, true);

        try {
            DebugLog.infoTagged(DebugLog.tag, "getExpireDateFromServer ");

            ParseUser.getCurrentUser().fetch();
            // A user without an expiration pointer gets a null expiration date, which is also
            // written to the cache.
            if (ParseUser.getCurrentUser().getParseObject("expiration") != null) {
                ParseQuery<ParseExpiration> pExpirationQuery = ParseExpiration.createQuery();
                pExpirationQuery.whereEqualTo(D129523.lookup(71), UserRepository.getInstance().getParseUser());
                pExpirationQuery.findInBackground(new FindCallback<ParseExpiration>() {
                    @Override
                    public void done(List<ParseExpiration> parseExpirationList, ParseException e) {
                        onExpireDatesFound(parseExpirationList, e);
                    }
                    public void onExpireDatesFound(List<ParseExpiration> expirationList, ParseException e) {
                        try {
                            if (e == null) {
                                // Only the first matching record is used; no match or a query
                                // error stores null.
                                if (expirationList != null && expirationList.size() > 0) {
                                    ParseExpiration expiration = expirationList.get(0);
                                    expireDate = expiration.getExpirationDate();
                                    DebugLog.infoTagged(DebugLog.tag, "Exp: " + expireDate.toString());
                                } else {
                                    expireDate = null;
                                    DebugLog.infoTagged(DebugLog.tag, "Expire Date 2 = null");
                                }
                            } else {
                                expireDate = null;
                                DebugLog.infoTagged(DebugLog.tag, "Expire Date 1 = null");
                            }
                            SaveDatesTask saveTask = new SaveDatesTask(expireDate, "/expireDate");
                            saveTask.execute();
                            DebugLog.infoTagged(DebugLog.tag, "Expiration Date: " + getDaysUntilExpiry());
                        } catch (Exception e2) {
                            DebugLog.logException(e2);
                        }
                        // Cleared after the callback body has run, including when that body threw
                        // and was logged.
                        taskCounter.setFlag(3, false);
                    }
                });
            } else {
                taskCounter.setFlag(3, false);
                expireDate = null;
                SaveDatesTask saveTask = new SaveDatesTask(expireDate, "/expireDate");
                saveTask.execute();
                DebugLog.infoTagged(DebugLog.tag, "Expiration Date: " + getDaysUntilExpiry());
            }
        } catch (Exception e) {
            taskCounter.setFlag(3, false);
            DebugLog.logExceptionTagged(DebugLog.tag, e);
        }
    }

    public void requestRefresh() {
        if ((refreshThread != null) && refreshThread.isRunning()) {
            refreshThread.resetTimer();
        }
    }

    class RefreshThread extends Thread {

        private int intervalMillis;
        private long lastRefreshMillis;
        private boolean stopped;

        public RefreshThread() {
            intervalMillis = 60*1000; // 1 minute
            stopped = false;
            // The thread starts as soon as it is constructed, which happens inside init.
            start();
        }

        public void resetTimer() {
            // Zero makes the elapsed-time test pass, so the next loop pass refreshes both dates as
            // long as no task is pending.
            lastRefreshMillis = 0;
        }

        public boolean isRunning() {
            return !stopped;
        }

        public void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            try {
                // Cached dates are loaded before any network refresh. Because lastRefreshMillis
                // starts at 0, the first pass with no pending task refreshes right away.
                LoadDatesTask loadTask = new LoadDatesTask();
                loadTask.execute();

                sleep(500);
                while (!stopped) {

                    // if interval time elapsed and all tasks are done refresh both dates
                    if ((System.currentTimeMillis() - lastRefreshMillis >= intervalMillis) &&
                        !taskCounter.anySet())
                    {
                        lastRefreshMillis = System.currentTimeMillis();
                        fetchServerDate();
                        sleep(1000);
                        // The wait holds until every flag is clear, which covers both the
                        // server-date fetch and the cache save it starts.
                        while (taskCounter.anySet()) { // make sure the server date is set before
                            sleep(100);                // trying to fetch the expiry date
                        }
                        fetchExpireDate();
                    }

                    // The stop request and the interval are rechecked every five seconds.
                    sleep(5000);
                }
            } catch (Exception e) {
                DebugLog.logExceptionTagged(DebugLog.tag, e);
            } finally {
                // Clearing the field lets a later init start a new thread.
                refreshThread = null;
            }
        }
    }

    class LoadDatesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Flag 0 covers the whole load, from before the background read until its completion
            // is posted.
            taskCounter.setFlag(0, true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadDates(voids);
        }

        protected Void loadDates(Void... voids) {
            // read server date
            try {
                // A null cached server date keeps the current value, while the cached expiration
                // date below replaces the field even when it is null.
                Date serverDate = (Date)CacheStore.readCacheObject(context, "/systemDate");
                if (serverDate != null) {
                    ServerClock.this.serverDate = serverDate;
                }
            } catch (IOException | ClassNotFoundException e) {
                DebugLog.logExceptionTagged(DebugLog.tag, e);
            }
            // read expire date
            try {
                Date expireDate = (Date)CacheStore.readCacheObject(context, "/expireDate");
                ServerClock.this.expireDate = expireDate;
            } catch (IOException | ClassNotFoundException e) {
                DebugLog.logExceptionTagged(DebugLog.tag, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoaded(aVoid);
        }

        protected void onLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            taskCounter.setFlag(0, false);
        }
    }

    class SaveDatesTask extends AsyncTask<Void, Void, Void> {

        private Date date;
        private String fileName;

        public SaveDatesTask(Date date, String fileName) {
            this.date = date;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Flag 1 covers the whole save, so the refresh loop does not start the next fetch
            // while a write is pending.
            taskCounter.setFlag(1, true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return saveDate(voids);
        }

        protected Void saveDate(Void... voids) {
            try {
                // The date may be null, for example when no expiration exists, and it is written
                // as it is.
                CacheStore.writeCacheObject(context, date, fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onSaved(aVoid);
        }

        protected void onSaved(Void aVoid) {
            super.onPostExecute(aVoid);
            taskCounter.setFlag(1, false);
        }
    }
}
