/*
 * Exercises each screen through Robolectric: it builds activities, clicks views and dialog
 * buttons, and reads back the started intents, dialogs, preferences and logged ad requests. Async
 * tasks are forced to run inside execute, so a launch returns with its config fetch already done.
 * The fetch reaches the local config server in tests that call fetched(), and also in any later
 * test of the same run, because ConfigServer keeps its server running once started.
 * OfferWall.configUrl is shared static state, so tests that point it elsewhere have it put back in
 * @After.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.startapp.android.publish.StartAppAd;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The screens: each screen opened as Android opens it, its views clicked, its results read back. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	/**
	 * Kept so that restoreConfigUrl can undo tests that point the static URL at another port.
	 */
	String offers = OfferWall.configUrl;

	/** The config fetch and the picture download run to the end inside execute(). */
	@Before public void runTasksInPlace()
	{
		// Runs each task on the calling thread, so the fetch and its stores finish before launch()
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After public void restoreConfigUrl()
	{
		OfferWall.configUrl = offers;
	}

	LauncherActivity launch()
	{
		return Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	/** A launch whose config fetch reached the config stand-in. */
	LauncherActivity fetched() throws Exception
	{
		ConfigServer.start();
		return launch();
	}

	/** The config that the config stand-in serves. */
	JSONObject config() throws Exception
	{
		// A relative path, so the run must start in the project root.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/offers/config.json")), "UTF-8"));
	}

	int ads()
	{
		// Counts only the logged showAd requests under the ad tag; loadAd and showSplash lines are
		// not counted.
		return (int) ShadowLog.getLogsForTag(StartAppAd.TAG).stream().filter(l -> l.msg.startsWith("showAd")).count();
	}

	Intent started()
	{
		// Takes the next started activity off the recorded list, so each call sees a later start,
		// or null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	String startedClass()
	{
		return started().getComponent().getClassName();
	}

	AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String title()
	{
		return shadowOf(dialog()).getTitle().toString();
	}

	void press(int button)
	{
		// Idling lets whatever the click posts to the main thread, such as a new dialog or a
		// started activity, happen before the test checks.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	@Test public void launcherShowsButtonsAndIconRowsThatOpenTheirPages()
	{
		LauncherActivity a = launch();
		assertEquals("Start About Share", text(a.findViewById(R.id.button1)) + " " + text(a.findViewById(R.id.button2)) + " " + text(a.findViewById(R.id.button3)));
		// Each of the three icon rows holds four children.
		for(int row : new int[]{R.id.ads, R.id.ads2, R.id.ads3})
			assertEquals(4, ((LinearLayout) a.findViewById(row)).getChildCount());
		((LinearLayout) a.findViewById(R.id.ads2)).getChildAt(1).performClick();
		assertEquals("market://details?id=us.flash.alert.flashalerts.calls.sms", started().getDataString());
		a.findViewById(R.id.button1).performClick();
		assertEquals(MainActivity.class.getName(), startedClass());
	}

	@Test public void launchPromptsRateUntilRatedThenMoreAppsThenAnAd()
	{
		// Trace: launch 1 shows no dialog. Launches 2 and 3 ask the rate Question, where negative
		// gives ad 1 and positive stores rateDoneKey and opens this app's page. Launch 4 asks More
		// apps, where positive stores moreAppsDoneKey. Launch 5 opens no dialog and gives ad 2.
		launch();
		assertNull(dialog());
		launch();
		assertEquals("Question", title());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, ads());
		launch();
		assertEquals("Question", title());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean(LauncherActivity.rateDoneKey, false));
		assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
		launch();
		assertEquals("More apps", title());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean(LauncherActivity.moreAppsDoneKey, false));
		assertEquals("market://search?q=pub:ExamplePublisher", started().getDataString());
		AlertDialog last = dialog();
		launch();
		// The same dialog object means the fifth launch opened no new one.
		assertSame(last, dialog());
		assertEquals(2, ads());
	}

	@Test public void shareSendsThisAppsStoreLinkThroughAChooser()
	{
		launch().findViewById(R.id.button3).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
		assertEquals("Caller Name Announcer", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("market://details?id=" + app.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void aboutOpensAnOfferScreenAfterTheFetchAndAnAdWithoutIt() throws Exception
	{
		// Nothing answers on port 1, so the fetch fails and the About dialog's positive button
		// gives an ad instead of starting a screen.
		OfferWall.configUrl = "http://127.0.0.1:1/config.json";
		launch().findViewById(R.id.button2).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, ads());
		assertNull(started());
		OfferWall.configUrl = offers;
		fetched().findViewById(R.id.button2).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// After a successful fetch either offer screen may open, so both are accepted.
		assertTrue(Arrays.asList(OfferWall.class.getName(), Fullscreen.class.getName()).contains(startedClass()));
	}

	@Test public void configFetchStoresEveryOfferAndSetsDownload() throws Exception
	{
		fetched();
		JSONObject config = config();
		// Every key of all four arrays must hold the same string the served JSON has under it.
		for(String[] keys : new String[][]{OfferWall.offerKeys, OfferWall.nameKeys, OfferWall.packageKeys, OfferWall.timeKeys})
			for(String key : keys)
				assertEquals(config.getString(key), prefs.getString(key, null));
		assertTrue(prefs.getBoolean("download", false));
	}

	@Test public void anEmptyValueAMissingKeyOrNoServerStoresNothing() throws Exception
	{
		JSONObject config = config();
		File json = new File(folder.getRoot(), "config.json");
		// Port 0 takes a free port, read back to build the URL, so this server cannot clash with
		// the shared one.
		HttpServer server = ConfigServer.serve(folder.getRoot(), 0);
		OfferWall.configUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json";
		// Two broken configs: one with name1 empty, one with time2 removed; each must store
		// download false and not even the first offer's key.
		JSONObject empty = new JSONObject(config.toString()).put("name1", "");
		config.remove("time2");
		for(JSONObject broken : Arrays.asList(empty, config))
		{
			Files.write(json.toPath(), broken.toString().getBytes("UTF-8"));
			launch();
			// The default true makes this pass only when the launch stored download as false, not
			// when it left the key unset.
			assertFalse(prefs.getBoolean("download", true));
			assertFalse(prefs.contains(OfferWall.offerKeys[0]));
		}
		server.stop(0);
		// With the server stopped the request fails, and download must again be stored as false.
		launch();
		assertFalse(prefs.getBoolean("download", true));
		assertFalse(prefs.contains(OfferWall.offerKeys[0]));
	}

	@Test public void optionsMenuAboutShowsAnAdAndMoreAppsOpensTheStoreSearch()
	{
		List<Class<? extends Activity>> screens = Arrays.asList(LauncherActivity.class, MainActivity.class, AdvancedSettings.class);
		for(Class<? extends Activity> screen : screens)
		{
			Activity a = Robolectric.buildActivity(screen).setup().get();
			shadowOf(a).clickMenuItem(R.id.action_settings2);
			press(AlertDialog.BUTTON_NEGATIVE);
			shadowOf(a).clickMenuItem(R.id.action_settings);
			assertTrue(started().getDataString().startsWith("market://search?q=pub:"));
		}
		// One ad per screen from the About item's negative button, three in all.
		assertEquals(3, ads());
	}

	@Test public void settingsTogglesStoreTheirKeysAndKeepSmsTextWithSender()
	{
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		ToggleButton call = m.findViewById(R.id.toggleButton1), sms = m.findViewById(R.id.toggleButton2),
				sms2 = m.findViewById(R.id.toggleButton3), silent = m.findViewById(R.id.toggleButton4);
		// All four toggles start checked when nothing is stored.
		assertTrue(call.isChecked() && sms.isChecked() && sms2.isChecked() && silent.isChecked());
		call.performClick();
		silent.performClick();
		sms.performClick();
		// Turning sms off also unchecks sms2 and stores both as false; turning sms2 on again
		// checks sms and stores both as true.
		assertFalse(sms2.isChecked() || prefs.getBoolean("sms2", true) || prefs.getBoolean("sms", true));
		sms2.performClick();
		assertTrue(sms.isChecked() && prefs.getBoolean("sms", false) && prefs.getBoolean("sms2", false));
		assertFalse(prefs.getBoolean("call", true) || prefs.getBoolean("silent", true));

		// A new MainActivity reads the stored values back into its toggles.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(((ToggleButton) again.findViewById(R.id.toggleButton1)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.toggleButton3)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.toggleButton4)).isChecked());
		again.findViewById(R.id.button1).performClick();
		assertEquals(AdvancedSettings.class.getName(), startedClass());
		assertTrue(again.isFinishing());
	}

	@Test public void settingsPromptsCycleFullScreenAdRateOfferWall()
	{
		// Stores what a fetch would leave, download true and a first package, which the offer
		// screens read.
		prefs.edit().putBoolean("download", true).putString(OfferWall.packageKeys[0], "com.example.offers.blueplanet").commit();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		View sms2 = m.findViewById(R.id.toggleButton3);
		// Successive sms2 clicks here bring prompts in turn: first the full-screen offer, then an
		// ad, and after the info dialog closes, the offer list.
		sms2.performClick();
		assertEquals(Fullscreen.class.getName(), startedClass());
		sms2.performClick();
		assertEquals(1, ads());
		m.findViewById(R.id.info2).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Question", title());
		sms2.performClick();
		assertEquals(OfferWall.class.getName(), startedClass());
	}

	@Test public void advancedSettingsStoreChoicesAndOpenTtsSettings()
	{
		AdvancedSettings a = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
		a.findViewById(R.id.toggleButton1).performClick();
		a.findViewById(R.id.toggleButton2).performClick();
		assertFalse(prefs.getBoolean("battery", true) || prefs.getBoolean("unknown", true));
		a.findViewById(R.id.button1).performClick();
		shadowOf(dialog()).clickOnItem(3);
		// Choosing item 3 of the repeats list stores 3, and the list then reopens with that item
		// checked.
		assertEquals(3, prefs.getInt("repeats", 0));
		a.findViewById(R.id.button1).performClick();
		assertEquals(3, dialog().getListView().getCheckedItemPosition());
		a.findViewById(R.id.button2).performClick();
		// The seconds list opens on index 1 when nothing is stored.
		assertEquals(1, dialog().getListView().getCheckedItemPosition());
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(2, prefs.getInt("seconds", 1));

		a.findViewById(R.id.button3).performClick();
		// With activity checks off, this explicit target counts as started even though nothing
		// resolves it.
		assertEquals("com.android.settings.TextToSpeechSettings", startedClass());
		ResolveInfo tts = new ResolveInfo();
		tts.activityInfo = new ActivityInfo();
		tts.activityInfo.packageName = "com.android.settings";
		tts.activityInfo.name = "TtsSettings";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.settings.TTS_SETTINGS"), tts);
		shadowOf(app).checkActivities(true);
		// Once the TTS_SETTINGS action resolves and checks are on, the click is expected to start
		// that action instead.
		a.findViewById(R.id.button3).performClick();
		assertEquals("com.android.settings.TTS_SETTINGS", started().getAction());

		a.findViewById(R.id.button4).performClick();
		assertEquals(MainActivity.class.getName(), startedClass());
		assertTrue(a.isFinishing());
	}

	@Test public void fullScreenShowsTheFirstOfferAndInstallOpensItsPage() throws Exception
	{
		fetched();
		Fullscreen f = Robolectric.buildActivity(Fullscreen.class).setup().get();
		assertEquals("Blue Planet", text(f.findViewById(R.id.title)));
		assertEquals("Watch the planet turn, day and night.", text(f.findViewById(R.id.description)));
		// The icon must be the 96 px wide picture served for the first offer.
		assertEquals(96, ((BitmapDrawable) ((ImageView) f.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
		f.findViewById(R.id.button1).performClick();
		assertEquals("market://details?id=com.example.offers.blueplanet", started().getDataString());
		assertTrue(f.isFinishing());
		Fullscreen closed = Robolectric.buildActivity(Fullscreen.class).setup().get();
		// A second Fullscreen's close button finishes that screen too.
		closed.findViewById(R.id.close).performClick();
		assertTrue(closed.isFinishing());
	}

	@Test public void offerWallListsTheOffersAndOpensTheTappedOnesPage() throws Exception
	{
		fetched();
		ListView list = Robolectric.buildActivity(OfferWall.class).setup().get().findViewById(R.id.list);
		assertEquals(3, list.getCount());
		// getView builds row 2 directly, so its texts can be read without a layout pass.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Red Racer", text(row.findViewById(android.R.id.text1)));
		assertEquals("Race through the red desert.", text(row.findViewById(android.R.id.text2)));
		// A click at position 2 picks packageKeys[2] for the link.
		list.performItemClick(row, 2, 2);
		assertEquals("market://details?id=com.example.offers.redracer", started().getDataString());
	}
}
