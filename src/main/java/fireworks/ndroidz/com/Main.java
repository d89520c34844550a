/*
 * Runs the fireworks activity. On each resume it shows a splash screen, then the main view with
 * its game view, an ad banner and a purchase dialog that appears until dismissed, plus a screen of
 * eight checkboxes for choosing firework types. Settings live in one private SharedPreferences
 * file held in a static field; each change is written there and read back to configure the game
 * controller and to label the options menu. The selected types are stored as one int with a nibble
 * per type, decoded by getSelectedFW and re-encoded by checkSelected. The music volume is raised
 * in onCreate and put back in onStop.
 */
package fireworks.ndroidz.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import fireworks.ndroidz.com.animation.SplashView;
import fireworks.ndroidz.com.controllers.GameController;
import fireworks.ndroidz.com.view.GameView;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Tracks which of its two layouts is showing in currentView, so that Back and the options menu
 * behave per screen.
 */
public class Main extends Activity {

	/**
	 * main pref name
	 */
	public final static String PREFS_NAME = "firewirksndroidz";

	/**
	 * sound on/off
	 */
	public final static String PREFS_SOUND = "firewirkssound";

	/**
	 * auto fire on/off
	 */
	public final static String PREFS_AUTO_FIRE = "firewirksfire";

	/**
	 * show cound down
	 */
	public final static String PREFS_COUNT_DOWN = "firewirkscound";

	/**
	 * wallpaper mode on/off
	 */
	public final static String PREFS_WALLPAPER_MODE = "firewirkswallpaper";

	/**
	 * background
	 */
	public final static String PREFS_BG = "firewirksbg";

	/**
	 * selected firework types, one nibble per type
	 */
	public final static String PREFS_SELECTED_FW = "PREFS_SELECTED_FW";

	/**
	 * Set to true once the user taps Buy or Never show in the dialog from showMainView; only its
	 * presence is checked, so while it is absent the dialog appears on every showMainView call.
	 */
	public final static String PREFS_ADS_SHOW = "fwNdroidzAdsShow";

	/**
	 * Values for currentView. FW_VIEW is 0, the int default, so before any view is shown the
	 * activity counts as being on the main view.
	 */
	private final static int SELECT_FW_VIEW = 1;
	private final static int FW_VIEW = 0;

	/**
	 * Used only by loadAds to choose between two ad unit ids.
	 */
	private static Random rand = new Random();

