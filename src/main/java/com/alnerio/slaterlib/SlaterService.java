package com.alnerio.slaterlib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Background worker for pending slates. It runs each outstanding slate's searches, saves the
 * results, reports some outcomes to the server and raises the phone and wear notifications.
 */
public class SlaterService extends Service {

	boolean started = false;
	boolean restartPending = false;	// restart is pending
	String packageName = "";
	/**
	 * Stays null if creating it in onCreate fails. Every use is wrapped in a catch, so problems
	 * with analytics never stop the service.
	 */
	GoogleAnalyticsTracker tracker;
	// Get the root folder
	String slateDir = null; 

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		slateDir = SlaterMain.getSlatesRootPath(getApplicationContext());
		
        try {
			// Create the tracker
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-00000000-0", this);
        } catch (Exception epx) {
        	// ignore any issues with the analytics code - it isn't that important. 
        }
		
		// We need to figure out which package to use for the application name.
		packageName = getApplication().getPackageName();
		
		// Check if we should show the add slate notification
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String key = "prefPersistentNotifications";
		// The preference defaults to off. 101 is the same id that showAddSlateNotification uses.
		if (prefs.getBoolean(key, false)) {
			showAddSlateNotification();
		} else {
			NotificationManagerCompat notifier = NotificationManagerCompat.from(this);
			notifier.cancel(101);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        try {
			// Close down the tracker
			tracker.endSession();
        } catch (Exception epx) {
        	// ignore any issues with the analytics code - it isn't that important. 
        }
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
    	// Only the first start launches a NetworkWaitThread. Later starts only set restartPending.
    	if (!started) {
			started = true;
			startWorker();
		} else {
			restartPending = true;
		}
    }
	
	private void startWorker() {
		NetworkWaitThread worker = new NetworkWaitThread(this);
		worker.start();
    }

	/**
	 * Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT. They stay apart only
	 * because their actions or target classes differ; an equal intent would take over another's
	 * extras.
	 */
	private void addNotificationActions(NotificationCompat.Builder builder, NotificationCompat.WearableExtender wearableExtender, Intent viewIntent) {
		
		// Build a reply action for voice
		String voiceSlate = getResources().getString(R.string.voice_slate_hint);
		RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply").setLabel(voiceSlate).build();
		
		// Build an intent to add something to be slated
		Intent addIntent = new Intent(this, IntentFilters.class);
		addIntent.setAction("com.alnerio.slater.ADD_SLATE");
		// Add extra action for wear
		PendingIntent pendingAddManual = PendingIntent.getActivity(this, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Action actionAddManual = new NotificationCompat.Action.Builder(R.drawable.ic_add_action_wear, getString(R.string.add_another), pendingAddManual)
			      .addRemoteInput(remoteInput).build();

		TaskStackBuilder vstackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack
		vstackBuilder.addParentStack(SlaterMain.class);	
		// Adds the Intent to the top of the stack
		vstackBuilder.addNextIntent(viewIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent vresultPendingIntent =
		    vstackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		

		// Add an add action for wear
		wearableExtender.addAction(actionAddManual);
		builder.extend(wearableExtender);

		// Add the same to the standard shade
		
		// Lets start the voice listener
		Intent vIntent = new Intent(this, SlaterMain.class);
		vIntent.setAction("com.alnerio.slater.SlaterMain.VOICE_SEARCH");
		PendingIntent vActivity = PendingIntent.getActivity(this, 0, vIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.ic_action_mic_dark,
				getString(R.string.add_another_voice),
				vActivity);
		
		// Lets start the manual typing
		Intent mIntent = new Intent(this, SlaterMain.class);
		mIntent.setAction("com.alnerio.slater.SlaterMain.MANUAL_SEARCH");
		PendingIntent mActivity = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.ic_stat_add,
				getString(R.string.add_another_type),
				mActivity);

		
		builder.setContentIntent(vresultPendingIntent);
	}
	
	/**
	 * Returns null when the file cannot be decoded, because outWidth then stays at or below zero.
	 * The first decode only reads the bounds.
	 */
	private Bitmap loadThumbnail(String imagePath) {
		Bitmap thumb = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
	    // Decode external image for thumbnail size only
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, o);
	    int thumbSize = 208; // Use a standard fixed thumbnail size
	    if (o.outWidth > 0) {
	    	o.inJustDecodeBounds = false;
	    	// For example, an image 1000 pixels wide gives 1000 / 208 = 4. Images narrower than
	    	// 208 give 0, which BitmapFactory treats as 1, so they load at full size.
	    	o.inSampleSize = o.outWidth / thumbSize;
	    	thumb = BitmapFactory.decodeFile(imagePath, o);
	    }
	    return thumb;
	}
	
