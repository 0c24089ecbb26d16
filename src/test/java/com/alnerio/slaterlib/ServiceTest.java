/*
 * Robolectric tests for the slate-running side of the app: the startup receiver's alarms,
 * SlaterService's scan of pending slates, the notifications it posts, credit bookkeeping, and the
 * other ways in (IntentFilters, WearableListener, the backup agent and SearchProvider). Slates are
 * made with SearchersTest.slate and read back with reload, so each check reads what the service
 * stored. runService starts the service and waits on its started flag, so every assertion after it
 * sees a finished scan. Notifications are found by id: 100 holds results, 101 is the persistent
 * add-slate notification and 102 the out-of-credit warning.
 */
package com.alnerio.slaterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import standin.SearchEngineStandIn;

/** Running the slates: the startup receiver, the service, its notifications and the other ways in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Started once before all tests and stopped after them, so anything a test changes in it
     * outlives that test; resultCodesFollowTheFailReason restores it in a finally block for that
     * reason.
     */
    static SearchEngineStandIn engines;
    Application app;

    @BeforeClass
    public static void startEngines() throws Exception {
        engines = SearchEngineStandIn.start();
    }

    @AfterClass
    public static void stopEngines() {
        engines.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a new SlateData from the id and loads its results, so assertions see what the service
     * saved rather than the fields of the caller's object, which was made before the run.
     */
    static SlateData reload(SlateData slate) {
        SlateData loaded = new SlateData(slate.getSlateId(), RuntimeEnvironment.getApplication());
        loaded.loadResults();
        return loaded;
    }

    /** Starts the service as the system does and waits for its worker to end */
    SlaterService runService() throws Exception {
        // startCommand(0, 1) delivers a first start with no flags and start id 1, the way the
        // system starts the service; get() hands back the service instance.
        SlaterService service = Robolectric.buildService(SlaterService.class).create().startCommand(0, 1).get();
        // Polls every 50 ms for at most 600 rounds, 30 seconds in all, and stops as soon as the
        // worker clears started.
        for (int i = 0; i < 600 && service.started; i++)
            Thread.sleep(50);
        // A worker still running after 30 seconds fails here rather than letting later assertions
        // read half-finished results.
        assertFalse(service.started);
        return service;
    }

    /**
     * Returns null when no notification with that id is showing, which the warning and
     * persistent-notification tests rely on.
     */
    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void startupSetsAlarmsAndTheAlarmStartsTheService() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SlaterStartup startup = new SlaterStartup();
        startup.onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
        // Boot must leave a repeating alarm with the hourly interval; peek leaves it in the
        // shadow's list.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().interval);

        // A connected Wi-Fi NetworkInfo in the networkInfo extra, as a connectivity change
        // broadcast carries it.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        startup.onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", connected));
        // Unlike peek, getNextScheduledAlarm removes what it returns, so this call and the next
        // one see two different alarms: a one-shot (interval 0) and the hourly one.
        assertEquals(0, alarms.getNextScheduledAlarm().interval);
        // the one-shot check leaves the hourly alarm in place
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.getNextScheduledAlarm().interval);

        // An actionless intent with EXTRA_ALARM_COUNT, the extra AlarmManager puts on a fired
        // alarm, must make the receiver start the service by its action string.
        startup.onReceive(app, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        assertEquals("com.alnerio.slater.SlaterService", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pendingSlatesAreSearchedAndNotified() throws Exception {
        // Five credits for two slates; each slate with results uses one, hence the 3 (5 - 2)
        // asserted below.
        SlaterMain.addCredit(app, 5);
        SlateData rainbow = SearchersTest.slate("rainbow", "WIKIPEDIA");
        SlateData kettle = SearchersTest.slate("kettle", "AMAZON");
        runService();

        // 1 marks a slate that found results; 0 means it is still pending.
        assertEquals(1, reload(rainbow).getResult());
        assertEquals(1, reload(kettle).getResult());
        // Each searcher saves the page it fetched among the slate's files, under a name of its
        // own.
        assertTrue(rainbow.listSlateFiles(new ArrayList()).contains("wikipage_wikipedia.html"));
        assertTrue(kettle.listSlateFiles(new ArrayList()).contains("amazonsearch.html"));
        assertEquals(3, SlaterMain.getRemainingCredit(app));
        // Counts every UPDATE_APP broadcast of the run; with two slates the service must send
        // four.
        int updates = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            if ("com.alnerio.slater.SlaterMain.UPDATE_APP".equals(broadcast.getAction()))
                updates++;
        assertEquals(4, updates);

        // Results for both slates share notification 100: one inbox line and one wear page per
        // slate, and a delete intent with the SEEN action, so dismissing it marks the slates seen.
        Notification results = notification(100);
        assertEquals("2 new SLater results", results.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, results.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals(2, new NotificationCompat.WearableExtender(results).getPages().size());
        assertEquals("com.alnerio.slater.IntentFilters.SEEN", shadowOf(results.deleteIntent).getSavedIntent().getAction());
    }

    @Test
    public void anImageSlateNotifiesWithItsPictures() throws Exception {
        // One credit is enough for the single image slate.
        SlaterMain.addCredit(app, 1);
        SlateData rainbow = SearchersTest.slate("rainbow", "BING_IMAGE");
        runService();

        assertEquals(1, reload(rainbow).getResult());
        Notification results = notification(100);
        // An image result adds a big picture, a wear background and three wear pages for this one
        // slate.
        assertNotNull(results.extras.getParcelable(Notification.EXTRA_PICTURE));
        NotificationCompat.WearableExtender wear = new NotificationCompat.WearableExtender(results);
        assertNotNull(wear.getBackground());
        assertEquals(3, wear.getPages().size());
    }

    @Test
    public void withoutCreditNothingIsSearchedAndTheWarningShowsOnce() throws Exception {
        // No addCredit call, so the scan starts with zero credit.
        SlateData rainbow = SearchersTest.slate("rainbow", "WIKIPEDIA");
        SlaterService service = runService();
        assertEquals(0, reload(rainbow).getResult());
        // Nothing was searched, so no page was saved and the result stays pending.
        assertTrue(rainbow.listSlateFiles(new ArrayList()).isEmpty());
        assertNotNull(notification(102));

        // Cancelling stands for the user dismissing the warning; a second scan on the same
        // service, with credit still zero, must not post it again.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(102);
        service.scanSlates();
        assertNull(notification(102));
    }

    @Test
    public void creditRunningOutStopsTheScan() throws Exception {
        // One credit for two slates: the first slate uses it, so the scan must stop before the
        // second, leave it pending, post warning 102 and set the outofcredit preference.
        SlaterMain.addCredit(app, 1);
        SlateData first = SearchersTest.slate("rainbow", "WIKIPEDIA");
        SlateData second = SearchersTest.slate("kettle", "WIKIPEDIA");
        runService();
        assertEquals(1, reload(first).getResult());
        assertEquals(0, reload(second).getResult());
        assertNotNull(notification(102));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("outofcredit", false));
    }

    @Test
    public void resultCodesFollowTheFailReason() throws Exception {
        SlaterMain.addCredit(app, 5);
        SlateData missing = SearchersTest.slate("zyxxyz", "AMAZON");
        runService();
        // no results: left pending for a retry, no credit used
        assertEquals(0, reload(missing).getResult());
        assertEquals(5, SlaterMain.getRemainingCredit(app));

        // Starting and at once stopping another instance makes the searches below fail to connect;
        // the finally block points the proxies back at the shared engines even when an assertion
        // fails, so later tests can search.
        SearchEngineStandIn.start().stop();
        try {
            // Settles the slate left pending above with 2, the final code, so only the two new
            // slates are pending in the next run.
            missing.saveResult(2, null);
            SlateData unreachable = SearchersTest.slate("kettle", "AMAZON");
            SlateData wikiUnreachable = SearchersTest.slate("rainbow", "WIKIPEDIA");
            runService();
            // a connection failure is final for Amazon (0 with CO), a retry for the wiki (-1)
            assertEquals(2, reload(unreachable).getResult());
            assertEquals(0, reload(wikiUnreachable).getResult());
            // Failed searches use no credit either.
            assertEquals(5, SlaterMain.getRemainingCredit(app));
        } finally {
            engines.pointProxiesHere();
        }
    }

    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        SlaterMain.addCredit(app, 5);
        // Wi-Fi-only is on while the active network is mobile, so the first scan must leave the
        // slate pending.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLimitToWifi", true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        SlateData rainbow = SearchersTest.slate("rainbow", "WIKIPEDIA");
        SlaterService service = runService();
        assertEquals(0, reload(rainbow).getResult());

        // With Wi-Fi active, a second scan on the same service must search the slate.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        service.scanSlates();
        assertEquals(1, reload(rainbow).getResult());
    }

    @Test
    public void seenIntentMarksAllSlatesSeen() {
        SlateData rainbow = SearchersTest.slate("rainbow", "WIKIPEDIA");
        SlateData kettle = SearchersTest.slate("kettle", "AMAZON");
        // setup() takes the activity through create, start and resume with the SEEN intent, the
        // action the results notification's delete intent carries.
        Robolectric.buildActivity(IntentFilters.class, new Intent("com.alnerio.slater.IntentFilters.SEEN")).setup();
        assertTrue(reload(rainbow).getSeen());
        assertTrue(reload(kettle).getSeen());
    }

    @Test
    public void voiceReplyAndWatchMessageEachMakeASlate() {
        // The intent a wear voice reply delivers: RemoteInput puts the spoken text in its results
        // bundle under extra_voice_reply, and IntentFilters must turn it into a slate.
        Intent reply = new Intent("com.alnerio.slater.ADD_SLATE");
        Bundle results = new Bundle();
        results.putCharSequence("extra_voice_reply", "blue whale");
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("extra_voice_reply").build()}, reply, results);
        Robolectric.buildActivity(IntentFilters.class, reply).setup();

        // Clears earlier starts so getNextStartedService below returns the start that the message
        // delivery causes.
        shadowOf(app).clearStartedServices();
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.connect();
        // Sends the query as bytes on the start/search path; await() blocks until the send reports
        // its status.
        assertTrue(Wearable.MessageApi.sendMessage(client, "local", "start/search", "kettle".getBytes()).await().getStatus().isSuccess());
        // The delivered start is run on WearableListener, which must make the second slate.
        Robolectric.buildService(WearableListener.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The list must keep creation order; a slate from the watch gets every search type, the
        // value getAllSearchTypeNames gives.
        List<SlateData> slates = SlaterMain.listSlates(app);
        assertEquals(2, slates.size());
        assertEquals("blue whale", slates.get(0).getText());
        assertEquals("kettle", slates.get(1).getText());
        assertEquals(SlaterMain.getAllSearchTypeNames(), slates.get(1).getOption());
    }

    @Test
    public void persistentNotificationFollowsThePreference() {
        // With the preference on, creating the service alone, without a start command, must post
        // notification 101.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefPersistentNotifications", true).commit();
        Robolectric.buildService(SlaterService.class).create();
        Notification add = notification(101);
        // It must be ongoing, carry two actions, and offer a wearable action whose voice reply
        // uses extra_voice_reply, the key IntentFilters reads.
        assertTrue((add.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(2, add.actions.length);
        NotificationCompat.Action wearReply = new NotificationCompat.WearableExtender(add).getActions().get(0);
        assertEquals("extra_voice_reply", wearReply.getRemoteInputs()[0].getResultKey());

        // With the preference off, creating the service again must remove 101.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefPersistentNotifications", false).commit();
        Robolectric.buildService(SlaterService.class).create();
        assertNull(notification(101));
    }

    @Test
    public void backupAgentAndSearchProviderAreRegistered() {
        // The manifest must name SlaterBackupAgent as the backup agent.
        assertEquals(SlaterBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        // The provider is registered under its authority, and the query text goes in as the first
        // selection argument.
        Robolectric.setupContentProvider(SearchProvider.class, "com.alnerio.slater.SearchProvider");
        android.database.Cursor cursor = app.getContentResolver().query(
                android.net.Uri.parse("content://com.alnerio.slater.SearchProvider/search_suggest_query"), null, null, new String[] {"rain"}, null);
        // No slates exist, so the cursor is empty but must still have its six columns.
        assertEquals(0, cursor.getCount());
        assertEquals(6, cursor.getColumnCount());
    }
}