	/**
	 * Static so the static getSelectedFW can read it; it stays null until onCreate runs, so
	 * getSelectedFW must not be called before that.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Null until showMainView inflates the main layout and looks the view up.
	 */
	private GameView gameView = null;
	private AudioManager audioManager = null;
	/**
	 * Music stream volume read in onCreate before it is raised, and written back in onStop.
	 */
	private int volume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set; the content is set
		// later, in onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// raise the music volume to at least 90% of the maximum
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Integer division rounds down. With max 15, proc is 150 / 100 = 1 and the target is 14;
		// with max 7, proc is 0 and the target is the full 7.
		int proc = (10 * max) / 100;
		// Only raises the volume; a level already at or above the target is left alone.
		if (volume < max - proc) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max - proc,
					AudioManager.FLAG_SHOW_UI);
		}

		// 0xffff0000 sets the top four nibbles, so types 0 to 3 start selected, which is exactly
		// the four-type limit enforced in checkSelected.
		if (!prefs.contains(PREFS_SELECTED_FW)) {
			// default fireworks
			prefs.edit().putInt(PREFS_SELECTED_FW, 0xffff0000).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The splash layout is set on every resume, so returning to the activity replays the
		// splash and then rebuilds the main view, which resets currentView to FW_VIEW.
		setContentView(R.layout.splash);

		final SplashView ss = findViewById(R.id.splashView);
		ss.setOnSplashFinish(new SplashView.OnSplashFinish() {

			@Override
			public void onFinish() {
				// Exceptions from building the main view are swallowed, which leaves the splash
				// layout on screen.
				try {
					showMainView();
				} catch (Exception e) {
					// ignore
				}
			}
		});

	}

	/**
	 * Either FW_VIEW or SELECT_FW_VIEW; read by onKeyDown and onPrepareOptionsMenu.
	 */
	private int currentView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean ret = true;
		// Back on the selection screen returns to the main view. Back on the main view ends the
		// activity, and so does Back during the splash, since currentView defaults to FW_VIEW.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentView == SELECT_FW_VIEW) {
				showMainView();
			} else if (currentView == FW_VIEW) {
				finish();
			}
		} else {
			// Returning false for other keys lets the system handle them as usual.
			ret = false;
		}
		return ret;

	}

	@Override
	protected void onStop() {
		// Puts back the music volume read in onCreate when the activity stops.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
				AudioManager.FLAG_SHOW_UI);
		super.onStop();
	}

	public void showSelectFwView() {
		currentView = SELECT_FW_VIEW;
		setContentView(R.layout.select_fw);

		// One BitSet is shared by all eight listeners, so each click sees the selections made by
		// earlier clicks on this screen.
		final BitSet bitset = getSelectedFW();

		final CheckBox chkBox = findViewById(R.id.fw1);
		chkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bit takes the box's new state first; checkSelected may then undo it, and it
				// writes the result to prefs.
				bitset.set(0, ((CheckBox) v).isChecked());
				checkSelected(bitset, (CheckBox) v, 0);
			}
		});
		final CheckBox chkBox2 = findViewById(R.id.fw2);
		chkBox2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bitset.set(1, ((CheckBox) v).isChecked());
				checkSelected(bitset, (CheckBox) v, 1);
			}
		});
		final CheckBox chkBox3 = findViewById(R.id.fw3);
		chkBox3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bitset.set(2, ((CheckBox) v).isChecked());
				checkSelected(bitset, (CheckBox) v, 2);
			}
		});
		final CheckBox chkBox4 = findViewById(R.id.fw4);
		chkBox4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bitset.set(3, ((CheckBox) v).isChecked());
				checkSelected(bitset, (CheckBox) v, 3);
			}
		});
		final CheckBox chkBox5 = findViewById(R.id.fw5);
		chkBox5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bitset.set(4, ((CheckBox) v).isChecked());
				checkSelected(bitset, (CheckBox) v, 4);
			}
		});
		final CheckBox chkBox6 = findViewById(R.id.fw6);
		chkBox6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bitset.set(5, ((CheckBox) v).isChecked());
				checkSelected(bitset, (CheckBox) v, 5);
			}
		});

		final CheckBox chkBox7 = findViewById(R.id.fw7);
		chkBox7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bitset.set(6, ((CheckBox) v).isChecked());
				checkSelected(bitset, (CheckBox) v, 6);
			}
		});
		final CheckBox chkBox8 = findViewById(R.id.fw8);
		chkBox8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bitset.set(7, ((CheckBox) v).isChecked());
				checkSelected(bitset, (CheckBox) v, 7);
			}
		});

		// setChecked does not fire the OnClickListeners, so restoring the saved state here does
		// not write prefs.
		chkBox.setChecked(bitset.get(0));
		chkBox2.setChecked(bitset.get(1));
		chkBox3.setChecked(bitset.get(2));
		chkBox4.setChecked(bitset.get(3));
		chkBox5.setChecked(bitset.get(4));
		chkBox6.setChecked(bitset.get(5));
		chkBox7.setChecked(bitset.get(6));
		chkBox8.setChecked(bitset.get(7));

	}

	public static BitSet getSelectedFW() {
		BitSet bitset = new BitSet(8);
		// A missing key falls back to type 0 alone being selected; onCreate normally stores the
		// four-type default before this can run.
		int bits = prefs.getInt(PREFS_SELECTED_FW, 0xf0000000);

		// Each type owns one nibble, with type 0 in the highest. Any nonzero bit in a nibble
		// counts as selected, so 0xffff0000 yields types 0 to 3.
		bitset.set(0, (bits & 0xf0000000) != 0);
		bitset.set(1, (bits & 0x0f000000) != 0);
		bitset.set(2, (bits & 0x00f00000) != 0);
		bitset.set(3, (bits & 0x000f0000) != 0);
		bitset.set(4, (bits & 0x0000f000) != 0);
		bitset.set(5, (bits & 0x00000f00) != 0);
		bitset.set(6, (bits & 0x000000f0) != 0);
		bitset.set(7, (bits & 0x0000000f) != 0);

		return bitset;
	}

	/**
	 * Called after the clicked box's bit has been updated. It keeps between one and four types
	 * selected, reverting the clicked box when a rule is broken, then stores the encoded set.
	 */
	private void checkSelected(BitSet bitset, CheckBox chBox, int pos) {
		// at least one type must stay selected
		if (bitset.isEmpty()) {
			// Unchecking the last selected box re-checks it, so the set never becomes empty.
			chBox.setChecked(true);
			bitset.set(pos);
		}

		// Checking a fifth type clears that type again and keeps the previous four. For example,
		// with types 0 to 3 set, clicking type 5 gives cardinality 5, so bit 5 is cleared and the
		// box unchecked.
		if (bitset.cardinality() > 4) {
			bitset.set(pos, false);
			chBox.setChecked(false);
			Toast.makeText(this,
					"Please select max. 4 types of fireworks", 1000).show();
		}

		// Re-encodes each type i into the nibble at shift 28 - 4i. Types 0 and 2 give 0xf0f00000,
		// which is negative as an int because type 0 sets the sign bit.
		int bits = 0;

		if (bitset.get(0)) {
			bits |= 0xf0000000;
		}
		if (bitset.get(1)) {
			bits |= 0xf000000;
		}
		if (bitset.get(2)) {
			bits |= 0xf00000;
		}
		if (bitset.get(3)) {
			bits |= 0xf0000;
		}
		if (bitset.get(4)) {
			bits |= 0xf000;
		}
		if (bitset.get(5)) {
			bits |= 0xf00;
		}
		if (bitset.get(6)) {
			bits |= 0xf0;
		}
		if (bitset.get(7)) {
			bits |= 0xf;
		}

		// commit writes synchronously, so a following getSelectedFW sees the new value.
		prefs.edit().putInt(PREFS_SELECTED_FW, bits).commit();
	}

	private void loadAds() {
		final AdView adView;
		// nextInt(100) returns 0 to 99, so 40 of the 100 values pick the first unit, about a 40/60
		// split.
		if (rand.nextInt(100) < 40) {
			adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_1");
		} else {
			adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID_2");
		}

		// The banner goes into the adview container of the layout that showMainView has just set,
		// so this must run after setContentView(R.layout.main).
		final LinearLayout layout = findViewById(R.id.adview);

		layout.addView(adView);

		final AdRequest adRequest = new AdRequest();
		Set<String> set = new HashSet<String>();

		String data = getResources().getString(R.string.keywords);
		// Keywords come from a comma-separated string resource. StringTokenizer skips empty tokens
		// between adjacent commas, the set drops duplicates, and spaces around commas stay part of
		// the keyword.
		StringTokenizer token = new StringTokenizer(data, ",");

		while (token.hasMoreElements()) {
			set.add(token.nextToken());
		}

		adRequest.setKeywords(set);
		adView.loadAd(adRequest);
	}

	public void showMainView() {
		currentView = FW_VIEW;
		setContentView(R.layout.main);
		// Runs on every showMainView, each time against a freshly inflated layout, so each call
		// makes a new banner and request.
		loadAds();
		gameView = findViewById(R.id.gameView);
		// Sound defaults to on. The key is written on the first main view, so once this commit
		// succeeds the false fallback below never takes effect.
		if (!prefs.contains(PREFS_SOUND)) {
			prefs.edit().putBoolean(PREFS_SOUND, true).commit();
		}

		final GameController gameController = gameView.getGameController();
		boolean isAutoFire = prefs.getBoolean(PREFS_AUTO_FIRE, false);
		boolean isSound = prefs.getBoolean(PREFS_SOUND, false);
		boolean isCount = prefs.getBoolean(PREFS_COUNT_DOWN, false);
		boolean isWallpaperMode = prefs.getBoolean(PREFS_WALLPAPER_MODE, false);
		// The background is stored as a drawable resource id; bg01 is used when none has been
		// chosen.
		int bg = prefs.getInt(PREFS_BG, R.drawable.bg01);

		// Applies every stored setting to the controller of the newly inflated game view.
		gameController.onBackgroundChange(bg);
		gameController.setAutoFire(isAutoFire);
		gameController.setCountDownShow(isCount);
		gameController.setSound(isSound);
		gameController.setWallpaperMode(isWallpaperMode);

		// Shown until the user picks Buy or Never show. Remind later stores nothing, so the dialog
		// returns on the next showMainView, such as after leaving the selection screen or after a
		// resume.
		if (!prefs.contains(PREFS_ADS_SHOW)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			final LinearLayout l = new LinearLayout(this);
			View.inflate(this, R.layout.ads_dialog, l);
			builder.setView(l);

			// Buy records the flag before it opens the market details URI through an ACTION_VIEW
			// intent.
			builder.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(PREFS_ADS_SHOW, true).commit();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent
							.setData(Uri
									.parse("market://details?id=fireworksfull.ndroidz.com"));
					startActivity(intent);

				}
			});
			builder.setNegativeButton("Never show", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(PREFS_ADS_SHOW, true).commit();
				}
			});
			builder.setNeutralButton("Remind later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ignore
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing on the selection screen.
		if (currentView == SELECT_FW_VIEW) {
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's label names the action it will take, the opposite of the current state: with
		// sound on, the sound item reads sound_off.
		getMenuInflater().inflate(R.menu.main, menu);
		final boolean isAutoFire = prefs.getBoolean(PREFS_AUTO_FIRE, false);
		final boolean isSound = prefs.getBoolean(PREFS_SOUND, false);
		final boolean isCount = prefs.getBoolean(PREFS_COUNT_DOWN, false);
		final boolean isWallpaper = prefs.getBoolean(PREFS_WALLPAPER_MODE,
				false);

		final MenuItem itemSound = menu.findItem(R.id.sound);
		if (isSound) {
			itemSound.setIcon(R.drawable.menu_icon_sound_off);
			itemSound.setTitle(R.string.sound_off);
		} else {
			itemSound.setIcon(R.drawable.menu_icon_sound_on);
			itemSound.setTitle(R.string.sound_on);
		}

		final MenuItem itemEnableAutoFire = menu.findItem(R.id.enable_auto);

		if (isAutoFire) {
			itemEnableAutoFire.setIcon(R.drawable.menu_icon_autofire_off);
			itemEnableAutoFire.setTitle(R.string.auto_off);
		} else {
			itemEnableAutoFire.setIcon(R.drawable.menu_icon_autofire_on);
			itemEnableAutoFire.setTitle(R.string.auto_on);
		}

		final MenuItem itemCountDown = menu.findItem(R.id.count);
		if (isCount) {
			itemCountDown.setTitle(R.string.count_off);
		} else {
			itemCountDown.setTitle(R.string.count_on);
		}
		final MenuItem itemWallpaperMode = menu.findItem(R.id.wallpaper_mode);
		if (isWallpaper) {
			itemWallpaperMode.setTitle(R.string.wallpaper_mode_off);
		} else {
			itemWallpaperMode.setTitle(R.string.wallpaper_mode_on);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		try {
			// ret is set before the switch, so every id, unknown ones included, is reported as
			// handled unless an exception occurs.
			ret = true;
			switch (item.getItemId()) {

			// Each background item stores its drawable id, so that showMainView reapplies it
			// later, and applies it to the running controller at once.
			case R.id.bg_item_01:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg01).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg01);
				break;
			case R.id.bg_item_02:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg02).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg02);
				break;
			case R.id.bg_item_03:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg03).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg03);
				break;
			case R.id.bg_item_04:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg04).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg04);
				break;
			case R.id.bg_item_05:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg05).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg05);
				break;
			case R.id.bg_item_06:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg06).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg06);
				break;
			case R.id.bg_item_07:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg07).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg07);
				break;
			case R.id.bg_item_08:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg08).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg08);
				break;
			case R.id.bg_item_09:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg09).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg09);
				break;
			case R.id.bg_item_10:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg10).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg10);
				break;
			case R.id.bg_item_11:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg11).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg11);
				break;
			case R.id.bg_item_12:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg12).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg12);
				break;
			case R.id.bg_item_13:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg13).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg13);
				break;
			case R.id.bg_item_14:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg14).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg14);
				break;
			case R.id.bg_item_15:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg15).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg15);
				break;
			case R.id.bg_item_16:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg16).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg16);
				break;
			case R.id.bg_item_17:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg17).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg17);
				break;
			case R.id.bg_item_18:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg18).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg18);
				break;
			case R.id.bg_item_19:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg19).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg19);
				break;
			case R.id.bg_item_20:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg20).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg20);
				break;
			case R.id.bg_item_21:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg21).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg21);
				break;
			case R.id.bg_item_22:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg22).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg22);
				break;
			case R.id.bg_item_23:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg23).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg23);
				break;
			case R.id.bg_item_24:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg24).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg24);
				break;
			case R.id.bg_item_25:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg25).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg25);
				break;
			case R.id.bg_item_26:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg26).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg26);
				break;
			case R.id.bg_item_27:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg27).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg27);
				break;
			case R.id.bg_item_28:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg28).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg28);
				break;
			case R.id.bg_item_29:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg29).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg29);
				break;
			case R.id.bg_item_30:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg30).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg30);
				break;
			case R.id.bg_item_31:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg31).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg31);
				break;
			case R.id.bg_item_32:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg32).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg32);
				break;
			case R.id.bg_item_33:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg33).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg33);
				break;
			case R.id.bg_item_34:
				prefs.edit().putInt(PREFS_BG, R.drawable.bg34).commit();
				gameView.getGameController().onBackgroundChange(
						R.drawable.bg34);
				break;
			case R.id.sound:
				// Each toggle reads the stored flag, inverts it, stores it and then applies the
				// same value to the controller, which keeps prefs and controller in step.
				boolean newValue = false;
				if (!prefs.getBoolean(PREFS_SOUND, false)) {
					newValue = true;
				}
				prefs.edit().putBoolean(PREFS_SOUND, newValue).commit();
				gameView.getGameController().setSound(newValue);

				break;

			case R.id.enable_auto:
				newValue = false;
				if (!prefs.getBoolean(PREFS_AUTO_FIRE, false)) {
					newValue = true;
				}
				prefs.edit().putBoolean(PREFS_AUTO_FIRE, newValue).commit();
				gameView.getGameController().setAutoFire(newValue);

				break;
			case R.id.count:
				newValue = false;
				if (!prefs.getBoolean(PREFS_COUNT_DOWN, false)) {
					newValue = true;
				}
				prefs.edit().putBoolean(PREFS_COUNT_DOWN, newValue).commit();
				gameView.getGameController().setCountDownShow(newValue);

				break;
			case R.id.wallpaper_mode:
				newValue = false;
				if (!prefs.getBoolean(PREFS_WALLPAPER_MODE, false)) {
					newValue = true;
				}
				prefs.edit().putBoolean(PREFS_WALLPAPER_MODE, newValue).commit();
				gameView.getGameController().setWallpaperMode(newValue);
				break;
			// Replaces the main layout with the selection screen; the main layout, its game view
			// and the banner are rebuilt when Back calls showMainView.
			case R.id.select_fireworks:
				showSelectFwView();

				break;

			default:
				break;
			}
		} catch (Exception e) {
			// Any exception in a handler resets the stored background to bg01 and falls back to
			// the default handling. One such case is gameView still being null when the menu is
			// used before showMainView has run.
			prefs.edit().putInt(PREFS_BG, R.drawable.bg01).commit();
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {

		// Refreshes the labels with the same rules as onCreateOptionsMenu. The platform calls that
		// method only once to build the menu, so this refresh makes toggles made while the menu
		// was open show correctly the next time it opens.
		final boolean isAutoFire = prefs.getBoolean(PREFS_AUTO_FIRE, false);
		final boolean isSound = prefs.getBoolean(PREFS_SOUND, false);
		final boolean isCount = prefs.getBoolean(PREFS_COUNT_DOWN, false);
		final boolean isWallpaper = prefs.getBoolean(PREFS_WALLPAPER_MODE,
				false);

		final MenuItem itemSound = menu.findItem(R.id.sound);
		if (isSound) {
			itemSound.setIcon(R.drawable.menu_icon_sound_off);
			itemSound.setTitle(R.string.sound_off);
		} else {
			itemSound.setIcon(R.drawable.menu_icon_sound_on);
			itemSound.setTitle(R.string.sound_on);
		}

		final MenuItem itemEnableAutoFire = menu.findItem(R.id.enable_auto);

		if (isAutoFire) {
			itemEnableAutoFire.setIcon(R.drawable.menu_icon_autofire_off);
			itemEnableAutoFire.setTitle(R.string.auto_off);
		} else {
			itemEnableAutoFire.setIcon(R.drawable.menu_icon_autofire_on);
			itemEnableAutoFire.setTitle(R.string.auto_on);
		}

		final MenuItem itemCountDown = menu.findItem(R.id.count);
		if (isCount) {
			itemCountDown.setTitle(R.string.count_off);
		} else {
			itemCountDown.setTitle(R.string.count_on);
		}
		final MenuItem itemWallpaperMode = menu.findItem(R.id.wallpaper_mode);
		if (isWallpaper) {
			itemWallpaperMode.setTitle(R.string.wallpaper_mode_off);
		} else {
			itemWallpaperMode.setTitle(R.string.wallpaper_mode_on);
		}

		super.onOptionsMenuClosed(menu);
	}

}