	private void processSlate(SlateData slate) {
		
		String option = slate.getOption();
		String searchText = slate.getText();

		// Nothing happens when the option or the search text is null or empty. The slate is then
		// neither marked busy nor saved.
		if ((option != null) && (searchText != null) && (option.length() != 0) && (searchText.length() != 0)) {
			// Kick the UI to add a progress bar on the slate
			slate.setBusiness(true);
		    // The busy flag is shown to the UI before the searches run. It is cleared afterwards
		    // whether or not there are results.
		    sendUpdateBroadcast();

			SlaterMain.SearchType[] searchTypes = SlaterMain.parseSearchTypes(option);
			int bestCode = 0; 
			String searchsum = "";
			String title = null;
			
			// Run each search in turn
			for (SlaterMain.SearchType searchType: searchTypes) {
				// With several search types, any success wins: once a searcher returns 1, later
				// failures no longer change bestCode or title. Without a success, the last searcher's
				// code and title are kept. For example, returns of 2, 1, 0 give bestCode 1 and a null
				// title, while 2, 0 give bestCode 0 and the second searcher's title.
				ISearcher searcher = searchType.createSearcher();
				int code = searcher.search(searchText, this, slate.getSlateId());
				// A search has been found - choose the best results
				if (code == 1) {
					// If it succeeded then just clear the title
					bestCode = code;
					title = null;
				} else if (bestCode != 1) {
					// If the previous value was not a success then just take the latest failure to return
					bestCode = code;
					title = searcher.getTitle(); 
					// And output a log message just in case we want to search again.
					Log.d("SLATER", "Service found error "+bestCode+" "+title);
				}
				// Always take the latest summary
				searchsum = searcher.getSummary();
				// option ends up as the last searcher's name, so the "option" field posted below
				// is that name, not the original option string.
				option = searcher.getName();
			}
		    // We have finished
		    slate.setBusiness(false);

			// Save the result
			boolean recordable = slate.hasResults();
			// Without results nothing is saved and no second broadcast is sent, so the slate keeps
			// its loaded state.
			if (recordable) {
				// Credit is used only while title is still null: a search succeeded, no search
				// type was parsed, or the failing searcher gave no title. Setting it to "" keeps
				// the equalsIgnoreCase checks below from meeting null.
				if (title == null) {
					// Attempt to consume
					SlaterMain.consumeCredit(this, 1);	// One search used
					title = "";
				}
				// Try and determine the result
				int result;
				// 1 is a success. 2 needs bestCode 0 with one of the listed titles. Anything else is
				// 0, which leaves the slate to be retried.
				if (bestCode == 1) {
					result = 1;
				} else if ((bestCode == 0) &&
						((title.equalsIgnoreCase("UF")) ||
						(title.equalsIgnoreCase("FB")) ||
						(title.equalsIgnoreCase("EF")) ||
						(title.equalsIgnoreCase("CO")) ||
						(title.equalsIgnoreCase("AP")))) {
					result = 2;
				} else {
					result = 0; // Retry might not help anyway.
				}

				// Check if we should log the details back to the server
				if (result != 0) {
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						String nval = result + "";
						nameValuePairs.add(new BasicNameValuePair("result", nval));
						nameValuePairs.add(new BasicNameValuePair("search", searchText));
						nameValuePairs.add(new BasicNameValuePair("option", option));
						nameValuePairs.add(new BasicNameValuePair("folder", slate.getSlateId()));
						if (searchsum != null) {
							nameValuePairs.add(new BasicNameValuePair("pages", searchsum));
						}
						if (title != null) {
							nameValuePairs.add(new BasicNameValuePair("failReason", title));
						}
						
						// Identify the device
						try {
							String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
							nameValuePairs.add(new BasicNameValuePair("user", deviceID));
						} catch (Exception xc) {
							// Ignore if we can't collect the device ID
						}
			
						// Include the SDK and build date
						String other = "";
						try {
							other = "sdk: "+(new Integer(Build.VERSION.SDK_INT)).toString();
						} catch (Exception ex) {
							// Whatever we should still log
						}
						try {
							other += " lang: "+getResources().getConfiguration().locale.getISO3Language();
						} catch (Exception x) {
							// Whatever we should still log
						}
						Date date= new Date();
						DateFormat f = new DateFormat();
						other += " date: "+f.format("dd/MM/yy h:mmaa", date.getTime()).toString();
						try {
			                PackageInfo pInfo = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			                other += " version: ";
			                // Track if this is pro or free app version
			                if (packageName.contains("pro")) {
			                	other += "P";
			                }
			                other += pInfo.versionName;
			            }catch(Exception e){}
			            nameValuePairs.add(new BasicNameValuePair("other", other));

						// This call runs before saveResult, so a slow post delays the saved result
						// and the UI update.
						postToServer(nameValuePairs, "/slaterbase");
				}
				
				slate.saveResult(result, title);

				// Inform the UI of the result
				sendUpdateBroadcast();
			}
		}
	}
	
