/*
 * Covers the phone's main screen and slate management against slates written to disk by the
 * helpers. slate() creates a slate and stores a result state, which the tests read as 0 pending, 1
 * unread results and 3 read. Slates are then checked through SlaterMain.listSlates, in its order.
 * Rows are built straight from the list adapter, and context menu items are passed with a
 * hand-made menu info. Dialogs are driven through ShadowAlertDialog, with an idle after each click
 * so posted work runs. The tests cover listing with states and credit, adding by text or voice,
 * editing, the three kinds of delete, opening a slate in SlaterWebMain, export and import through
 * settings, and the shortcut dialog.
 */
package com.alnerio.slaterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen and slate management: SlaterMain, AddNewSlate, SlaterWebMain, CreateShortcut. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * saveResult sets the slate's state. With 0 the row shows state_pending, with 3 it shows
     * state_read, and opening a slate turns 1 into 3.
     */
    static SlateData slate(String text, String option, int result) {
        SlateData slate = SearchersTest.slate(text, option);
        slate.saveResult(result, null);
        return slate;
    }

    static SlaterMain launch() {
        // The package manager's launch intent is used, so the manifest's launcher entry is
        // exercised too.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alnerio.slater");
        return Robolectric.buildActivity(SlaterMain.class, launcher).setup().get();
    }

    static List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (SlateData slate : SlaterMain.listSlates(RuntimeEnvironment.getApplication()))
            texts.add(slate.getText());
        return texts;
    }

    static View row(SlaterMain main, int position) {
        // getView builds the row without a layout pass, so the row's views can be read even when
        // the list hasn't laid them out.
        ListView list = (ListView) main.findViewById(R.id.slate_list);
        return list.getAdapter().getView(position, null, list);
    }

    static void contextItem(SlaterMain main, int position, int id) {
        // onContextItemSelected reads the row from the menu info, so a RoboMenuItem subclass
        // returns a menu info whose position and id are both the row index.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        main.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Dialog buttons post their work, so the looper is idled before callers assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenListsSlatesWithStatesAndCredit() throws Exception {
        slate("rainbow", "WIKIPEDIA,AMAZON", 0);
        slate("kettle", "AMAZON", 3);
        // Four credits are added before launch, so the credit line reads remaining_credit
        // formatted with 4.
        SlaterMain.addCredit(RuntimeEnvironment.getApplication(), 4);
        SlaterMain main = launch();
        assertEquals(main.getString(R.string.remaining_credit, 4), ((TextView) main.findViewById(R.id.credit)).getText().toString());
        assertEquals(2, ((ListView) main.findViewById(R.id.slate_list)).getAdapter().getCount());
        View first = row(main, 0);
        assertEquals("rainbow", ((TextView) first.findViewById(R.id.searchText)).getText().toString());
        // The stored option "WIKIPEDIA,AMAZON" is shown as "Wikipedia, Amazon".
        assertEquals("Wikipedia, Amazon", ((TextView) first.findViewById(R.id.optionText)).getText().toString());
        assertEquals(R.drawable.state_pending, shadowOf(((android.widget.ImageView) first.findViewById(R.id.slate_state)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.state_read, shadowOf(((android.widget.ImageView) row(main, 1).findViewById(R.id.slate_state)).getDrawable()).getCreatedFromResId());

        // the service's broadcast refreshes the list, leaving out a slate caught mid-write, and the credit
        slate("whale", "GOOGLE", 1);
        // A folder holding only an empty results.dat stands for a slate caught mid-write. The
        // refresh must skip it, giving 3 rows, not 4. The root path is joined by plain
        // concatenation, so it ends in a separator.
        File midWrite = new File(SlaterMain.getSlatesRootPath(main) + "99999");
        midWrite.mkdirs();
        new File(midWrite, "results.dat").createNewFile();
        // One credit is consumed, 4 to 3. The UPDATE_APP broadcast, delivered by the idle,
        // refreshes both the list and the credit line.
        SlaterMain.consumeCredit(main, 1);
        main.sendBroadcast(new Intent("com.alnerio.slater.SlaterMain.UPDATE_APP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ListView) main.findViewById(R.id.slate_list)).getAdapter().getCount());
        // The new slate comes last, at position 2, after the two made earlier.
        assertEquals("whale", ((TextView) row(main, 2).findViewById(R.id.searchText)).getText().toString());
        assertEquals(main.getString(R.string.remaining_credit, 3), ((TextView) main.findViewById(R.id.credit)).getText().toString());
    }

    @Test
    public void addNewSlateSavesTheTypesCheckedAndStartsTheService() {
        // The MANUAL_SEARCH action makes SlaterMain start AddNewSlate at once.
        Intent manual = new Intent("com.alnerio.slater.SlaterMain.MANUAL_SEARCH");
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class, manual).setup().get();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddNewSlate.class.getName(), add.getComponent().getClassName());

        AddNewSlate adder = Robolectric.buildActivity(AddNewSlate.class, add).setup().get();
        ((EditText) adder.findViewById(R.id.new_slate_text)).setText("rainbow");
        // Checking the children at 2 and 4 gives the option "WIKIPEDIA,AMAZON": the checked type
        // names, joined by commas in box order.
        LinearLayout types = (LinearLayout) adder.findViewById(R.id.search_types);
        ((CheckBox) types.getChildAt(2)).setChecked(true);
        ((CheckBox) types.getChildAt(4)).setChecked(true);
        // Saving writes the slate with result 0 (pending), finishes the activity and starts the
        // SlaterService action.
        adder.saveNewSlate(null);

        assertTrue(adder.isFinishing());
        List<SlateData> slates = SlaterMain.listSlates(main);
        assertEquals(1, slates.size());
        assertEquals("WIKIPEDIA,AMAZON", slates.get(0).getOption());
        assertEquals(0, slates.get(0).getResult());
        assertEquals("com.alnerio.slater.SlaterService", shadowOf(main.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void addNewSlateSkipsAnEmptyQueryAndDefaultsTheTypes() {
        AddNewSlate adder = Robolectric.buildActivity(AddNewSlate.class).setup().get();
        // With empty text nothing is saved.
        adder.saveNewSlate(null);
        assertTrue(texts().isEmpty());

        adder = Robolectric.buildActivity(AddNewSlate.class).setup().get();
        ((EditText) adder.findViewById(R.id.new_slate_text)).setText("kettle");
        ((EditText) adder.findViewById(R.id.new_slate_text)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(SlaterMain.getAllSearchTypeNames(), SlaterMain.listSlates(adder).get(0).getOption());
    }

    @Test
    public void voiceActionTurnsTheRecognizerResultIntoASlate() {
        SlaterMain main = Robolectric.buildActivity(SlaterMain.class, new Intent("com.alnerio.slater.SlaterMain.VOICE_SEARCH")).setup().get();
        Intent recognizer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // Two candidates are given, and only the first, "blue whale", becomes a slate.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("blue whale", "blue wail")));
        shadowOf(main).receiveResult(recognizer, Activity.RESULT_OK, heard);
        assertEquals(Arrays.asList("blue whale"), texts());
    }

    @Test
    public void contextMenuItemsDoWhatTheirIdsSay() {
        SlateData slate = slate("rainbow", "WIKIPEDIA", 3);
        SlaterMain main = launch();
        // Context menu ids: 2 sets result 1 and 4 sets 3. 3 resets to 0 and starts the service. 0
        // opens the editor with SLATE_ID, and 1 asks before deleting.
        contextItem(main, 0, 2);
        assertEquals(1, ServiceTest.reload(slate).getResult());
        contextItem(main, 0, 4);
        assertEquals(3, ServiceTest.reload(slate).getResult());
        contextItem(main, 0, 3);
        assertEquals(0, ServiceTest.reload(slate).getResult());
        assertEquals("com.alnerio.slater.SlaterService", shadowOf(main.getApplication()).getNextStartedService().getAction());
        contextItem(main, 0, 0);
        assertEquals(slate.getSlateId(), shadowOf(main).getNextStartedActivity().getStringExtra("SLATE_ID"));
        contextItem(main, 0, 1);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts().isEmpty());
    }

    @Test
    public void rowButtonsEditAndDelete() {
        slate("rainbow", "WIKIPEDIA", 1);
        SlaterMain main = launch();
        // The edit button starts AddNewSlate for the slate. Saving there changes the text and
        // keeps the slate's option, so "rainbows" still searches WIKIPEDIA.
        row(main, 0).findViewById(R.id.slate_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        AddNewSlate editor = Robolectric.buildActivity(AddNewSlate.class, edit).setup().get();
        assertEquals("rainbow", ((EditText) editor.findViewById(R.id.new_slate_text)).getText().toString());
        ((EditText) editor.findViewById(R.id.new_slate_text)).setText("rainbows");
        editor.saveNewSlate(null);
        assertEquals(Arrays.asList("rainbows"), texts());
        assertEquals("WIKIPEDIA", SlaterMain.listSlates(main).get(0).getOption());

        // The list is refreshed after the edit before a row is taken again.
        main.refreshSlateList();
        row(main, 0).findViewById(R.id.slate_delete).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deleteDialogsDeleteExactlyWhatTheySay() {
        slate("rainbow", "WIKIPEDIA", 3);
        slate("kettle", "AMAZON", 1);
        slate("whale", "GOOGLE", 3);
        SlaterMain main = launch();

        // one slate: Cancel keeps it; unchecking "ask me again" then Yes deletes it, and the next
        // delete asks no more
        main.requestDeleteSlate(SlaterMain.listSlates(main).get(0).getSlateId());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, texts().size());
        main.requestDeleteSlate(SlaterMain.listSlates(main).get(0).getSlateId());
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the dialog is the "ask me again" box; clicking it unchecks it before Yes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("kettle", "whale"), texts());
        // Holding the latest dialog and finding the same one after the next delete shows no new
        // dialog was made, yet the slate still goes.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        main.requestDeleteSlate(SlaterMain.listSlates(main).get(0).getSlateId());
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("whale"), texts());

        // read slates, then all slates
        slate("rainbow", "WIKIPEDIA", 1);
        // "Delete read" removes only slates with result 3: whale goes, and the new rainbow with
        // result 1 stays.
        shadowOf(main).clickMenuItem(R.id.menu_delete_read);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, texts().size());
        shadowOf(main).clickMenuItem(R.id.menu_delete_read);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("rainbow"), texts());
        // Clear all asks too: Cancel keeps the last slate and Yes empties the list.
        shadowOf(main).clickMenuItem(R.id.menu_clear);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, texts().size());
        shadowOf(main).clickMenuItem(R.id.menu_clear);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts().isEmpty());
    }

    @Test
    public void openingASlateShowsItsTabsAndDeleteComesBack() throws Exception {
        SlateData slate = slate("rainbow", "WIKIPEDIA", 1);
        // The path is the slates root plus the slate id, so the pages land in that slate's folder.
        String folder = SlaterMain.getSlatesRootPath(RuntimeEnvironment.getApplication()) + slate.getSlateId() + "/";
        for (String page : new String[] {"wikipage_wikipedia.html", "wikisearch_wikipedia.html", "imagebing0.jpg"}) {
            FileWriter writer = new FileWriter(folder + page);
            // Each file's first line is a SLATER_SHARE comment, which SlaterWebMain reads as the
            // tab's share URL.
            writer.write("<!--SLATER_SHARE=http://en.m.wikipedia.org/wiki/Rainbow-->\n<html><body>" + page + "</body></html>");
            writer.close();
        }
        SlaterMain main = launch();
        main.openSlate(0);
        Intent view = shadowOf(main).getNextStartedActivityForResult().intent;
        SlaterWebMain web = Robolectric.buildActivity(SlaterWebMain.class, view).setup().get();
        // Only the two wiki pages become tabs, and the first is labelled "wikipedia Article".
        assertEquals(2, web.getSupportActionBar().getTabCount());
        assertEquals("wikipedia Article", web.getSupportActionBar().getTabAt(0).getText().toString());
        assertEquals("http://en.m.wikipedia.org/wiki/Rainbow", ((SharedFileHolder) web.tabs.get(0)).shareUrl);
        // Opening the slate moves its result from 1 to 3, read.
        assertEquals(3, ServiceTest.reload(slate).getResult());
        web.getSupportActionBar().selectTab(web.getSupportActionBar().getTabAt(1));
        assertEquals(1, web.viewPager.getCurrentItem());

        // deleteSearch sets RESULT_FIRST_USER; passing that result back to SlaterMain deletes the
        // slate.
        web.deleteSearch();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(web).getResultCode());
        shadowOf(main).receiveResult(view, Activity.RESULT_FIRST_USER, shadowOf(web).getResultIntent());
        assertTrue(texts().isEmpty());
    }

    static boolean clickPreference(EditMainPreferences settings, String key) {
        android.preference.Preference preference = settings.findPreference(key);
        // The click listener is called directly, and its return value tells whether it handled the
        // click.
        return preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsExportThenImportGiveTheSameSlates() {
        slate("rainbow", "WIKIPEDIA,AMAZON", 1);
        slate("kettle", "AMAZON", 0);
        EditMainPreferences settings = Robolectric.buildActivity(EditMainPreferences.class).setup().get();
        assertNotNull(settings.findPreference("prefLimitToWifi"));
        // Export writes backups/slater_list.txt under external storage and shows a toast.
        assertTrue(clickPreference(settings, "prefExportSearchList"));
        assertEquals("Export to file completed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "backups/slater_list.txt").exists());

        // The list is read before deleting so import can be compared entry by entry: the same
        // texts and options, in the same order.
        List<SlateData> before = SlaterMain.listSlates(settings);
        for (SlateData slate : before)
            slate.deleteSlate();
        clickPreference(settings, "prefImportSearchList");
        assertEquals("Import from file completed", ShadowToast.getTextOfLatestToast());
        List<SlateData> after = SlaterMain.listSlates(settings);
        assertEquals(2, after.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(before.get(i).getText(), after.get(i).getText());
            assertEquals(before.get(i).getOption(), after.get(i).getOption());
        }
        // With the backup file gone, import reports failure.
        new File(Environment.getExternalStorageDirectory(), "backups/slater_list.txt").delete();
        clickPreference(settings, "prefImportSearchList");
        assertEquals("Import from file failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutDialogReturnsTheChosenShortcut() {
        // ACTION_CREATE_SHORTCUT shows a chooser at once. Item 1 then Yes returns RESULT_OK with a
        // shortcut that starts MANUAL_SEARCH, and the activity finishes.
        CreateShortcut shortcut = Robolectric.buildActivity(CreateShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent result = shadowOf(shortcut).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
        assertEquals("com.alnerio.slater.SlaterMain.MANUAL_SEARCH", ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction());
        assertTrue(shortcut.isFinishing());
    }
}
