/*
 * Shows the slates kept as folders under files/slates, one per id, and offers static helpers that
 * the rest of the app uses for slates, search types and credit. The list is rebuilt from disk on
 * resume, after every activity result or menu change, and whenever the UPDATE_APP broadcast
 * arrives while the screen is resumed. Results from the viewer, the recognizer and billing all
 * come back through onActivityResult, where billing gets the first look. Credit lives as an int in
 * the SlaterPrefs preferences.
 */
package com.alnerio.slaterlib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnerio.slaterlib.utils.IabHelper;
import com.alnerio.slaterlib.utils.SkuDetails;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The main screen: the list of slates with their states, the remaining credit, and the menu that
 * adds, deletes and buys.
 */
public class SlaterMain extends ActionBarActivity
{
	/**
	 * Request codes keep the viewer, recognizer and purchase results apart in onActivityResult.
	 */
	static final int REQUEST_VIEW = 1;
	static final int REQUEST_VOICE = 2;
	static final int REQUEST_PURCHASE = 3;

	/**
	 * Static so other code can ask through isActive; true only between onResume and onPause.
	 */
	private static boolean active = false;

	/**
	 * Set by requestDeleteSlate and read by deleteSelectedSlate once the dialog is answered, then
	 * cleared.
	 */
	String selectedSlateId = null;
	/**
	 * Chosen row of the purchase dialog, -1 for none; reset each time the dialog opens.
	 */
	int selectedOption = -1;
	List<SkuDetails> skuList = new ArrayList<SkuDetails>();
	AlertDialog purchaseDialog = null;
	GoogleAnalyticsTracker analyticsTracker;
	IabHelper billingHelper;
	ConsumeFinishedListener consumeListener = new ConsumeFinishedListener(this);
	boolean skusLoaded = false;
	/**
	 * The SKU and random request id of the purchase under way, kept for the listeners that finish
	 * it.
	 */
	SkuDetails pendingSku = null;
	String purchaseRequestId = null;

