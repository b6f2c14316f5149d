/*
 * Runs a foreground Android service that works as an SMS gateway. One worker thread registers the
 * device with a remote HTTP endpoint, then polls it for outgoing messages and stores them in a
 * local SQLite table. A second thread claims stored rows one at a time and hands them to
 * SmsManager. Sent and delivery broadcasts come back through two receivers, which update the row's
 * fragment counters and status, keep a per-apartment summary table, and report the outcome to the
 * server on retrying background threads. Static state (counters, error code, device id,
 * association lists and selections, the database handle) is shared by these threads and the static
 * accessors, and most access to it goes through one lock. initDatabase must run before any query;
 * onCreate calls it before it starts the threads.
 */
package com.evdazo.blocmanagernetsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evdazo.blocmanagernetsms.models.AsocInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsService extends Service {
    private static final String TAG = "SMS_SERVICE";
    /**
     * Single monitor for the static fields below and for most database access. The worker threads,
     * the broadcast callbacks and the static getters all synchronize on it.
     */
    private static final Object lock = new Object();
    /**
     * Gate read by the polling thread: while false, no fetch request is sent. Only setActiv
     * changes it.
     */
    private static boolean activ = false;
    /**
     * Only onCreate assigns it, to true, after the database, device id, SmsManager and receivers
     * are ready; serviceHasStarted broadcasts its value.
     */
    private static boolean started = false;
    /**
     * Device identifier sent as the imei query parameter on every server request; setIMEI fills it
     * with the result of getOrCreateDeviceId.
     */
    private static String sIMEI = "";
    /**
     * Batch progress: the total grows when addMessageToDb stores rows, and iMesajeTrimise grows on
     * the first successful sent callback of a row. When the two are equal the batch is complete,
     * and the next stored batch resets both to zero.
     */
    private static int iMesajeTotal = 0;
    private static int iMesajeTrimise = 0;
    /**
     * Published status: 0 when init succeeded, 1 for an empty device id or a database failure in
     * onCreate, 2 when the init reply is not "ok" or init threw, 3 when the SIM is not ready, and
     * 4 when sendSMS returned false.
     */
    private static int iError = 0;
    /**
     * Epoch seconds at the moment the sent count caught up with the total, which is when a batch
     * finished.
     */
    private static long iLastSent = 0;
    /**
     * Associations that have rows in sumar_v2 and are also in the server's list, mirrored in
     * asoc_sent_v2. iIdAsocLog filters getLog, and 0 selects all associations.
     */
    private static List<AsocInfo> aLogAsoc = new ArrayList<>();
    private static int iIdAsocLog = 0;
    /**
     * Associations from asoc_connected_v2, sorted by name. iIdAsocAgenda filters getAgendaSumar,
     * and 0 selects all.
     */
    private static List<AsocInfo> aAgendaAsoc = new ArrayList<>();
    private static int iIdAsocAgenda = 0;
    /**
     * Epoch seconds at which updateAgenda last finished all three downloads.
     */
    private static long iLastUpdatedAgenda = 0;

    /**
     * True while an updateAgenda thread runs, so that a second call returns instead of starting a
     * parallel refresh.
     */
    private static boolean bUpdateAgendaRunning = false;

    /**
     * Null until initDatabase opens it. Every table described in initDatabase lives in this one
     * database.
     */
    private static SQLiteDatabase db;
    /**
     * Assigned in onCreate before the worker threads start. Both addMessageToDb and sendSMS call
     * divideMessage on it, so the two must agree on fragment counts.
     */
    private static SmsManager sms;
    /**
     * Base client. Each request derives a copy with 5-second connect and read timeouts through
     * newBuilder, and the copy shares the base client's connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Broadcast actions of the sent and delivered PendingIntents. The receivers registered in
     * onCreate filter on them, and sendSMS limits the intents to this package.
     */
    private static final String SENT = "blocmanagernetsms.SMS_SENT";
    private static final String DELIVERED = "blocmanagernetsms.SMS_DELIVERED";

    private BroadcastReceiver messageSentBroadcastReceiver;
    private BroadcastReceiver messageDeliveredBroadcastReceiver;
    /**
     * Set by onDestroy. The two worker threads of this instance end their loops once they see it.
     */
    private volatile boolean destroyed = false;

    /**
     * Thread.sleep clears the interrupt flag when it throws, and the exception is swallowed here.
     * An interrupt therefore only shortens one pause, and the calling loops keep running until
     * their own exit condition.
     */
    private static void sleepNow(long iPause)
    {
        try
        {
            Thread.sleep(iPause);
        }
        catch (Exception e)
        {

        }
    }

    public static long getTime()
    {
        // Unix time in whole seconds. This is the unit stored in the started and last_sent columns
        // and in iLastSent and iLastUpdatedAgenda.
        return System.currentTimeMillis() / 1000L;
    }

    public static void setActiv(boolean activ)
    {
        // Written under the lock so the polling thread sees the change on its next check.
        synchronized (lock)
        {
            SmsService.activ = activ;
        }
    }

    public static boolean getActiv()
    {
        boolean activ;
        synchronized (lock)
        {
            activ = SmsService.activ;
        }
        return activ;
    }

    public static int getMesajeTotal()
    {
        // Reads under the lock give the caller a consistent snapshot of each counter; there is no
        // reading of the total and the sent count together in one step.
        int iMesajeTotal;
        synchronized (lock)
        {
            iMesajeTotal = SmsService.iMesajeTotal;
        }
        return iMesajeTotal;
    }

    public static int getMesajeTrimise()
    {
        int iMesajeTrimise;
        synchronized (lock)
        {
            iMesajeTrimise = SmsService.iMesajeTrimise;
        }
        return iMesajeTrimise;
    }

    public static int getError()
    {
        int iError;
        synchronized (lock)
        {
            iError = SmsService.iError;
        }
        return iError;
    }

    /**
     * Returns a 15-character id and stores it in the private "SMS" preferences under "IMEI". It
     * tries, in order, the stored value, TelephonyManager.getDeviceId, and the upper-cased
     * ANDROID_ID. Each candidate is rejected unless it is exactly 15 characters long. If all three
     * fail, the id is built from random digits. Once a value is saved, later calls return it at
     * the first check without touching the system services.
     */
    @SuppressLint("HardwareIds")
    public static String getOrCreateDeviceId()
    {
        String deviceId = "";
        SharedPreferences prefs = BlocManagerNetSmsApp.getAppContext().getSharedPreferences("SMS", MODE_PRIVATE);
        deviceId = prefs.getString("IMEI", "");
        // A stored value counts only when it has exactly 15 characters; an empty or differently
        // sized value falls through and is replaced.
        if (deviceId.length() == 15) return deviceId;

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) BlocManagerNetSmsApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw SecurityException when phone-state access is not granted. The
            // catch leaves deviceId as it was, and the length check below moves on to the next
            // source.
            deviceId = telephonyManager.getDeviceId();
        }
        catch (Exception e)
        {

        }

        if ((deviceId == null) || (deviceId.length() != 15))
        {
            try
            {
                // Upper-casing normalizes the hex letters. The result still has to pass the same
                // 15-character check.
                deviceId = Settings.Secure.getString(BlocManagerNetSmsApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
            }
            catch (Exception e)
            {

            }
        }

        if ((deviceId == null) || (deviceId.length() != 15))
        {
            Random r = new Random();
            // The first group comes from 10000..99999, so it never starts with zero. The other two
            // groups are zero-padded, so the string is always 15 digits: 12345, 7 and 42 give
            // "123450000700042".
            deviceId = String.format("%05d%05d%05d", r.nextInt(90000) + 10000, r.nextInt(100000), r.nextInt(100000));
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("IMEI", deviceId);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // value for the next call.
        editor.apply();

        return deviceId;
    }

    /**
     * Init is retried every 2 seconds until initService returns 0 or the service is destroyed, and
     * each result is published through getError. Only after that does polling for new messages
     * begin.
     */
    private void threadPickSms()
    {
        // The initial 1 only matters if initService throws before returning, which its own catch
        // prevents. The first real value comes from the first call.
        int iNewError = 1;
        do
        {
            iNewError = initService();
            synchronized (lock)
            {
                iError = iNewError;
            }
            // This pause also runs after a successful init, so the first poll starts about 4
            // seconds after init succeeds once the 2-second pause at the top of the polling loop
            // is added.
            sleepNow(2000);
        } while (getError() != 0 && !destroyed);

        do
        {
            // Fetches are at least 2 seconds apart, plus the request time, which can reach the
            // 5-second timeouts.
            sleepNow(2000);

            // The outer catch absorbs JSON parsing errors and any other failure, so one bad
            // response does not stop polling.
            try
            {
                // While activ is false no request is sent. The destroyed check also ends this
                // wait, so a stopped service does not idle here forever.
                while (getActiv() == false && !destroyed)
                {
                    sleepNow(2000);
                }

                HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.sms-server.example/online/XiSMSMobilGetMesaje.php?").newBuilder();
                // The server identifies this device only by the id from getOrCreateDeviceId.
                urlBuilder.addQueryParameter("imei", getIMEI());

                OkHttpClient timeoutClient = client.newBuilder().connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).build();

                String url = urlBuilder.build().toString();

                Request request = new Request.Builder().url(url).build();

                // try-with-resources closes the response body. A non-success status is dropped,
                // and the same request runs again on the next pass.
                try (Response response = timeoutClient.newCall(request).execute())
                {
                    if (response.isSuccessful())
                    {
                        // The body must be a JSON array. addMessageToDb ignores element 0, so an
                        // array of length 0 or 1 stores nothing.
                        JSONArray jArray = new JSONArray(response.body().string());
                        addMessageToDb(jArray);
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, "IOException with timeoutClient " + e.getMessage());
                }
            }
            catch (Exception e)
            {

            }
        } while (!destroyed);
    }

    /**
     * Inserts every element from index 1 onward as a new mesaje_v4 row, all in one transaction:
     * started 0, no fragments sent or received, zero retries and an empty status. An array of 4
     * elements inserts 3 rows. If any element lacks a key, getString throws, the transaction ends
     * without being marked successful, no row of the batch is kept and the counters stay
     * unchanged.
     */
    private void addMessageToDb(JSONArray jArray)
    {
        try
        {
            if (jArray.length() > 1)
            {
                SQLiteStatement insertStatement = db.compileStatement("INSERT INTO mesaje_v4 VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
                db.beginTransaction();
                for (int i = 1; i < jArray.length(); i++)
                {
                    JSONObject jObject = jArray.getJSONObject(i);

                    String id = jObject.getString("id");
                    String id_asoc = jObject.getString("id_asoc");
                    String id_ap = jObject.getString("id_ap");
                    String pos = jObject.getString("pos");
                    String ap = jObject.getString("ap");
                    String nume = jObject.getString("nume");
                    String time_String = "";
                    String mesaj = jObject.getString("mesaj");
                    String telefon_int = jObject.getString("telefon_int");
                    String status_str = "";

                    // The fragment count is taken with the same SmsManager.divideMessage that
                    // sendSMS uses later, and it is stored in fragmente_total.
                    ArrayList<String> parts = sms.divideMessage(mesaj);
                    int iMessageCount = parts.size();

                    // Binding positions follow the mesaje_v4 column order from initDatabase: 9 is
                    // telefon, 10 started, 11 fragmente_total, 12 fragmente_trimise, 13
                    // fragmente_primite, 14 reincercari and 15 status_str.
                    insertStatement.clearBindings();
                    insertStatement.bindString(1, id);
                    insertStatement.bindString(2, id_asoc);
                    insertStatement.bindString(3, id_ap);
                    insertStatement.bindString(4, pos);
                    insertStatement.bindString(5, ap);
                    insertStatement.bindString(6, nume);
                    insertStatement.bindString(7, time_String);
                    insertStatement.bindString(8, mesaj);
                    insertStatement.bindString(9, telefon_int);
                    // started 0 together with reincercari 0 is the state that threadSendSms's
                    // first query picks up.
                    insertStatement.bindLong(10, 0);
                    insertStatement.bindLong(11, iMessageCount);
                    insertStatement.bindLong(12, 0);
                    insertStatement.bindLong(13, 0);
                    insertStatement.bindLong(14, 0);
                    insertStatement.bindString(15, status_str);

                    insertStatement.execute();
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                synchronized (lock)
                {
                    // If the previous batch had finished, the counters restart so progress covers
                    // only the new batch; otherwise the new rows join the running batch. Total 5
                    // and sent 5 with a 3-row array gives total 3 and sent 0. Total 5 and sent 2
                    // gives total 7 and sent 2.
                    if (iMesajeTotal == iMesajeTrimise)
                    {
                        iMesajeTotal = 0;
                        iMesajeTrimise = 0;
                    }
                    iMesajeTotal = iMesajeTotal + jArray.length() - 1;
                }
            }
        }
        catch (Exception e)
        {
            // Ends the open transaction without a success mark, which rolls back the rows inserted
            // so far.
            if (db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * Claims one pending row per pass and sends it. It first looks for a row never tried
     * (reincercari 0); only if none exists does it wait 2 more seconds and look for a row that
     * failed before. The chosen row is marked with the current epoch second in started, inside the
     * same locked block as the query, so the sent and delivery callbacks always see either 0 or
     * the claimed value. The callbacks find the row by id and started, so results from an earlier
     * attempt stop matching once the row is claimed again.
     */
    private void threadSendSms()
    {
        Cursor cursor;
        String mesaj;
        String ap;
        String id;
        String started;

        // With 0 the early-return check in updateLogAsoc is skipped, so this always starts a
        // server refresh of the association log when the thread starts.
        updateLogAsoc(0);

        do
        {
            sleepNow(2000);

            // Resetting before each pass means an empty id after both queries says nothing was
            // claimed in this pass.
            started = "";
            ap = "";
            mesaj = "";
            id = "";

            synchronized (lock)
            {
                cursor = db.rawQuery("SELECT * FROM mesaje_v4 WHERE ( started = 0 ) AND ( reincercari = 0 )", null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        // Columns 0, 7 and 8 are id, mesaj and telefon. The variable ap receives
                        // the telefon column, which sendSMS uses as the destination.
                        id = cursor.getString(0);
                        mesaj = cursor.getString(7);
                        ap = cursor.getString(8);
                        started = String.valueOf(getTime());
                        db.execSQL("UPDATE mesaje_v4 SET started = ? WHERE id = ?", new Object[] { started, id });
                    }

                    cursor.close();
                }
            }

            // Never-tried messages take priority, and rows that failed before are only looked at
            // when no never-tried row remains.
            if (id.length() == 0)
            {
                sleepNow(2000);
                synchronized (lock)
                {
                    // Rows land here after a failed sent callback, which resets started to 0 and
                    // raises reincercari.
                    cursor = db.rawQuery("SELECT * FROM mesaje_v4 WHERE ( started = 0 ) AND ( reincercari != 0 )", null);
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            id = cursor.getString(0);
                            mesaj = cursor.getString(7);
                            ap = cursor.getString(8);
                            started = String.valueOf(getTime());
                            db.execSQL("UPDATE mesaje_v4 SET started = ? WHERE id = ?", new Object[] { started, id });
                        }

                        cursor.close();
                    }
                }
            }

            // A false result leaves the row with its claimed started value and publishes error 4;
            // neither query of this loop selects that row again, because both need started = 0.
            if (id.length() != 0)
                if (!sendSMS(id, mesaj, ap, started))
                {
                    synchronized (lock)
                    {
                        iError = 4;
                    }
                }
        } while (!destroyed);
    }

    /**
     * Splits the text with divideMessage and sends it as one multipart SMS to the cleaned-up
     * number. The same sent and delivered PendingIntent is repeated for every part, so each
     * fragment produces its own callback carrying id, text, destination and started. Returns false
     * if anything throws, including a non-numeric id or started. true only means the message was
     * handed to SmsManager, not that it was sent or delivered.
     */
    public boolean sendSMS(String id, String mesaj, String destinatar, String started)
    {
        try
        {
            ArrayList<String> parts = sms.divideMessage(mesaj);

            Intent si = new Intent(SENT);
            Intent di = new Intent(DELIVERED);

            // An explicit package makes the broadcasts reach only this app, which matches the
            // not-exported receivers.
            si.setPackage(getPackageName());
            di.setPackage(getPackageName());

            si.putExtra("id", id);
            si.putExtra("mesaj", mesaj);
            si.putExtra("destinatar", destinatar);
            si.putExtra("started", started);

            di.putExtra("id", id);
            di.putExtra("mesaj", mesaj);
            di.putExtra("destinatar", destinatar);
            di.putExtra("started", started);

            // The request code is id plus started, so each claim of a row gets its own
            // PendingIntent: id "17" with started "1000000000" gives 1000000017.
            // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same code and action.
            // The sent and delivered intents can share a code because their actions differ.
            PendingIntent pIntent = PendingIntent.getBroadcast(this, Integer.parseInt(id) + Integer.parseInt(started), si, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent dIntent = PendingIntent.getBroadcast(this, Integer.parseInt(id) + Integer.parseInt(started), di, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            ArrayList<PendingIntent> pendingIntents = new ArrayList<>();
            ArrayList<PendingIntent> deliveredIntents = new ArrayList<>();

            // SmsManager takes one PendingIntent per part, so both lists must be as long as parts.
            for (int i = 0; i < parts.size(); ++i)
            {
                pendingIntents.add(pIntent);
                deliveredIntents.add(dIntent);
            }

            // Removes parentheses, hyphens and spaces, so "(01) 23-45 6" becomes "0123456". Other
            // characters, such as a leading plus, are kept.
            String new_destinatar = destinatar.replace("(", "");
            new_destinatar = new_destinatar.replace(")", "");
            new_destinatar = new_destinatar.replace("-", "");
            new_destinatar = new_destinatar.replace(" ", "");

            // A null service-center address makes SmsManager use the default one.
            sms.sendMultipartTextMessage(new_destinatar, null, parts, pendingIntents, deliveredIntents);

        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Handles the sent result of each fragment. The row is looked up by id and started, so a
     * callback from an attempt that has since been re-claimed finds nothing and returns. Success,
     * or a row whose retry count has reached 10, updates the apartment summary on the first
     * fragment, counts the fragment, and on the first fragment also counts the message as sent and
     * reports delivered=0 to the server. Failure requeues the row for threadSendSms's retry query.
     */
    public void messageSent(Context context, Intent intent, int resultCode)
    {
        Cursor cursor;

        String id;
        String started;
        String mesaj;
        int iMessageSent;
        int iReincercari;
        String time_String;
        int id_asoc = 0;
        int id_ap = 0;
        String new_ap = "";
        int pos = 0;
        int id_sumar = -1;

        id = intent.getStringExtra("id");
        started = intent.getStringExtra("started");
        mesaj = intent.getStringExtra("mesaj");

        // a missing id or start time can never match a stored message
        if ((id == null) || (started == null))
            return;

        synchronized (lock)
        {
            cursor = db.rawQuery("SELECT * FROM mesaje_v4 WHERE ( id = ? ) AND ( started = ? )", new String[] { id, started });
            if (cursor == null)
                return;
            if (cursor.moveToFirst() == false)
            {
                cursor.close();
                return;
            }

            // Columns 1 to 4 are id_asoc, id_ap, pos and ap; they identify the apartment whose
            // summary row is written below.
            id_asoc = cursor.getInt(1);
            id_ap = cursor.getInt(2);
            pos = cursor.getInt(3);
            new_ap = cursor.getString(4);
            // Columns 11 and 13 are fragmente_trimise and reincercari in the mesaje_v4 schema.
            iMessageSent = cursor.getInt(11);
            iReincercari = cursor.getInt(13);

            cursor.close();
        }

        // A row on its 10th retry is recorded as sent whatever resultCode says. For example, a
        // failure with reincercari 9 stores 10 and requeues the row, and the next callback for it
        // takes this branch.
        if ((resultCode == Activity.RESULT_OK) || (iReincercari == 10))
        {
            // fragmente_trimise still 0 means this is the first fragment of the attempt, so the
            // summary is written once per attempt rather than once per fragment.
            if (iMessageSent == 0)
            {
                synchronized (lock)
                {
                    // sumar_v2 holds one row per (id_asoc, id_ap) pair; this looks up its
                    // autoincrement id.
                    cursor = db.rawQuery("SELECT id FROM sumar_v2 WHERE ( id_asoc = " + id_asoc + " ) AND ( id_ap = " + id_ap + " )", null);
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                            id_sumar = cursor.getInt(0);
                        cursor.close();
                    }
                }

                // -1 means no summary row exists yet. NULL in the first column lets SQLite assign
                // the autoincrement id.
                if (id_sumar == -1)
                {
                    // Text values are quoted with sqlEscapeString. The numbers come from integer
                    // columns and the time string from getTimeStr.
                    db.execSQL("INSERT INTO sumar_v2 VALUES ( NULL, " + id_asoc + ", " + id_ap + ", " + pos + ", " + DatabaseUtils.sqlEscapeString(new_ap) + ", '" + getTimeStr() + "', " + DatabaseUtils.sqlEscapeString(mesaj) + ", " + getTime() + " );");
                }
                else
                {
                    db.execSQL("UPDATE sumar_v2 SET pos = " + pos + ", ap = " + DatabaseUtils.sqlEscapeString(new_ap) + ", time_str = '" + getTimeStr() + "', mesaj = " + DatabaseUtils.sqlEscapeString(mesaj) + ", last_sent = " + getTime() + " WHERE ( id = " + id_sumar + " )");
                }

                // Starts a server refresh of the association log only when this association is not
                // yet in aLogAsoc.
                updateLogAsoc(id_asoc);
            }

            synchronized (lock)
            {
                time_String = getTimeStr();
                // Each fragment writes its count, the current time string and status 'trimis'. The
                // new count is one more than the value read above.
                db.execSQL("UPDATE mesaje_v4 SET fragmente_trimise = " + String.valueOf(iMessageSent + 1) + ", time_str = '" + time_String + "', status_str = 'trimis' WHERE ( id = ? )", new Object[] { id });
            }
            // True only for the first counted fragment, so the batch counter and the server report
            // happen once per attempt.
            if (iMessageSent + 1 == 1)
            {
                synchronized (lock)
                {
                    iMesajeTrimise = iMesajeTrimise + 1;
                }

                synchronized (lock)
                {
                    // A batch is finished when every stored message has had its first fragment
                    // counted; that moment is recorded.
                    if (iMesajeTrimise == iMesajeTotal)
                    {
                        iLastSent = getTime();
                    }
                }

                // Reports delivered=0 for this message id. The loop retries until the server
                // returns an HTTP success, with no retry limit, and it does not check whether the
                // service has been destroyed.
                Thread thread = new Thread(() ->
                {
                    boolean bRetry = false;
                    do
                    {
                        bRetry = true;
                        try
                        {
                            HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.sms-server.example/online/XiSMSMobilSetDelivered.php?").newBuilder();
                            urlBuilder.addQueryParameter("imei", getIMEI());
                            urlBuilder.addQueryParameter("delivered", "0");
                            urlBuilder.addQueryParameter("id_mesaj", id);

                            OkHttpClient timeoutClient = client.newBuilder().connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).build();

                            String url = urlBuilder.build().toString();

                            Request request = new Request.Builder().url(url).build();

                            try (Response response = timeoutClient.newCall(request).execute())
                            {
                                bRetry = !response.isSuccessful();
                            }
                            catch (IOException e)
                            {
                                bRetry = true;
                            }
                        }
                        catch (Exception e)
                        {
                            bRetry = true;
                        }

                        if (bRetry)
                        {
                            Random rand = new Random();
                            int n = rand.nextInt(5) + 3; // Gives n such that 3 <= n < 8
                            // Converts to milliseconds: a pause of 3000 to 7000 ms in whole
                            // seconds, so parallel report threads do not retry in lockstep.
                            n *= 1000;
                            sleepNow(n);
                        }
                    } while (bRetry);
                });
                thread.start();
            }
        }
        else
        {
            synchronized (lock)
            {
                // Returns the row to the queue: started 0 with reincercari above 0 matches
                // threadSendSms's second query. The fragment counters restart so the next attempt
                // counts from zero.
                db.execSQL("UPDATE mesaje_v4 SET started = 0, fragmente_trimise = 0, fragmente_primite = 0, reincercari = " + String.valueOf(iReincercari + 1) + " WHERE ( id = ? )", new Object[] { id });
            }
        }
    }

    /**
     * Handles the delivery report of each fragment. As in messageSent, the row must match both id
     * and started. RESULT_OK adds one to fragmente_primite and sets the status. The first
     * delivered fragment also reports delivered=1 to the server on a thread that retries until it
     * gets an HTTP success. Any other result code leaves the row unchanged.
     */
    public void messageReceived(Context context, Intent intent, int resultCode)
    {
        Cursor cursor;
        String id;
        String started;
        int iMessageReceived = 0;

        id = intent.getStringExtra("id");
        started = intent.getStringExtra("started");

        // a missing id or start time can never match a stored message
        if ((id == null) || (started == null))
            return;

        synchronized (lock)
        {
            cursor = db.rawQuery("SELECT * FROM mesaje_v4 WHERE ( id = ? ) AND ( started = ? )", new String[] { id, started });
            if (cursor == null)
                return;
            if (cursor.moveToFirst() == false)
            {
                cursor.close();
                return;
            }

            // Column 12 is fragmente_primite in the mesaje_v4 schema.
            iMessageReceived = cursor.getInt(12);

            cursor.close();
        }

        switch (resultCode)
        {
            case Activity.RESULT_OK:
                synchronized (lock)
                {
                    // The status text ends in an escaped Unicode character, so the stored value is
                    // not plain ASCII.
                    db.execSQL("UPDATE mesaje_v4 SET fragmente_primite = " + String.valueOf(iMessageReceived + 1) + ", status_str = 'recep\u021bionat' WHERE ( id = ? )", new Object[] { id });
                }
                // Only the first delivered fragment triggers the server report; later fragments of
                // the same attempt only raise the counter.
                if (iMessageReceived + 1 == 1)
                {
                    Thread thread = new Thread(() ->
                    {
                        boolean bRetry = false;
                        do
                        {
                            bRetry = true;
                            try
                            {
                                HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.sms-server.example/online/XiSMSMobilSetDelivered.php?").newBuilder();
                                urlBuilder.addQueryParameter("imei", getIMEI());
                                urlBuilder.addQueryParameter("delivered", "1");
                                urlBuilder.addQueryParameter("id_mesaj", id);

                                OkHttpClient timeoutClient = client.newBuilder().connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).build();

                                String url = urlBuilder.build().toString();

                                Request request = new Request.Builder().url(url).build();

                                try (Response response = timeoutClient.newCall(request).execute())
                                {
                                    bRetry = !response.isSuccessful();
                                }
                                catch (IOException e)
                                {
                                    bRetry = true;
                                }
                            }
                            catch (Exception e)
                            {
                                bRetry = true;
                            }

                            if (bRetry)
                            {
                                Random rand = new Random();
                                // As in messageSent, the sleep below lasts 3000 to 7000 ms in
                                // whole seconds.
                                int n = rand.nextInt(5) + 3; // Gives n such that 3 <= n < 8
                                n *= 1000;
                                sleepNow(n);
                            }
                        } while (bRetry);
                    });
                    thread.start();
                }
                break;
            case Activity.RESULT_CANCELED:
                break;
        }
    }

    /**
     * Makes sure a device id exists, registers with the server by sending the id, OS release,
     * model, manufacturer and app version name, and then checks the SIM. Return codes: 1 for an
     * empty id, 2 when the reply body is not exactly "ok" or anything throws, 3 when the SIM state
     * is not READY, and 0 otherwise. threadPickSms calls this in a loop until it gets 0 and
     * publishes each result as iError.
     */
    public int initService()
    {
        String versiune = "";
        String producator = "";
        String model = "";

        try
        {
            versiune = Build.VERSION.RELEASE;
            model = Build.MODEL;
            producator = Build.MANUFACTURER;

            TelephonyManager simManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            // Refreshes the shared id so every later request uses the stored or newly created
            // value.
            setIMEI(getOrCreateDeviceId());

            if (getIMEI().length() == 0) return 1;

            HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.sms-server.example/online/XiSMSMobilInit.php?").newBuilder();
            urlBuilder.addQueryParameter("imei", getIMEI());
            urlBuilder.addQueryParameter("tip", "1");
            urlBuilder.addQueryParameter("versiune", versiune);
            urlBuilder.addQueryParameter("producator", producator);
            urlBuilder.addQueryParameter("model", model);
            // getPackageInfo can throw NameNotFoundException; the outer catch turns that into
            // result 2.
            urlBuilder.addQueryParameter("app_version", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);

            OkHttpClient timeoutClient = client.newBuilder().connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).build();

            String url = urlBuilder.build().toString();

            Request request = new Request.Builder().url(url).build();

            try (Response response = timeoutClient.newCall(request).execute())
            {
                // The comparison is exact and case-sensitive, so a reply with surrounding
                // whitespace or a different case counts as failure.
                if (response.body().string().compareTo("ok") != 0) return 2;
            }
            catch (IOException e)
            {

            }

            // The SIM is checked only after the server step; SIM_STATE_READY is the only state
            // accepted.
            if (simManager.getSimState() != TelephonyManager.SIM_STATE_READY)
                return 3;
            return 0;
        }
        catch (Exception e)
        {

        }
        return 2;
    }

    /**
     * Opens the private "SMS_SERVICE" database once, and returns at once if it is already open.
     * All six tables use IF NOT EXISTS, so a repeated start keeps the stored data. The index
     * statements have no IF NOT EXISTS and share one try block: on a database that already has
     * them, the first CREATE INDEX throws and the catch skips the rest. onCreate calls this under
     * the lock.
     */
    public static void initDatabase(Context context)
    {
        if (db != null) return;
        db = context.openOrCreateDatabase("SMS_SERVICE", MODE_PRIVATE, null);

        // Column order matters. Rows are read by position (0 id, 7 mesaj, 8 telefon, 11 to 13
        // counters) and written with positional VALUES lists, so adding or reordering columns
        // means updating those indices and bindings.
        db.execSQL("CREATE TABLE IF NOT EXISTS mesaje_v4 ( id INT( 11 ), id_asoc INT( 11 ), id_ap INT( 11 ), pos INT( 11 ), ap VARCHAR( 100 ), nume VARCHAR( 250 ), time_str VARCHAR( 20 ), mesaj TEXT, telefon VARCHAR( 50 ), started INT( 11 ), fragmente_total INT( 3 ), fragmente_trimise INT( 3 ), fragmente_primite INT( 3 ), reincercari INT( 11 ), status_str VARCHAR( 20 ) );");
        // The only table with a generated key; its id is the _id that getLog returns and that
        // getLogDetalii and getSumarTitle take.
        db.execSQL("CREATE TABLE IF NOT EXISTS sumar_v2 ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id_asoc INT( 11 ), id_ap INT( 11 ), pos INT( 11 ), ap VARCHAR( 100 ), time_str VARCHAR( 20 ), mesaj TEXT, last_sent INT( 11 ) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS asoc_sent_v2 ( id_asoc INT( 11 ), nume VARCHAR( 200 ) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS locatari_v3 ( id INT( 11 ), id_asoc INT( 11 ), id_ap INT( 11 ), pos INT( 11 ), ap VARCHAR( 100 ), nume VARCHAR( 250 ), telefon VARCHAR( 50 ), email VARCHAR( 100 ) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS locatari_sumar_v2 ( id INT( 11 ), id_asoc INT( 11 ), id_ap INT( 11 ), pos INT( 11 ), ap_nume VARCHAR( 300 ) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS asoc_connected_v2 ( id_asoc INT( 11 ), nume VARCHAR( 200 ) );");
        try
        {
            db.execSQL("CREATE INDEX id_loc ON locatari_v3 ( id );");
            db.execSQL("CREATE INDEX asoc_id_ap_ap_loc ON locatari_v3 ( id_asoc, id_ap, ap );");
            db.execSQL("CREATE INDEX asoc_pos_loc ON locatari_v3 ( id_asoc, pos );");

            db.execSQL("CREATE INDEX loc_sumar_id ON locatari_sumar_v2 ( id );");
            db.execSQL("CREATE INDEX loc_sumar_asoc_pos ON locatari_sumar_v2 ( id_asoc, pos );");

            db.execSQL("CREATE INDEX id_mesaj ON mesaje_v4 ( id );");
            db.execSQL("CREATE INDEX asoc_ap ON mesaje_v4 ( id_asoc, id_ap );");

            db.execSQL("CREATE INDEX asoc_ap_sumar ON sumar_v2 ( id_asoc, id_ap );");
            db.execSQL("CREATE INDEX asoc_pos_sumar ON sumar_v2 ( id_asoc, pos );");

            db.execSQL("CREATE INDEX id_asoc_sent ON asoc_sent_v2 ( id_asoc );");
            db.execSQL("CREATE INDEX nume_asoc_sent ON asoc_sent_v2 ( nume );");


            db.execSQL("CREATE INDEX id_asoc_conn ON asoc_connected_v2 ( id_asoc );");
            db.execSQL("CREATE INDEX nume_asoc_conn ON asoc_connected_v2 ( nume );");
        }
        catch (SQLiteException e)
        {

        }
    }

    @Override
    public void onCreate()
    {
        // From Android O on, the service goes to the foreground with a notification before doing
        // any other work. Below O this block is skipped and the service runs as a plain started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String CHANNEL_ID = "com.evdazo.net.sms";
            // IMPORTANCE_NONE creates a channel whose notifications are not shown to the user.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "BlocManagerNET SMS", NotificationManager.IMPORTANCE_NONE);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            // Tapping the notification opens the app's launcher activity through an immutable
            // PendingIntent.
            Notification notification = notificationBuilder
                    .setSmallIcon(R.drawable.ic_envelope)
                    .setContentTitle("Aplica\u0163ia ruleaz\u0103 \u00een fundal")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(PendingIntent.getActivity(this, 0, this.getPackageManager().getLaunchIntentForPackage("com.evdazo.blocmanagernetsms"), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            // 2 is the notification id the foreground notification is registered under.
            startForeground(2, notification);
        }

        // Only SQLiteException is caught: it sets error 1 and returns before the worker threads
        // start. Other exceptions are not caught here.
        try
        {
            synchronized (lock)
            {
                initDatabase(this);
            }
            // The parameterless overload reloads aLogAsoc from the cached asoc_sent_v2 table
            // without using the network.
            updateLogAsoc();
            synchronized (lock)
            {
                // Fills the agenda list from its cached table, with the same query that
                // updateDbWithAsocList uses after a download.
                aAgendaAsoc = new ArrayList<>();

                Cursor cursor = db.rawQuery("SELECT * FROM asoc_connected_v2 ORDER BY nume COLLATE NOCASE ASC", null);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        AsocInfo asocInfo = new AsocInfo();

                        asocInfo.iIdAsoc = cursor.getInt(0);
                        asocInfo.sNume = cursor.getString(1);

                        aAgendaAsoc.add(asocInfo);
                    }
                    cursor.close();
                }
            }

            setIMEI(getOrCreateDeviceId());
            // Set before the threads start, because addMessageToDb and sendSMS call divideMessage
            // on it.
            sms = SmsManager.getDefault();

            messageSentBroadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    messageSent(context, intent, getResultCode());
                }
            };

            // Not exported, so only broadcasts from this app reach the callbacks. getResultCode
            // carries the SmsManager outcome into messageSent.
            ContextCompat.registerReceiver(this, messageSentBroadcastReceiver, new IntentFilter(SENT), ContextCompat.RECEIVER_NOT_EXPORTED);

            messageDeliveredBroadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    messageReceived(context, intent, getResultCode());
                }
            };

            ContextCompat.registerReceiver(this, messageDeliveredBroadcastReceiver, new IntentFilter(DELIVERED), ContextCompat.RECEIVER_NOT_EXPORTED);

            synchronized (lock)
            {
                started = true;
                // The broadcast goes out while the lock is held, so it carries the true value just
                // set.
                serviceHasStarted();
            }
        }
        catch (SQLiteException ex)
        {
            synchronized (lock)
            {
                iError = 1;
            }
            return;
        }

        // The threads start only after the database, SmsManager and receivers are ready, because
        // both depend on them.
        Thread threadPickSms = new Thread(this::threadPickSms);
        threadPickSms.start();

        Thread threadSendSms = new Thread(this::threadSendSms);
        threadSendSms.start();
    }

    private void serviceHasStarted()
    {
        // A broadcast with action "com.evdazo.blocmanagernetsms" whose boolean extra
        // isServiceStarted carries the static started flag.
        Intent intent = new Intent();
        intent.putExtra("isServiceStarted", started);
        intent.setAction("com.evdazo.blocmanagernetsms");
        sendBroadcast(intent);
    }

    /**
     * Formats the current local time as day, three-letter month, year, hour and minute. Time.month
     * is 0-based, and the switch maps it to a lower-case abbreviation. For monthDay 5, month 2,
     * hour 9 and minute 7 the result has the form "5 mar <year> 09:07". The result goes into the
     * time_str columns, which are declared as 20 characters.
     */
    public static String getTimeStr()
    {
        String sTime = "";
        Time time = new Time();
        time.setToNow();
        String mName = "";
        switch (time.month)
        {
            case 0:
                mName = "ian";
                break;
            case 1:
                mName = "feb";
                break;
            case 2:
                mName = "mar";
                break;
            case 3:
                mName = "apr";
                break;
            case 4:
                mName = "mai";
                break;
            case 5:
                mName = "iun";
                break;
            case 6:
                mName = "iul";
                break;
            case 7:
                mName = "aug";
                break;
            case 8:
                mName = "sep";
                break;
            case 9:
                mName = "oct";
                break;
            case 10:
                mName = "nov";
                break;
            case 11:
                mName = "dec";
                break;
        }
        sTime = String.format("%d %s %d %02d:%02d", time.monthDay, mName, time.year, time.hour, time.minute);
        return sTime;
    }

    /**
     * Refreshes the association log from the server on a background thread, retrying every 2
     * seconds until updateDbWithLogAsoc succeeds. A nonzero id that is already in aLogAsoc skips
     * the refresh. An id of 0, or one not yet listed, always starts a fetch; messageSent relies on
     * this after writing the first summary row for an association.
     */
    private void updateLogAsoc(int iLastSentAsoc)
    {
        if (iLastSentAsoc != 0)
        {
            synchronized (lock)
            {
                for (int i = 0; i < aLogAsoc.size(); i++)
                {
                    if (aLogAsoc.get(i).iIdAsoc == iLastSentAsoc)
                    {
                        return;
                    }
                }
            }
        }
        Thread thread = new Thread(() ->
        {
            boolean bRetry = false;
            do
            {
                bRetry = true;
                try
                {
                    HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.sms-server.example/online/XiSMSMobilGetLogAsoc.php?").newBuilder();
                    urlBuilder.addQueryParameter("imei", getIMEI());

                    OkHttpClient timeoutClient = client.newBuilder().connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).build();

                    String url = urlBuilder.build().toString();

                    Request request = new Request.Builder().url(url).build();

                    try (Response response = timeoutClient.newCall(request).execute())
                    {
                        if (response.isSuccessful() == false)
                        {
                            bRetry = true;
                        }
                        else
                        {
                            JSONArray jArray = new JSONArray(response.body().string());
                            // updateDbWithLogAsoc returns true on failure, so that return value
                            // directly decides whether to retry.
                            bRetry = updateDbWithLogAsoc(jArray);
                        }
                    }
                    catch (IOException e)
                    {
                        bRetry = true;
                    }
                }
                catch (Exception e)
                {
                    bRetry = true;
                }

                if (bRetry)
                    sleepNow(2000);
            } while (bRetry);
        });
        thread.start();
    }

    /**
     * Rebuilds aLogAsoc and asoc_sent_v2 from the server list and keeps only associations that
     * already have a row in sumar_v2. Both are cleared first. Returns true when anything throws,
     * so the caller retries; until then both may stay empty.
     */
    private static boolean updateDbWithLogAsoc(JSONArray jArray)
    {
        boolean bRetry = false;
        try
        {
            synchronized (lock)
            {
                aLogAsoc.clear();
                db.execSQL("DELETE FROM asoc_sent_v2;");
            }
            // Element 0 is the header, so the association list is rebuilt only when the array has
            // more than one element. Otherwise the list and the table stay empty.
            if (jArray.length() > 1)
            {
                synchronized (lock)
                {
                    List<AsocInfo> aAsocLocal = new ArrayList<>();
                    List<AsocInfo> aAsocInt = new ArrayList<>();

                    // Distinct associations that have summaries: these are the associations with
                    // at least one message recorded as sent.
                    Cursor cur = db.rawQuery("SELECT DISTINCT id_asoc FROM sumar_v2", null);
                    if (cur != null)
                    {
                        while (cur.moveToNext())
                        {
                            AsocInfo asocInfo = new AsocInfo();
                            asocInfo.iIdAsoc = cur.getInt(0);
                            aAsocLocal.add(asocInfo);
                        }
                        cur.close();
                    }

                    for (int i = 1; i < jArray.length(); i++)
                    {
                        JSONObject jObject = jArray.getJSONObject(i);

                        AsocInfo asocInfo = new AsocInfo();
                        asocInfo.iIdAsoc = Integer.parseInt(jObject.getString("id_asoc"));
                        asocInfo.sNume = jObject.getString("nume");

                        aAsocInt.add(asocInfo);
                    }

                    // Order follows the local query, and the first server entry with a matching id
                    // wins. With local ids {3, 5} and server entries 5 "B", 7 "C", 3 "A", the list
                    // becomes 3 "A" then 5 "B". 7 is dropped because it has no summary row.
                    for (int i = 0; i < aAsocLocal.size(); i++)
                    {
                        for (int j = 0; j < aAsocInt.size(); j++)
                        {
                            if (aAsocLocal.get(i).iIdAsoc == aAsocInt.get(j).iIdAsoc)
                            {
                                aLogAsoc.add(aAsocInt.get(j));
                                break;
                            }
                        }
                    }

                    SQLiteStatement insertStatement = db.compileStatement("INSERT INTO asoc_sent_v2 VALUES ( ?, ? )");
                    for (int i = 0; i < aLogAsoc.size(); i++)
                    {
                        AsocInfo asocInfo = aLogAsoc.get(i);
                        insertStatement.clearBindings();
                        insertStatement.bindLong(1, asocInfo.iIdAsoc);
                        insertStatement.bindString(2, asocInfo.sNume);

                        insertStatement.execute();
                    }
                }
            }
        }
        catch (Exception e)
        {
            bRetry = true;
        }
        return bRetry;
    }

    /**
     * Reloads aLogAsoc from asoc_sent_v2, sorted by name ignoring case, into a new list. If the
     * selected association iIdAsocLog is no longer present, the selection falls back to 0, meaning
     * all associations.
     */
    public static void updateLogAsoc()
    {
        boolean bIdAsocFound = false;
        synchronized (lock)
        {
            aLogAsoc = new ArrayList<>();

            Cursor cursor = db.rawQuery("SELECT * FROM asoc_sent_v2 ORDER BY nume COLLATE NOCASE ASC", null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    AsocInfo asocInfo = new AsocInfo();

                    asocInfo.iIdAsoc = cursor.getInt(0);
                    asocInfo.sNume = cursor.getString(1);

                    aLogAsoc.add(asocInfo);
                }
                cursor.close();
            }

            for (int i = 0; i < aLogAsoc.size(); i++)
            {
                if (aLogAsoc.get(i).iIdAsoc == iIdAsocLog)
                {
                    bIdAsocFound = true;
                    break;
                }
            }

            if (bIdAsocFound == false)
                iIdAsocLog = 0;
        }
    }

    public static int getLogAsocCount()
    {
        synchronized (lock)
        {
            return aLogAsoc.size();
        }
    }

    /**
     * An out-of-range position returns a new empty AsocInfo instead of null. An in-range position
     * returns the list's own object, not a copy.
     */
    public static AsocInfo getLogAsoc(int iPos)
    {
        AsocInfo ret = new AsocInfo();
        synchronized (lock)
        {
            if (iPos < 0)
            {
                return ret;
            }
            if (iPos >= aLogAsoc.size())
            {
                return ret;
            }
            ret = aLogAsoc.get(iPos);
        }
        return ret;
    }

    /**
     * Counts every mesaje_v4 row, whether pending, claimed, sent or failed.
     */
    public static int getLogCount()
    {
        int iCount = 0;
        synchronized (lock)
        {
            Cursor cur = db.rawQuery("SELECT COUNT( * ) FROM mesaje_v4", null);
            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    iCount = cur.getInt(0);
                }
                cur.close();
            }
        }
        return iCount;
    }

    public static long getLastSent()
    {
        synchronized (lock)
        {
            return iLastSent;
        }
    }

    /**
     * The int argument is widened to the long field.
     */
    public static void setLastSent(int iLastSent)
    {
        synchronized (lock)
        {
            SmsService.iLastSent = iLastSent;
        }
    }

    /**
     * Returns a cursor over the summary table that the caller must close, with id aliased as _id
     * as CursorAdapter expects. Selection 0 lists every association ordered by association and
     * then position; any other selection filters to that association. The query runs outside the
     * lock.
     */
    public static Cursor getLog()
    {
        int iIdAsoc = getIdAsocLog();
        if (iIdAsoc == 0)
            return db.rawQuery("SELECT id _id, ap, time_str, mesaj FROM sumar_v2 ORDER BY id_asoc ASC, pos ASC", null);
        return db.rawQuery("SELECT id _id, ap, time_str, mesaj FROM sumar_v2 WHERE id_asoc = " + iIdAsoc + " ORDER BY pos ASC", null);
    }

    /**
     * Maps a summary row id to its (id_asoc, id_ap) pair, then returns every message of that
     * apartment that has been claimed at least once (started != 0), the most recent claim first.
     * An unknown id leaves both at 0. Returns null only when the database has not been opened.
     */
    public static Cursor getLogDetalii(long id)
    {
        int iAsoc = 0;
        int iAp = 0;
        synchronized (lock)
        {
            if (db == null) return null;
            Cursor cursor;
            cursor = db.rawQuery("SELECT id_asoc, id_ap FROM sumar_v2 WHERE id = " + id, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    iAsoc = cursor.getInt(0);
                    iAp = cursor.getInt(1);
                }
                cursor.close();
            }
        }
        return db.rawQuery("SELECT id _id, time_str, nume, mesaj, status_str, telefon FROM mesaje_v4 WHERE ( id_asoc = " + iAsoc + " ) AND ( id_ap = " + iAp + " ) AND ( started != 0 ) ORDER BY started DESC", null);
    }

    public static int getIdAsocLog()
    {
        synchronized (lock)
        {
            return iIdAsocLog;
        }
    }

    /**
     * Accepts only an id present in aLogAsoc; any other value, including 0, selects all
     * associations.
     */
    public static void setIdAsocLog(int iIdAsoc)
    {
        boolean bAsocFound = false;

        synchronized (lock)
        {
            for (int i = 0; i < aLogAsoc.size(); i++)
            {
                if (aLogAsoc.get(i).iIdAsoc == iIdAsoc)
                {
                    bAsocFound = true;
                    break;
                }
            }

            if (bAsocFound == true)
                iIdAsocLog = iIdAsoc;
            else
                iIdAsocLog = 0;
        }
    }

    /**
     * Sets the selection from a name in aLogAsoc. When no entry matches, the selection falls back
     * to 0, meaning all associations.
     */
    public static void setIdAsocLog(String sNume)
    {
        boolean bAsocFound = false;

        synchronized (lock)
        {
            for (int i = 0; i < aLogAsoc.size(); i++)
            {
                if (aLogAsoc.get(i).sNume == sNume)
                {
                    bAsocFound = true;
                    iIdAsocLog = aLogAsoc.get(i).iIdAsoc;
                    break;
                }
            }

            if (bAsocFound == false)
                iIdAsocLog = 0;
        }
    }

    /**
     * Returns the ap text of a summary row, or "" when the id does not exist.
     */
    public static String getSumarTitle(long id)
    {
        synchronized (lock)
        {
            String sTitle = "";
            Cursor cursor;
            cursor = db.rawQuery("SELECT ap FROM sumar_v2 WHERE ( id = " + id + " )", null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    sTitle = cursor.getString(0);
                }
                cursor.close();
            }
            return sTitle;
        }
    }

    public static boolean isStarted()
    {
        synchronized (lock)
        {
            return started;
        }
    }

    /**
     * Refreshes the agenda once at a time: the running flag makes concurrent calls return at once.
     * The thread downloads three lists in a fixed order: associations, apartment summaries, then
     * full contact entries. Each stage retries every 2 seconds until its update method returns
     * false, and the next stage starts only after that. The completion time is recorded and the
     * flag cleared only after all three succeed, so a server that keeps failing leaves the flag
     * set.
     */
    public static void updateAgenda()
    {
        synchronized (lock)
        {
            if (bUpdateAgendaRunning == true)
                return;
            bUpdateAgendaRunning = true;
        }
        Thread thread = new Thread(() ->
        {
            boolean bRetry = false;
            do
            {
                bRetry = true;
                try
                {
                    HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.sms-server.example/online/XiSMSMobilGetAgendaAsoc.php?").newBuilder();
                    urlBuilder.addQueryParameter("imei", getIMEI());

                    OkHttpClient timeoutClient = client.newBuilder().connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).build();

                    String url = urlBuilder.build().toString();

                    Request request = new Request.Builder().url(url).build();

                    try (Response response = timeoutClient.newCall(request).execute())
                    {
                        if (response.isSuccessful() == false)
                        {
                            bRetry = true;
                        }
                        else
                        {
                            JSONArray jArray = new JSONArray(response.body().string());
                            // updateDbWithAsocList replaces asoc_connected_v2 and reloads
                            // aAgendaAsoc; it returns true on failure, which keeps this loop
                            // going.
                            bRetry = updateDbWithAsocList(jArray);
                        }
                    }
                    catch (IOException e)
                    {
                        bRetry = true;
                    }
                }
                catch (Exception e)
                {
                    bRetry = true;
                }

                if (bRetry)
                    sleepNow(2000);
            } while (bRetry);

            do
            {
                bRetry = true;
                try
                {
                    HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.sms-server.example/online/XiSMSMobilGetAgendaSumar.php?").newBuilder();
                    urlBuilder.addQueryParameter("imei", getIMEI());

                    OkHttpClient timeoutClient = client.newBuilder().connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).build();

                    String url = urlBuilder.build().toString();

                    Request request = new Request.Builder().url(url).build();

                    try (Response response = timeoutClient.newCall(request).execute())
                    {
                        if (response.isSuccessful() == false)
                        {
                            bRetry = true;
                        }
                        else
                        {
                            JSONArray jArray = new JSONArray(response.body().string());
                            // Apartment summaries are stored with ids taken from their position in
                            // the array; getAgendaSumar returns these as _id.
                            bRetry = updateDbWithAgendaSumar(jArray);
                        }
                    }
                    catch (IOException e)
                    {
                        bRetry = true;
                    }
                }
                catch (Exception e)
                {
                    bRetry = true;
                }

                if (bRetry)
                    sleepNow(2000);
            } while (bRetry);

            do
            {
                bRetry = true;
                try
                {
                    HttpUrl.Builder urlBuilder = HttpUrl.parse("https://www.sms-server.example/online/XiSMSMobilGetAgenda.php?").newBuilder();
                    urlBuilder.addQueryParameter("imei", getIMEI());

                    OkHttpClient timeoutClient = client.newBuilder().connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).build();

                    String url = urlBuilder.build().toString();

                    Request request = new Request.Builder().url(url).build();

                    try (Response response = timeoutClient.newCall(request).execute())
                    {
                        if (response.isSuccessful() == false)
                        {
                            bRetry = true;
                        }
                        else
                        {
                            JSONArray jArray = new JSONArray(response.body().string());
                            // Full contact rows feed getAgendaDetalii, which finds them by the
                            // (id_asoc, id_ap) pair of a summary row.
                            bRetry = updateDbWithAgenda(jArray);
                        }
                    }
                    catch (IOException e)
                    {
                        bRetry = true;
                    }
                }
                catch (Exception e)
                {
                    bRetry = true;
                }

                if (bRetry)
                    sleepNow(2000);
            } while (bRetry);

            synchronized (lock)
            {
                iLastUpdatedAgenda = getTime();
                bUpdateAgendaRunning = false;
            }
        });
        thread.start();
    }

    /**
     * Replaces asoc_connected_v2 inside one transaction, then reloads aAgendaAsoc from the table,
     * sorted by name ignoring case. An array of length 0 or 1 commits an empty table. Returns
     * false on success and true on any exception, after rolling back an open transaction.
     */
    private static boolean updateDbWithAsocList(JSONArray jArray)
    {
        boolean bRetry = false;
        try
        {
            db.beginTransaction();
            db.execSQL("DELETE FROM asoc_connected_v2;");

            if (jArray.length() > 1)
            {
                SQLiteStatement insertStatement = db.compileStatement("INSERT INTO asoc_connected_v2 VALUES ( ?, ? )");
                for (int i = 1; i < jArray.length(); i++)
                {
                    JSONObject jObject = jArray.getJSONObject(i);

                    insertStatement.clearBindings();
                    insertStatement.bindLong(1, Integer.parseInt(jObject.getString("id_asoc")));
                    insertStatement.bindString(2, jObject.getString("nume"));

                    insertStatement.execute();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            synchronized (lock)
            {
                aAgendaAsoc.clear();

                Cursor cursor = db.rawQuery("SELECT * FROM asoc_connected_v2 ORDER BY nume COLLATE NOCASE ASC", null);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        AsocInfo asocInfo = new AsocInfo();

                        asocInfo.iIdAsoc = cursor.getInt(0);
                        asocInfo.sNume = cursor.getString(1);

                        aAgendaAsoc.add(asocInfo);
                    }
                    cursor.close();
                }
            }
        }
        catch (Exception e)
        {
            if (db.inTransaction()) db.endTransaction();
            bRetry = true;
        }
        return bRetry;
    }

    /**
     * bRetry starts true and is cleared only after the commit, so any exception, such as a
     * non-numeric id_asoc in Integer.parseInt, rolls back and asks the caller to retry.
     */
    private static boolean updateDbWithAgendaSumar(JSONArray jArray)
    {
        boolean bRetry = true;
        try
        {
            db.beginTransaction();
            db.execSQL("DELETE FROM locatari_sumar_v2;");
            if (jArray.length() > 1)
            {
                SQLiteStatement insertStatement = db.compileStatement("INSERT INTO locatari_sumar_v2 VALUES ( ?, ?, ?, ?, ? )");
                for (int i = 1; i < jArray.length(); i++)
                {
                    JSONObject jObject = jArray.getJSONObject(i);

                    // locatari_sumar_v2 ( id, id_asoc, id_ap, pos, ap_nume )
                    insertStatement.clearBindings();
                    // The id is the array position, so a successful refresh numbers rows 1 to
                    // length-1. These are the ids getAgendaSumarTitle and getAgendaDetalii take.
                    insertStatement.bindLong(1, i);
                    insertStatement.bindLong(2, Integer.parseInt(jObject.getString("id_asoc")));
                    insertStatement.bindLong(3, Integer.parseInt(jObject.getString("id_ap")));
                    insertStatement.bindLong(4, Integer.parseInt(jObject.getString("pos")));
                    // The display text is built here: ap "12" with nume "X" becomes "Ap. 12 X".
                    insertStatement.bindString(5, "Ap. " + jObject.getString("ap") + " " + jObject.getString("nume"));
                    insertStatement.execute();
                    // Logs each inserted row at error level under TAG.
                    Log.e(TAG, "execute " + i);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            bRetry = false;
        }
        catch (Exception e)
        {
            if (db.inTransaction()) db.endTransaction();
        }

        return bRetry;
    }

    /**
     * Same scheme as updateDbWithAgendaSumar: the table is replaced inside one transaction and ids
     * are reassigned from the array position.
     */
    private static boolean updateDbWithAgenda(JSONArray jArray)
    {
        // Starts true so that only a committed transaction reports success.
        boolean bRetry = true;
        try
        {
            db.beginTransaction();
            db.execSQL("DELETE FROM locatari_v3;");
            if (jArray.length() > 1)
            {

                SQLiteStatement insertStatement = db.compileStatement("INSERT INTO locatari_v3 VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )");
                for (int i = 1; i < jArray.length(); i++)
                {
                    JSONObject jObject = jArray.getJSONObject(i);

                    insertStatement.clearBindings();
                    // The position i becomes the row id, independent of any id the server sends.
                    insertStatement.bindLong(1, i);
                    insertStatement.bindLong(2, Integer.parseInt(jObject.getString("id_asoc")));
                    insertStatement.bindLong(3, Integer.parseInt(jObject.getString("id_ap")));
                    insertStatement.bindLong(4, Integer.parseInt(jObject.getString("pos")));
                    insertStatement.bindString(5, jObject.getString("ap"));

                    insertStatement.bindString(6, jObject.getString("nume"));
                    // The server's telefon_int value is stored in the telefon column that
                    // getAgendaDetalii reads.
                    insertStatement.bindString(7, jObject.getString("telefon_int"));
                    insertStatement.bindString(8, jObject.getString("email"));

                    insertStatement.execute();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            bRetry = false;
        }
        catch (Exception e)
        {
            if (db.inTransaction()) db.endTransaction();
        }
        return bRetry;
    }

    public static int getAgendaAsocCount()
    {
        synchronized (lock)
        {
            return aAgendaAsoc.size();
        }
    }

    /**
     * Out-of-range positions give a new empty AsocInfo; in-range positions return the list's own
     * object.
     */
    public static AsocInfo getAgendaAsoc(int iPos)
    {
        AsocInfo ret = new AsocInfo();
        synchronized (lock)
        {
            if (iPos < 0)
            {
                return ret;
            }
            if (iPos >= aAgendaAsoc.size())
            {
                return ret;
            }
            ret = aAgendaAsoc.get(iPos);
        }
        return ret;
    }

    public static int getIdAsocAgenda()
    {
        synchronized (lock)
        {
            return iIdAsocAgenda;
        }
    }

    /**
     * Accepts only an id present in aAgendaAsoc; any other value selects 0, meaning all
     * associations.
     */
    public static void setIdAsocAgenda(int iIdAsoc)
    {
        boolean bAsocFound = false;

        synchronized (lock)
        {
            for (int i = 0; i < aAgendaAsoc.size(); i++)
            {
                if (aAgendaAsoc.get(i).iIdAsoc == iIdAsoc)
                {
                    bAsocFound = true;
                    break;
                }
            }

            if (bAsocFound == true)
                iIdAsocAgenda = iIdAsoc;
            else
                iIdAsocAgenda = 0;
        }
    }

    /**
     * Sets the selection from a name in aAgendaAsoc; when no entry matches, it falls back to 0.
     */
    public static void setIdAsocAgenda(String sNume)
    {
        boolean bAsocFound = false;

        synchronized (lock)
        {
            for (int i = 0; i < aAgendaAsoc.size(); i++)
            {
                if (aAgendaAsoc.get(i).sNume == sNume)
                {
                    bAsocFound = true;
                    iIdAsocAgenda = aAgendaAsoc.get(i).iIdAsoc;
                    break;
                }
            }

            if (bAsocFound == false)
                iIdAsocAgenda = 0;
        }
    }

    /**
     * Returns null if the database is not open; otherwise a cursor the caller must close, with _id
     * taken from the position-based ids. Selection 0 lists all associations by association and
     * position; any other selection filters to that association.
     */
    public static Cursor getAgendaSumar()
    {
        int iIdAsoc = getIdAsocAgenda();
        synchronized (lock)
        {
            if (db == null) return null;
        }
        if (iIdAsoc == 0)
            return db.rawQuery("SELECT id _id, ap_nume FROM locatari_sumar_v2 ORDER BY id_asoc ASC, pos ASC", null);
        return db.rawQuery("SELECT id _id, ap_nume FROM locatari_sumar_v2 WHERE id_asoc = " + iIdAsoc + " ORDER BY pos ASC", null);
    }

    public static long getLastUpdatedAgenda()
    {
        synchronized (lock)
        {
            return iLastUpdatedAgenda;
        }
    }

    public static String getAgendaSumarTitle(long id)
    {
        synchronized (lock)
        {
            String sTitle = "";
            Cursor cursor;
            // Returns the "Ap. ..." display text of a summary row, or "" when the id does not
            // exist.
            cursor = db.rawQuery("SELECT ap_nume FROM locatari_sumar_v2 WHERE ( id = " + id + " )", null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    sTitle = cursor.getString(0);
                }
                cursor.close();
            }
            return sTitle;
        }
    }

    /**
     * Maps a locatari_sumar_v2 id to its (id_asoc, id_ap) pair, then lists that apartment's
     * contacts from locatari_v3 ordered by position. An unknown id leaves both at 0. The second
     * query runs outside the lock.
     */
    public static Cursor getAgendaDetalii(long id)
    {
        int iAsoc = 0;
        int iAp = 0;
        synchronized (lock)
        {
            Cursor cursor;
            cursor = db.rawQuery("SELECT id_asoc, id_ap FROM locatari_sumar_v2 WHERE id = " + id, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    iAsoc = cursor.getInt(0);
                    iAp = cursor.getInt(1);
                }
                cursor.close();
            }
        }
        return db.rawQuery("SELECT id _id, nume, telefon FROM locatari_v3 WHERE ( id_asoc = " + iAsoc + " ) AND ( id_ap = " + iAp + " ) ORDER BY pos ASC", null);
    }

    /**
     * Returns the telefon column of the first mesaje_v4 row with this id, or "" when none exists.
     */
    public static String getMesajTelefon(long id)
    {
        synchronized (lock)
        {
            String sTelefon = "";
            Cursor cursor;
            cursor = db.rawQuery("SELECT telefon FROM mesaje_v4 WHERE id = " + id, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    sTelefon = cursor.getString(0);
                }
                cursor.close();
            }
            return sTelefon;
        }
    }

    public static String getIMEI()
    {
        synchronized (lock)
        {
            return sIMEI;
        }
    }

    public static void setIMEI(String IMEI)
    {
        synchronized (lock)
        {
            SmsService.sIMEI = IMEI;
        }
    }

    /**
     * Sets destroyed so that both worker loops end after their current pause. The receivers are
     * unregistered, so sent and delivery results that arrive later are not handled. Server-report
     * and refresh threads started earlier keep running until their requests succeed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyed = true;
        unregisterReceiver(messageSentBroadcastReceiver);
        unregisterReceiver(messageDeliveredBroadcastReceiver);
    }

    /**
     * Removing the app's task from recents stops the service, which leads to onDestroy and ends
     * the worker loops.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.e("ClearFromRecentService", "END");
        stopSelf();
    }

    /**
     * Android creates the service through this no-argument constructor; all setup happens in
     * onCreate.
     */
    public SmsService()
    {
    }

    /**
     * Returning null means clients cannot bind; the service only runs as a started service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