	private void sendUpdateBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.alnerio.slater.SlaterMain.UPDATE_APP");
		sendBroadcast(intent);
	}
	
	final void scanSlates() {
		// Now scan the slates path and collect up anything outstanding
		File slaterPath = new File(slateDir);
		if (slaterPath != null) {
			File[] slates = slaterPath.listFiles();
			if (slates != null) {
				boolean found = false;
				for (int i = 0; i < slates.length; i++) {
					// Connectivity and the Wi-Fi preference are checked again for every slate, so
					// losing the network during a scan stops the work for the remaining slates.
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String key = "prefLimitToWifi";
					boolean wifionly = prefs.getBoolean(key, false);
					
					if ((activeNetInfo != null) && activeNetInfo.isConnected()) {
						if ((activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)||
							(!wifionly)) {
							if (slates[i].isDirectory()) {
								String slateid = slates[i].getName();
								SlateData slate = new SlateData(slateid, this);
								// First load the results
								if (slate.loadResults()) {
									// Is there any work to do?
									if (slate.getResult() == 0) {
										// Does the user have enough credit left?
										if (SlaterMain.getRemainingCredit(this) <= 0) {
											// Out of credit: the event is tracked, the
											// notification is shown only once while the
											// "outofcredit" preference stays true, and any busy
											// flag is cleared.
											try {
												tracker.trackEvent("IAB", "outofcredit", null, 0);
											} catch (Exception ex) {}
											Log.w("SLATER", "Not enought credit - skipping work");
											SharedPreferences settings;
								            settings = PreferenceManager.getDefaultSharedPreferences(SlaterService.this);
											// If we already have the outofcredit flag set
											// then don't bother showing the message again
											if (!settings.getBoolean("outofcredit", false)) {
												showOutOfCreditNotification();
												SharedPreferences.Editor editor = settings.edit();
												editor.putBoolean("outofcredit", true);
												// Apply the edits!
												editor.commit();
											}
											if (slate.getBusiness()) {
												// Unwind any business from before.
												slate.setBusiness(false);
											}
											// Ends the whole scan, not just this slate, so no
											// later slate is processed either.
											break;
										}
										found = true;
										// Now process this slate
										processSlate(slate);
									}
									// Clears a busy flag left over from an interrupted run, so the
									// UI does not keep showing progress.
									if (slate.getBusiness()) {
										// Unwind any business from before.
										slate.setBusiness(false);
									}
								}
							}
						}
					}
				}
				// Notifications are raised only when at least one slate was processed in this
				// scan, SlaterMain is not active, and the notification preference, which defaults
				// to on, is set.
				if (found) {
					// Get notification prefs
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					if ((notificationsAllowed()) && (prefs.getBoolean("prefEnableNotifications", true))) {
						showNotifications();
					}
				}
			}
		}
	}
	
	private boolean notificationsAllowed() {
		// Time to decide if we should annoy the user rather than just updating the UI
		// If we still have SLater in the foreground then we should assume the user knows
		return (!SlaterMain.isActive());
	}
	
	private void showNotifications() {
		// If we are notifying then we need to find all the slates
		File dir = new File(slateDir);
		// Lets collect all the slates that are not seen but have been searched
		ArrayList<SlateData> mSearchResults = new ArrayList<SlateData>();
		NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle();
		StringBuilder resultList = new StringBuilder();
		int slateCount = 0;
		SlateData firstSlate = null;
		File[] children = dir.listFiles();
		if (children  != null) {
			for (int i = 0; i < children.length; i++) {
				// Get filename of file or directory
				if (children[i].isDirectory()) {
					String slateid = children[i].getName();
					if (slateid != null) {
						SlateData slate = new SlateData(slateid, this);
						// Load the result to see if it has been seen or is free
						if (slate.loadResults() && !slate.getSeen() && (slate.getResult() != 0)) {
							mSearchResults.add(slate);
							// Keep track of the first found slate
							if (firstSlate == null) {
								firstSlate = slate;
							}
							// Make a string first line for each seen slate
							String myText = slate.findSearchSummary();
							if (myText == null) {
								myText = SlaterMain.describeSearchTypes(slate.getOption(), this);
							}
							bigStyle.addLine(Html.fromHtml(
								"<b>"+slate.getText()+"</b> "+myText));
							if (resultList.length() > 0) {
								resultList.append(", ");
							}
							resultList.append(slate.getText());
							slateCount++;
						}
					}
				}
			}
		}
		Log.d("SLATER", "Notifications: "+slateCount);
		// Only notify if there is something to relate
		if (slateCount != 0) {
			// If we have a single result then show the normal display, if multiple
			// we should use the summarised interface.
			String messageTitle;
			if (slateCount == 1) {
				messageTitle  = "N"+"ew SLater result";
			} else {
				messageTitle = slateCount+" new SLater results";
			}
			
			NotificationCompat.Builder notificationBuilder = new  NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_sl)
			.setContentTitle(messageTitle)
			.setTicker(messageTitle)
			.setContentText(resultList.toString());
			boolean imageStyleSet = false;
			notificationBuilder.setAutoCancel(true);
			
			// Mark the slates as seen through the intent filters
			    Intent seenIntent = new Intent(this, IntentFilters.class);
			    seenIntent.setAction("com.alnerio.slater.IntentFilters.SEEN");
				// Uses request code 0 and no flags, with its own SEEN action.
				PendingIntent seenPendingIntent = PendingIntent.getActivity(this, 0, seenIntent, 0);

				notificationBuilder.setDeleteIntent(seenPendingIntent);
			
			NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
			Intent deepIntent = new Intent(this, SlaterMain.class);
			// A single result gets a custom style, while several results share the inbox-like
			// summary with one wear page per slate.
			if (slateCount == 1) {
				// Make the logo that of the page/website
				ArrayList<String> imagePaths = firstSlate.listImagePaths();
				Bitmap image = null;
				if (imagePaths.size() > 0) {
					// Load the first one only thumbnail
					image = loadThumbnail(imagePaths.get(0));
				 	if (image != null) {
				 		// Make the logo that of the page/website
				 		wearableExtender.setBackground(image);
				 	}
					// Image searches get a page for each picture
					if (firstSlate.getOption().contains(SlaterMain.SearchType.BING_IMAGE.name())) {
						// Extra wear pages use image indices 1 to 5 only. With 8 images, pages
						// come from indices 1 to 5; index 0 is already used as the background.
						ArrayList<Notification> pages = new ArrayList<Notification>();
						// Incude the image paths in list (as long as its within limits
						for (int k=0; k<imagePaths.size(); k++) {
							// Skip the root image as we have already used it
							if (k == 0) {
								continue;
							}
							// Validate less than a maximal number of images
							if (k > 5) {
								break;
							}
							// Make a standard style for the picture
							Bitmap im = loadThumbnail(imagePaths.get(k));
							if (im != null) {
								NotificationCompat.BigPictureStyle page = new NotificationCompat.BigPictureStyle();
								page.bigPicture(im);
								// Give the picture a title
								page.setBigContentTitle(firstSlate.getText());
								// Make a notification from the standard style
								pages.add(new NotificationCompat.Builder(this)
								.setStyle(page)
								.build());
							}
						}
						// Drop these into the pages
						wearableExtender.addPages(pages);
						NotificationCompat.BigPictureStyle bs = new NotificationCompat.BigPictureStyle();
						// Create a more detailed style from the root image
						bs.bigPicture(image);
						String myText = firstSlate.findSearchSummary();
						if (myText == null) {
							myText = SlaterMain.describeSearchTypes(firstSlate.getOption(), this);
						}
						bs.setSummaryText(myText);
						bs.setBigContentTitle(firstSlate.getText());
						
						// Once the image style is set, imageStyleSet is set to true so the text
						// style below is skipped.
						notificationBuilder.setStyle(bs);
						
						// Make a note thats its an image slate so we don't do any summary cards
						imageStyleSet = true;
				 	}
				}
				// Check if we have done image -> picture look
				if (!imageStyleSet) {
				 	// Otherwise just dump the slate summary as the main content for the notification
				 	NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
					// Attach the summary or search type
					String myText = firstSlate.findSearchSummary();
					if (myText == null) {
						myText = SlaterMain.describeSearchTypes(firstSlate.getOption(), this);
					}
					textStyle.bigText(myText);
				 	// Add the search type as the content text
				 	textStyle.setSummaryText(SlaterMain.describeSearchTypes(firstSlate.getOption(), this));
				 	// Add the slate as the title so it doesn't get lost
					textStyle.setBigContentTitle(firstSlate.getText());
					notificationBuilder.setStyle(textStyle);
				}
				 	
			 	// Make a deep link back to the main screen with view
				deepIntent.setAction("com.alnerio.slater.SlaterMain.VIEW");
				// Tag the intent with the slate id
				deepIntent.putExtra("SLATE_ID", firstSlate.getSlateId());
			} else {
				// Multiples
				bigStyle.setBigContentTitle(messageTitle);
				
				// Dump the style into the notification
				notificationBuilder.setNumber(slateCount);
				notificationBuilder.setStyle(bigStyle);
				
				ArrayList<Notification> pages = new ArrayList<Notification>();
				// The wear background comes from the first slate whose first image loads as a
				// thumbnail.
				boolean logomade = false;
				for (SlateData slate: mSearchResults) {
					// Get the thumbnail only for the first one
					if (!logomade) {
						ArrayList<String> imagePaths = slate.listImagePaths();
						Bitmap image = null;
						if (imagePaths.size() > 0) {
							image = loadThumbnail(imagePaths.get(0));
							if (image != null) {
								// Set the wearable page to this image
					 			wearableExtender.setBackground(image);	
					 			logomade = true;
							}
						}
					}
					// if there is an image for this slate then dump it as a page otherwise its text
					if ((slate.getOption().contains(SlaterMain.SearchType.BING_IMAGE.name()))) {
						// For image searches, the second image is used if there is one, otherwise
						// the first. If no thumbnail loads, the slate falls through to a text
						// page.
						ArrayList<String> imagePaths = slate.listImagePaths();
						String selection = null;
						if (imagePaths.size() > 0) {
							// Attempt to use the second image
							selection = imagePaths.get(0);
						}
						if (imagePaths.size() > 1) {
							selection = imagePaths.get(1);
						}
						Bitmap selected = null;
						if (selection != null) {
							selected = loadThumbnail(selection);
						}
						if (selected != null) {
							NotificationCompat.BigPictureStyle page = new NotificationCompat.BigPictureStyle();
							page.bigPicture(selected);
							page.setBigContentTitle(slate.getText());
							pages.add(new NotificationCompat.Builder(this)
								.setStyle(page)
								.build());
					 		continue;
					 	}
					}
					// Look to get the first description
					String myText = slate.findSearchSummary();
					// A slate without a search summary gets no wear page.
					if (myText != null) {
						NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle(); 
					 	
						// Attach the slate as the title so it doesn't get lost
						textStyle.setBigContentTitle(slate.getText());
						textStyle.bigText(myText);
						
						pages.add(new NotificationCompat.Builder(this)
							.setStyle(textStyle)
							.build());
					}
				}
				wearableExtender.addPages(pages);
			}
			
			// Add the standard actions
			addNotificationActions(notificationBuilder, wearableExtender, deepIntent);

			// Get an instance of the notification manager
			NotificationManagerCompat manager = NotificationManagerCompat.from(this);
			// Build the notification and issue it with the notification manager.
			manager.notify(100, notificationBuilder.build());
		}
	}
	
	private void showAddSlateNotification() {
		String messageTitle = getResources().getString(R.string.add_new_slate);
		String messageDetail = getResources().getString(R.string.add_new_slate_text);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_sl)
			.setContentTitle(messageTitle)
			.setContentText(messageDetail)
			.setOngoing(true);
		
		NotificationCompat.WearableExtender	wearableExtender = new NotificationCompat.WearableExtender();
		// Let the user add a slate through either voice or type
		Intent deepIntent = new Intent(this, SlaterMain.class);
		deepIntent.setAction("com.alnerio.slater.SlaterMain.MANUAL_SEARCH");
		 	
		// Add the standard actions
		addNotificationActions(notificationBuilder, wearableExtender, deepIntent);

		// Get an instance of the notification manager
		NotificationManagerCompat manager = NotificationManagerCompat.from(this);
		// Build the notification and issue it with the notification manager.
		manager.notify(101, notificationBuilder.build());
	}
	
	private void showOutOfCreditNotification() {
		String messageTitle = getResources().getString(R.string.out_of_credit);
		String messageDetail = getResources().getString(R.string.out_of_credit_text);
		
		Intent deepIntent = new Intent(this, SlaterMain.class);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_sl)
			.setContentTitle(messageTitle)
			.setContentText(messageDetail)
			.setAutoCancel(true);

   	 	// This ensures that navigating backward from the Activity
   	 	// leads out of your application to the Home screen.
   	 	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
   	 	// Adds the back stack for the Intent
   	 	stackBuilder.addParentStack(SlaterMain.class);
   	 	// Adds the Intent to the top of the stack
   	 	stackBuilder.addNextIntent(deepIntent);
   	 	// Gets a PendingIntent containing the entire back stack
   	 	PendingIntent resultPendingIntent =
   	 	        stackBuilder.getPendingIntent(
   	 	            0,
   	 	            PendingIntent.FLAG_UPDATE_CURRENT
   	 	        );
		notificationBuilder.setContentIntent(resultPendingIntent);

		 // Get an instance of the notification manager
		 NotificationManagerCompat manager = NotificationManagerCompat.from(this);
		 // Build the notification and issue it with the notification manager.
		 manager.notify(102, notificationBuilder.build());
	}
	
	// Posts the given form data to the server; failures are ignored
	public int postToServer(ArrayList<NameValuePair> nameValuePairs, String apiCall) {
		int ret = 0;
		
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			try {
				// The connection attempt is limited to 2000 ms.
				HttpConnectionParams.setConnectionTimeout(httpParams,
					   2000);
				HttpConnectionParams.setSoTimeout(httpParams, 20);
			} catch (Exception e) {
				return ret;
			}

		    HttpPost httppost = new HttpPost("https://backend.example"+apiCall);
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		    try {
				// A timeout, like any other failure here, is dropped, and the method still returns
				// 0.
				httpclient.execute(httppost);
		    } catch (SocketTimeoutException ms) {
		    	// just abort - don't want to wait any longer
		    }
		} catch (Exception ex) {
			// Ignore any failure to send
		}
		return ret;
	}
	
}