	private SlateListAdapter adapter;
	private ProgressDialog purchaseProgress;
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts sent while the screen is
	 * away are missed and the refresh in onResume covers them.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshSlateList();
			updateRemainingCredit();
		}
	};

	// ************************************************************************
	/**
	 * The search types a slate can run; an option string holds their names.
	 * ************************************************************************
	 */
	public enum SearchType
	{
		/**
		 * The constant names are what option strings store, so renaming one makes saved slates
		 * drop that type. The order also sets the check box order in AddNewSlate and the order of
		 * the names list.
		 */
		GOOGLE(R.string.type_google),
		WIKIPEDIA(R.string.type_wikipedia),
		WIKTIONARY(R.string.type_wiktionary),
		AMAZON(R.string.type_amazon),
		BING_IMAGE(R.string.type_bing_image);

		final int titleId;

		SearchType(int titleId)
		{
			this.titleId = titleId;
		}

		/**
		 * The default branch serves BING_IMAGE, so a constant added without its own case would get
		 * a Bing searcher.
		 */
		public ISearcher createSearcher()
		{
			switch (this)
			{
				case GOOGLE: return new GoogleSearch();
				case WIKIPEDIA: return new WikipediaSearch();
				case WIKTIONARY: return new WiktionarySearch();
				case AMAZON: return new AmazonSearch();
				default: return new BingImageSearch();
			}
		}
	}

	// ************************************************************************
	// Static helpers used by the service, the receivers and the other screens.
	// ************************************************************************

	public static String getSlatesRootPath(Context context)
	{
		// Ends with a slash so callers append the slate id straight after it.
		return context.getFilesDir().getAbsolutePath() + "/slates/";
	}

	public static boolean isActive()
	{
		return active;
	}

	/** Starts the service by its action; the host refuses a service intent that names no package. */
	public static void startSlaterService(Context context)
	{
		context.startService(new Intent("com.alnerio.slater.SlaterService").setPackage(context.getPackageName()));
	}

	/** The slates on disk whose results.dat was read whole, in id order */
	static List<SlateData> listSlates(Context context)
	{
		// A missing slates folder makes list return null and the result empty. Ids sort as
		// strings, so 10 comes before 9.
		List<SlateData> slates = new ArrayList<SlateData>();
		String[] ids = new File(getSlatesRootPath(context)).list();
		if (ids != null)
		{
			Arrays.sort(ids);
			for (String id : ids)
			{
				SlateData slate = new SlateData(id, context);
				// Slates that fail to load or lack an option or a text are skipped, so every
				// caller can use both.
				if (slate.loadResults() && slate.getOption() != null && slate.getText() != null)
					slates.add(slate);
			}
		}
		return slates;
	}

	public static void resetAllSlates(Context context)
	{
		for (SlateData slate : listSlates(context))
			slate.markSeen();
	}

	public static boolean exportSearchList(Context context, File file)
	{
		StringBuilder list = new StringBuilder();
		for (SlateData slate : listSlates(context))
			slate.appendHeader(list);
		try
		{
			// getParentFile is null for a bare file name, which ends in the catch and returns
			// false.
			file.getParentFile().mkdirs();
			FileWriter writer = new FileWriter(file);
			writer.write(list.toString());
			writer.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Each SID, OPT, TXT block of an exported list becomes a new slate. */
	public static boolean importSearchList(Context context, File file)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			// The latest OPT line applies to every TXT line after it: OPT,GOOGLE then TXT,cats and
			// TXT,dogs add two Google slates. A TXT line before any OPT is skipped, and SID lines
			// are ignored.
			String option = null;
			for (String line; (line = reader.readLine()) != null; )
			{
				if (line.startsWith("OPT,"))
					option = line.substring(4);
				else if (line.startsWith("TXT,") && option != null)
					IntentFilters.addSlate(context, line.substring(4), option);
			}
			reader.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static int getRemainingCredit(Context context)
	{
		return context.getSharedPreferences("SlaterPrefs", MODE_PRIVATE).getInt("remainingCredit", 0);
	}

	public static void addCredit(Context context, int credit)
	{
		SharedPreferences prefs = context.getSharedPreferences("SlaterPrefs", MODE_PRIVATE);
		// Reads, adds and writes back with commit, which saves before returning; consumeCredit
		// passes a negative amount through here.
		prefs.edit().putInt("remainingCredit", prefs.getInt("remainingCredit", 0) + credit).commit();
	}

	public static void consumeCredit(Context context, int credit)
	{
		addCredit(context, -credit);
	}

	public static String getAllSearchTypeNames()
	{
		StringBuilder names = new StringBuilder();
		// Gives GOOGLE,WIKIPEDIA,WIKTIONARY,AMAZON,BING_IMAGE, in declaration order.
		for (SearchType type : SearchType.values())
			names.append(names.length() > 0 ? "," : "").append(type.name());
		return names.toString();
	}

	/** The search types named in an option string; unknown names are skipped. */
	public static SearchType[] parseSearchTypes(String option)
	{
		List<SearchType> types = new ArrayList<SearchType>();
		for (String name : option.split(","))
		{
			try
			{
				// Trimming accepts GOOGLE, AMAZON with spaces. valueOf throws for unknown or empty
				// names, so GOOGLE,FOO gives just GOOGLE and an empty option gives an empty array.
				types.add(SearchType.valueOf(name.trim()));
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		return types.toArray(new SearchType[types.size()]);
	}

	public static String describeSearchTypes(String option, Context context)
	{
		StringBuilder description = new StringBuilder();
		for (SearchType type : parseSearchTypes(option))
			description.append(description.length() > 0 ? ", " : "").append(context.getString(type.titleId));
		return description.toString();
	}

	// ************************************************************************
	// The screen.
	// ************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		analyticsTracker = GoogleAnalyticsTracker.getInstance();
		try { analyticsTracker.trackPageView("/MainList"); } catch (Exception e) {}

		adapter = new SlateListAdapter(this, this);
		ListView list = (ListView) findViewById(R.id.slate_list);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.empty_list));
		list.setOnItemClickListener(new MainListItemClickListener(this));
		list.setOnCreateContextMenuListener(new ContextMenuListener(this));

		// Billing setup starts here and finishes in IabSetupListener.
		billingHelper = new IabHelper(this);
		billingHelper.startSetup(new IabSetupListener(this));

		// The launch intent is routed the same way as later ones arriving in onNewIntent.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		String action = intent.getAction();
		// An action not listed here just shows the list.
		if ("com.alnerio.slater.SlaterMain.MANUAL_SEARCH".equals(action))
			startActivity(new Intent(this, AddNewSlate.class));
		else if ("com.alnerio.slater.SlaterMain.VOICE_SEARCH".equals(action))
			startVoiceSearch();
		else if ("com.alnerio.slater.SlaterMain.VIEW".equals(action) && intent.hasExtra("SLATE_ID"))
			viewSlate(intent.getStringExtra("SLATE_ID"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		active = true;
		registerReceiver(updateReceiver, new IntentFilter("com.alnerio.slater.SlaterMain.UPDATE_APP"));
		refreshSlateList();
		updateRemainingCredit();
	}

	@Override
	protected void onPause()
	{
		active = false;
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (billingHelper != null)
			billingHelper.dispose();
		// Nulled after dispose so queryInventory and onActivityResult, which check for null, stop
		// using it.
		billingHelper = null;
		super.onDestroy();
	}

	void refreshSlateList()
	{
		adapter.clear();
		for (SlateData slate : listSlates(this))
		{
			// The stored search summary wins; only without one does the row show the type titles.
			String description = slate.findSearchSummary();
			if (description == null)
				description = describeSearchTypes(slate.getOption(), this);
			// Result 1 is found, 2 failed and 3 read; any other value, including 0, shows as
			// pending.
			int icon = slate.getResult() == 1 ? R.drawable.state_found
					: slate.getResult() == 2 ? R.drawable.state_failed
					: slate.getResult() == 3 ? R.drawable.state_read : R.drawable.state_pending;
			adapter.addItem(new SlateListData(slate.getText(), description, getResources().getDrawable(icon),
					slate.getSlateId(), slate.getBusiness()));
		}
		adapter.notifyDataSetChanged();
	}

	void updateRemainingCredit()
	{
		TextView credit = (TextView) findViewById(R.id.credit);
		boolean show = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefShowRemainingCredit", true);
		credit.setVisibility(show ? View.VISIBLE : View.GONE);
		credit.setText(getString(R.string.remaining_credit, getRemainingCredit(this)));
	}

	SlateData getSlateAt(int position)
	{
		SlateListData item = (SlateListData) adapter.getItem(position);
		// The slate returned isn't loaded yet; callers call loadResults before reading it.
		return item == null ? null : new SlateData(item.getId(), this);
	}

	void openSlate(int position)
	{
		SlateData slate = getSlateAt(position);
		// A pending slate has nothing to show yet.
		if (slate != null && slate.loadResults() && slate.getResult() != 0)
			viewSlate(slate.getSlateId());
	}

	private void viewSlate(String slateId)
	{
		Intent view = new Intent(this, SlaterWebMain.class);
		view.setAction("VIEW_SEARCH_RESULT");
		view.putExtra("SEARCH_ID", slateId);
		// Started for a result so the viewer can ask for the slate's deletion, which
		// onActivityResult carries out.
		startActivityForResult(view, REQUEST_VIEW);
	}

	void editSlate(String slateId)
	{
		Intent edit = new Intent(this, AddNewSlate.class);
		edit.putExtra("SLATE_ID", slateId);
		startActivity(edit);
	}

	private void startVoiceSearch()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_slate_hint));
		startActivityForResult(intent, REQUEST_VOICE);
	}

	void requestDeleteSlate(String slateId)
	{
		selectedSlateId = slateId;
		// A stored OFF skips the dialog and deletes at once; otherwise the ask-again box starts
		// checked.
		if (getSharedPreferences("SlaterPrefs", MODE_PRIVATE).getString("defDeletePrompt", "ON").equals("OFF"))
		{
			deleteSelectedSlate();
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.delete_slate_prompt)
			.setMultiChoiceItems(new String[] {getString(R.string.ask_again)}, new boolean[] {true}, new DeletePromptCheckListener(this))
			.setPositiveButton(R.string.yes, new DeleteSlateYesListener(this))
			.setNegativeButton(R.string.cancel, new DeleteSlateCancelListener(this))
			.show();
	}

	void deleteSelectedSlate()
	{
		if (selectedSlateId != null)
			new SlateData(selectedSlateId, this).deleteSlate();
		selectedSlateId = null;
		refreshSlateList();
	}

	void deleteReadSlates()
	{
		// Only slates in the read state, result 3, are removed.
		for (SlateData slate : listSlates(this))
			if (slate.getResult() == 3)
				slate.deleteSlate();
		refreshSlateList();
	}

	void deleteAllSlates()
	{
		for (SlateData slate : listSlates(this))
			slate.deleteSlate();
		refreshSlateList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SlateData slate = getSlateAt(info.position);
		// The slate must load so the menu acts on its current state; a failed load handles nothing
		// and returns false.
		if (slate == null || !slate.loadResults())
			return false;
		switch (item.getItemId())
		{
			case 0: editSlate(slate.getSlateId()); break;
			case 1: requestDeleteSlate(slate.getSlateId()); break;
			// Id 2 marks the slate found, 3 pending and starts the service, 4 read, using the
			// codes refreshSlateList maps to icons.
			case 2: slate.saveResult(1, null); break;
			case 3: slate.saveResult(0, null); startSlaterService(this); break;
			case 4: slate.saveResult(3, null); break;
			default: return super.onContextItemSelected(item);
		}
		refreshSlateList();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menu_add)
			startActivity(new Intent(this, AddNewSlate.class));
		else if (id == R.id.menu_voice)
			startVoiceSearch();
		else if (id == R.id.menu_buy)
			showPurchaseDialog();
		else if (id == R.id.menu_delete_read)
			new AlertDialog.Builder(this)
				.setTitle(R.string.delete_read_prompt)
				.setPositiveButton(R.string.yes, new DeleteReadYesListener(this))
				.setNegativeButton(R.string.no, new DeleteReadNoListener(this))
				.show();
		else if (id == R.id.menu_clear)
			new AlertDialog.Builder(this)
				.setTitle(R.string.clear_all_prompt)
				.setPositiveButton(R.string.yes, new ClearCacheYesListener(this))
				.setNegativeButton(R.string.no, new ClearCacheNoListener(this))
				.show();
		else if (id == R.id.menu_settings)
			startActivity(new Intent(this, EditMainPreferences.class));
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Billing sees every result first; one it handles returns before the list refresh.
		if (billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_VIEW && resultCode == RESULT_FIRST_USER && data != null)
		{
			// SlaterWebMain returns the slate to delete as the intent's action.
			new SlateData(data.getAction(), this).deleteSlate();
		}
		else if (requestCode == REQUEST_VOICE && resultCode == RESULT_OK && data != null)
		{
			List<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the recognizer's first, most likely match becomes a slate, with a null option.
			if (heard != null && heard.size() > 0)
				IntentFilters.addSlate(this, heard.get(0), null);
		}
		refreshSlateList();
	}

	// ************************************************************************
	// Buying credit.
	// ************************************************************************

	void queryInventory()
	{
		if (billingHelper != null)
			billingHelper.queryInventoryAsync(true, Arrays.asList("slates_simple_20", "slates_simple_50", "slates_simple_200"),
					new InventoryQueryListener(this));
	}

	private void showPurchaseDialog()
	{
		// One row per loaded SKU plus the upgrade row last, so with three SKUs rows 0 to 2 buy and
		// row 3 upgrades; before SKUs load, only the upgrade row shows.
		String[] rows = new String[skuList.size() + 1];
		for (int i = 0; i < skuList.size(); i++)
			rows[i] = skuList.get(i).getTitle() + " " + skuList.get(i).getPrice();
		rows[skuList.size()] = getString(R.string.upgrade_to_pro);
		// Reset with no row preselected, so a choice from an earlier dialog can't carry over.
		selectedOption = -1;
		purchaseDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.buy_credit)
			.setSingleChoiceItems(rows, -1, new SelectionChangeListener(this))
			.setPositiveButton(R.string.buy, new BuyButtonListener(this))
			.setNegativeButton(R.string.cancel, new CancelDialogListener(this))
			.setOnCancelListener(new ClearSelectionCancelListener(this))
			.show();
	}

	void startPurchase(SkuDetails sku)
	{
		pendingSku = sku;
		// A fresh id for each purchase, passed to the flow and kept in the field for the finish
		// listener.
		purchaseRequestId = UUID.randomUUID().toString();
		// Progress shows before the flow launches; showPurchaseProgress(false) takes it down.
		showPurchaseProgress(true);
		billingHelper.launchPurchaseFlow(this, sku.getSku(), REQUEST_PURCHASE, new PurchaseFinishedListener(this), purchaseRequestId);
	}

	/** Opens the store's page of the pro version. */
	void startUpgrade()
	{
		// The store id is this package name with pro appended: a.b becomes a.bpro.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName() + "pro")));
	}

	void showPurchaseProgress(boolean show)
	{
		// Any dialog already up is dismissed first, so at most one shows; false leaves none.
		if (purchaseProgress != null)
			purchaseProgress.dismiss();
		purchaseProgress = show ? ProgressDialog.show(this, null, getString(R.string.purchase_progress), true) : null;
	}
}
