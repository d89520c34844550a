/*
 * Tests the options menu, the fireworks selection screen, the Back key and the ad banner and
 * offer. Each test reaches Main through Phone.start without the splash. Outcomes are read from
 * preferences, menu items, toasts, dialogs or pixels of the frames Phone posts. The surface is
 * ended after every test so the game thread does not outlive it.
 */
package fireworks.ndroidz.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import fireworks.ndroidz.com.controllers.GameController;
import fireworks.ndroidz.com.controllers.SettingsManager;

import java.util.BitSet;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The options menu, the selection screen, the Back key and the ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	/**
	 * Box i stands for type i, whose preference nibble begins at bit 28 - 4i.
	 */
	private static final int[] BOXES = { R.id.fw1, R.id.fw2, R.id.fw3, R.id.fw4, R.id.fw5, R.id.fw6, R.id.fw7, R.id.fw8 };

	@After
	public void endSurface() {
		// Ending the surface stops the controller's thread before the next test starts.
		Phone.end();
	}

	private static void click(Main main, int box) {
		main.findViewById(box).performClick();
	}

	@Test
	public void aChosenBackgroundIsShownAtOnceAndKeptForTheNextStart() throws Exception {
		Main main = Phone.start(false);
		shadowOf(main).clickMenuItem(R.id.bg_item_05);
		int bg05 = Phone.colour(R.drawable.bg05);
		// Pixel (5, 5) shows the background; it is compared with the centre colour of bg05 while
		// frames are polled for up to 2 s.
		assertTrue(Phone.await(f -> f.getPixel(5, 5) == bg05, 2000));
		Phone.end();
		// A fresh start reads the stored choice, so the same colour must appear without choosing
		// it again.
		Phone.start(false);
		assertTrue(Phone.await(f -> f.getPixel(5, 5) == bg05, 2000));
	}

	@Test
	public void selectionKeepsOneToFourTypesAndBackFiresOnlyTheChosenOnes() throws Exception {
		Main main = Phone.start(false);
		shadowOf(main).clickMenuItem(R.id.select_fireworks);
		for (int i = 0; i < 8; i++) {
			// By default the first four boxes are checked.
			assertEquals(i < 4, ((CheckBox) main.findViewById(BOXES[i])).isChecked());
		}
		// The options menu is refused while the selection screen is shown.
		assertFalse(main.onPrepareOptionsMenu(new MenuBuilder(main)));
		// A fifth type is refused: the box unchecks itself and a toast explains why.
		click(main, R.id.fw5);
		assertFalse(((CheckBox) main.findViewById(R.id.fw5)).isChecked());
		assertEquals("Please select max. 4 types of fireworks", ShadowToast.getTextOfLatestToast());
		// Unchecking fw1 to fw3 works, but fw4 stays checked because the selection may not become
		// empty.
		for (int i = 0; i < 4; i++) {
			click(main, BOXES[i]);
		}
		assertTrue(((CheckBox) main.findViewById(R.id.fw4)).isChecked());
		click(main, R.id.fw6);
		// With fw4 (type 3) and fw6 (type 5) chosen, the nibbles at bits 16 and 8 give 0x000f0000
		// | 0x00000f00 = 0x000f0f00.
		assertEquals(0x000f0f00, Phone.prefs().getInt(Main.PREFS_SELECTED_FW, 0));

		// On the selection screen, Back returns to the main view instead of finishing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		// Syncing gives the new game view its surface before the tap.
		Phone.sync(main);
		Phone.touch(main, 160, 300, 0);
		// The burst at the tap must show the first-frame colour of one of the two chosen types.
		Predicate<Integer> chosen = c -> c == Phone.colour(R.drawable.fw4_01) || c == Phone.colour(R.drawable.fw6_01);
		assertTrue(Phone.await(f -> chosen.test(f.getPixel(160, 300)), 3000));
		assertTrue(main.onPrepareOptionsMenu(new MenuBuilder(main)));
	}

	@Test
	public void selectionIsStoredAsOneNibblePerTypeForAllEight() throws Exception {
		Main main = Phone.start(false);
		for (int i = 0; i < 8; i++) {
			// Type i alone is 1 << (28 - 4i): i = 0 sets bit 28 and i = 7 sets bit 0. One bit of
			// the nibble is enough for getSelectedFW to report the type.
			Phone.prefs().edit().putInt(Main.PREFS_SELECTED_FW, 1 << (28 - 4 * i)).commit();
			BitSet one = new BitSet();
			one.set(i);
			assertEquals(one, Main.getSelectedFW());
		}
		// Starts with only type 0 selected.
		Phone.prefs().edit().putInt(Main.PREFS_SELECTED_FW, 0xf0000000).commit();
		shadowOf(main).clickMenuItem(R.id.select_fireworks);
		for (int i = 1; i <= 8; i++) {
			// Each round checks the next box before unchecking the previous one, so the selection
			// never empties. At i = 8 it wraps to box 0 and expects 0xf << 28 again.
			click(main, BOXES[i % 8]);
			click(main, BOXES[i - 1]);
			assertEquals(0xf << (28 - 4 * (i % 8)), Phone.prefs().getInt(Main.PREFS_SELECTED_FW, 0));
		}
	}

	@Test
	public void backEndsTheActivityAndOtherKeysKeepTheirDefault() throws Exception {
		Main main = Phone.start(false);
		// A key other than Back keeps the default result (false) and does not finish the activity.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void eachToggleNamesItsNextActionAndWritesTheInverseToPrefsAndController() throws Exception {
		Main main = Phone.start(false);
		GameController game = Phone.controller(main);
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		// These are parallel arrays by index: menu item, preference key, title pair and icon pair.
		// Only the first two items have icons.
		int[] items = { R.id.sound, R.id.enable_auto, R.id.count, R.id.wallpaper_mode };
		String[] keys = { Main.PREFS_SOUND, Main.PREFS_AUTO_FIRE, Main.PREFS_COUNT_DOWN, Main.PREFS_WALLPAPER_MODE };
		int[][] titles = { { R.string.sound_on, R.string.sound_off }, { R.string.auto_on, R.string.auto_off },
				{ R.string.count_on, R.string.count_off }, { R.string.wallpaper_mode_on, R.string.wallpaper_mode_off } };
		int[][] icons = { { R.drawable.menu_icon_sound_on, R.drawable.menu_icon_sound_off },
				{ R.drawable.menu_icon_autofire_on, R.drawable.menu_icon_autofire_off } };
		// Sound starts on; auto fire, countdown and wallpaper mode start off.
		boolean[] start = { true, false, false, false };
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 4; i++) {
				// Every item was toggled once in round 0, so round 1 expects each starting state
				// flipped.
				boolean on = start[i] ^ round == 1;
				MenuItem item = menu.findItem(items[i]);
				// The title names the next action: with sound on, the item reads sound_off.
				assertEquals(main.getString(titles[i][on ? 1 : 0]), item.getTitle().toString());
				if (i < 2) {
					// The icon is checked at pixel (16, 16) against the centre colour of the
					// expected drawable.
					assertEquals(Phone.colour(icons[i][on ? 1 : 0]),
							((BitmapDrawable) item.getIcon()).getBitmap().getPixel(16, 16));
				}
				shadowOf(main).clickMenuItem(items[i]);
				// After a click, both the preference and the controller hold the inverse of the
				// old state.
				assertEquals(!on, Phone.prefs().getBoolean(keys[i], false));
				boolean[] state = { game.isSound(), game.isAutoFire(), game.isCountDownShow(), game.isWallpaperMode() };
				assertEquals(!on, state[i]);
			}
			main.onOptionsMenuClosed(menu);
		}
	}

	@Test
	public void bannerAsksWithTheKeywordsAndTheOfferStoresItsAnswer() throws Exception {
		Main main = Phone.start(false);
		// The banner is the first child of the adview layout, and its text must contain each
		// keyword from the resource.
		TextView banner = (TextView) ((LinearLayout) main.findViewById(R.id.adview)).getChildAt(0);
		for (String keyword : main.getString(R.string.keywords).split(",")) {
			assertTrue(banner.getText().toString().contains(keyword));
		}

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		// The neutral button stores nothing, so showing the main view again opens a new offer.
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Phone.pause(0);
		assertFalse(Phone.prefs().contains(Main.PREFS_ADS_SHOW));
		main.showMainView();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(offer, again);
		// The negative button stores true, so the next showMainView opens no new dialog.
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.pause(0);
		assertTrue(Phone.prefs().getBoolean(Main.PREFS_ADS_SHOW, false));
		main.showMainView();
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());

		// Removing the key brings the offer back; the positive button also stores true and opens
		// the market page.
		Phone.prefs().edit().remove(Main.PREFS_ADS_SHOW).commit();
		main.showMainView();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.pause(0);
		assertTrue(Phone.prefs().getBoolean(Main.PREFS_ADS_SHOW, false));
		assertEquals("market://details?id=fireworksfull.ndroidz.com",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void adsPauseForAMinuteAfterASavedClick() {
		SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
		// With no click saved, ads may show. A click now blocks them, and a click 61 s ago (over a
		// minute) allows them again.
		assertTrue(settings.canShowAds());
		settings.saveClickTime(System.currentTimeMillis());
		assertFalse(settings.canShowAds());
		settings.saveClickTime(System.currentTimeMillis() - 61000);
		assertTrue(settings.canShowAds());
	}
}
