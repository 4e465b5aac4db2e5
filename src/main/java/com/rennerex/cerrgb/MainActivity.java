/*
 * Builds a screen for driving units of color channels entirely in code and wires every control to
 * shared state: a static list of units whose channel values are edited through six pages of five
 * sliders or a palette with amber and white sliders, and a list of programs made of scenes.
 * onCreate reads preferences and the default save file first, then scales every view from a 2365
 * by 1327 reference layout to the real display, starts a blink thread and the application's
 * connections. In play mode programs run under the wait, speed, master, BPM, freeze and blackout
 * controls; editProgram swaps in edit mode, where scenes are captured with getCurrentSetUp and
 * written back with setCurrentSetup. onPause exports programs, units and slider settings to the
 * default file, and onDestroy stores the play-state flags in preferences.
 */
package com.rennerex.cerrgb;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennerex.cerrgb.transfer.ReceiveTransferer;
import com.rennerex.cerrgb.transfer.SendTransferer;
import com.wyvern.android.dialog.file.FileDialog;
import com.wyvern.android.dialog.file.FileSelectListener;
import com.wyvern.android.views.ClickerButton;
import com.wyvern.connection.Connectable;
import com.wyvern.connection.ConnectionCallback;
import com.wyvern.connection.ConnectionState;
import com.wyvern.xml.XmlHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class MainActivity extends FragmentActivity implements ConnectionCallback {

	/**
	 * Shared by every instance and filled once by the static block below; onCreate registers
	 * receiver with it and onDestroy unregisters it.
	 */
	private final static IntentFilter filter = new IntentFilter();

	// USB detach and permission broadcasts are forwarded to the application
	static {
		filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		filter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
		filter.addAction("com.wyvern.android.driver.usb.accessory.USB_PERMISSION_GRANTED");
		filter.addAction("com.wyvern.android.driver.usb.host.USB_PERMISSION_GRANTED");
	}
	
	/**
	 * Color codes kept per channel in sliderColors; their order matches SliderFragment.knobRes, so
	 * a code is also the index of the knob drawable for that channel.
	 */
	public final static int COLOR_BLACK = 0;
	public final static int COLOR_RED = 1;
	public final static int COLOR_GREEN = 2;
	public final static int COLOR_BLUE = 3;
	public final static int COLOR_AMBER = 4;
	public final static int COLOR_WHITE = 5;
	
	/**
	 * One entry per channel position, so both arrays have MAX_CHANNEL_COUNT slots; importFile
	 * replaces both with the arrays from the loaded data holder.
	 */
	static int[] sliderValues = new int[30];
	public static int[] sliderColors = new int[30];
	
	/**
	 * Hard limits; the per-unit stride of 30 in every flat setup array comes from
	 * MAX_CHANNEL_COUNT, not from the current maxChannelCount.
	 */
	public final static int MAX_UNIT_COUNT = 16;
	public final static int MAX_PROGRAM_COUNT = Integer.MAX_VALUE;
	public final static int MAX_CHANNEL_COUNT = 30;
	public final static int MAX_SCENE_COUNT = 64; 
	/**
	 * Current limits set by setAccess; the pager adapters read these, so changing them needs a
	 * notifyDataSetChanged on each pager.
	 */
	public static int maxUnitCount = MAX_UNIT_COUNT;
	public static int maxProgramCount = MAX_PROGRAM_COUNT;
	public static int maxChannelCount = MAX_CHANNEL_COUNT;
	public static int maxSceneCount = MAX_SCENE_COUNT;

	private static final int TRANSFER_PORT = 6112;
	
	/**
	 * Static so the static setup helpers and the fragments can reach it; replaced wholesale by
	 * importFile.
	 */
	public static List<cUnit> units;

	/**
	 * Filled from the default display in onCreate; getXOnScreen and getYOnScreen scale against it,
	 * so they give zero sizes until that call has run.
	 */
	public static DisplayMetrics dm = new DisplayMetrics();

	/**
	 * Written by save in onPause and read by load in onCreate; a failed read of this file falls
	 * back to defaults instead of aborting.
	 */
	private static final File DEFAULT_SAVE_FILE = new File(myApplication.CERRGB_DIRECTORY, "default.cerrgb");
	
	/**
	 * Read by the save and cancel edit buttons: while true, saving needs a stored scene first and
	 * cancelling deletes the program instead.
	 */
	boolean firstEdit = false;
	
	private ViewPager programPager;
	private ViewPager unitPager;
	ViewPager sliderPager;
	public SliderView speedSlider;
	public SliderView waitSlider;
	private SliderView masterSlider;
	private myToggleButton freezeButton;
	private myToggleButton blackoutButton;
	private myToggleButton bpmButton;
	private myToggleButton clearManualButton;
	private myToggleButton cancelEditButton;
	private myToggleButton saveEditButton;
	private myButton saveButton;
	private myButton recallButton;
	private View right;
	private myButton insertButton;
	private myButton addButton;
	private myButton moveUpButton;
	private myButton moveDownButton;
	private myButton deleteButton;
	private myToggleButton prevButton;
	private myToggleButton nextButton;
	private ImageView colorSelectButton;
	private RGBPaletteView palette;
	private SliderView amberSlider;
	private SliderView whiteSlider;
	private View left;
	private myToggleButton deleteEditButton;
	private View uniqueWaitSpeedButton;
	private myToggleButton renameEditButton;

	/**
	 * Fill color of the connection indicator circle; connectionChanged switches it between red,
	 * yellow and green.
	 */
	private Paint connectPaint = new Paint();

	private myApplication app = null;
	/**
	 * Access level 1 or 2, chosen through setAccess; background drawables and the right arrow's
	 * behavior depend on it.
	 */
	private int access = 1;

	private RelativeLayout mainLayout;
	private RelativeLayout playButtonsLayout;
	private RelativeLayout editButtonsLayout;
	private RelativeLayout editOptionsLayout;
	private TextView programText;
	private TextView textTemp;
	/**
	 * Set by sliderValueChanged whenever a selected unit's slider moves, and cleared once the save
	 * button stores a scene.
	 */
	private boolean okToSaveScene = false;
	boolean okToSaveNewProgram = false;
	private boolean editing = false;
	/**
	 * Snapshot taken in editProgram and handed to cancelEdit to undo the edits.
	 */
	private cProgram progTemp;
	ProgramPagerAdapter programAdapter;

	List<cProgram> programs;

	cProgram program;

	private UnitPagerAdapter unitAdapter;
	SliderPagerAdapter sliderAdapter;

	private LinearLayout slidersLayout;
	/**
	 * False only while the program ends in a scene that the save button appended itself; the save
	 * edit button then drops that trailing scene.
	 */
	private boolean lastSaved;
	private LinearLayout mastersLayout;

	/**
	 * bpmRecording marks BPM tap mode; breakBlink ends the blink thread loop; blinkBool is the
	 * phase shown by all blinking buttons.
	 */
	private boolean bpmRecording = false;
	private boolean breakBlink = false;
	private boolean blinkBool = true;

	/**
	 * Time of the last BPM tap in milliseconds; each new tap records the gap to it and replaces
	 * it.
	 */
	private long bpmRecordPrevTime;
	/**
	 * Last tap intervals in milliseconds, capped at five entries by the BPM touch handler.
	 */
	private ArrayList<Long> bpmRecordList = new ArrayList<Long>();
	/**
	 * Buttons flipped on and off by blinkRunnable; add and remove go through addBlinkbutton and
	 * removeBlinkButton so each button appears at most once.
	 */
	private ArrayList<myToggleButton> blinkList = new ArrayList<myToggleButton>();

	private View aboutView;
	private ImageView helpButton;
	private View menuButton;
	private TextView connection;
	private View connectIndicator;

	private Handler handler = new Handler();
	/**
	 * Page shown by sliderPager, kept current by its page change listener and used by the left and
	 * right arrows.
	 */
	private int pagerPosition = 0;

	/**
	 * Routes the USB detach and permission broadcasts in filter through onNewIntent, and from
	 * there to the application.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onNewIntent(intent);
		}
	};

	public MainActivity() {
		connectPaint.setColor(Color.BLACK);
		connectPaint.setAntiAlias(true);
		connectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	/**
	 * Sets the four max counts for the level and, where the right arrow exists, replaces its
	 * listener; level 1 pages forward, level 2 shows the purchase dialog. Any other value only
	 * stores access. Pagers built so far are refreshed so page and slot counts follow the new
	 * limits.
	 */
	private void setAccess(int access) {
		this.access = access;
		switch (access) {
		case 1:
			maxUnitCount = MAX_UNIT_COUNT;
			maxProgramCount = MAX_PROGRAM_COUNT;
			maxChannelCount = MAX_CHANNEL_COUNT;
			maxSceneCount = MAX_SCENE_COUNT;

			// Null when called from onCreate before the views exist; onCreate sets the same
			// listener itself after creating right.
			if(right!=null)
				right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (pagerPosition < 5) {
						sliderPager.setCurrentItem(pagerPosition + 1);
					}
				}
			});
			
			break;

		// With 5 channels the slider pager shows 5 / 5 = 1 page and the unit pager 4 / 4 = 1 page.
		case 2:
			maxUnitCount = 4;
			maxProgramCount = 1;
			maxChannelCount = 5;
			maxSceneCount = 5;
			if(right!=null)
				right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(getResources().getString(R.string.buy_title))
							.setMessage(getResources().getString(R.string.buy_msg))
							.setPositiveButton("Ok", null).show();
				}
			});
			break;

		}

		// Each check covers calls made before onCreate has built the pager.
		if (unitPager != null)
			unitPager.getAdapter().notifyDataSetChanged();
		if (sliderPager != null)
			sliderPager.getAdapter().notifyDataSetChanged();
		if (programPager != null)
			programPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Toggles selection on the unit stored in the tapped view's tag; slider moves only affect
	 * selected units.
	 */
	private View.OnClickListener idClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// MARK selected units

			final cUnit tag = (cUnit) v.getTag();

			tag.setSelected(!tag.isSelected());

			// In edit mode a newly selected unit becomes the only marked one and its channel
			// values are loaded into the slider pages, so the sliders show what that unit will
			// store.
			if (editing && tag.isSelected()) {
				// MARK blue fixture
				for (cUnit u : units)
					u.setFixtureBlue(false);
				tag.setFixtureBlue(true);

				applySliderSetup(getCurrentSetUp(), tag.getId());
			}
		}
	};

	/**
	 * Copies one unit's 30 values from a flat setup array into the slider views of all six pages.
	 * Pages whose fragment has not been created are skipped, as are empty slider slots, so only
	 * pages the pager has built are updated.
	 */
	private void applySliderSetup(int[] setup, int unitId) {
		for (int i = 0; i < 6; i++) {
			SliderFragment f = sliderAdapter.getActiveFragment(sliderPager, i);
			if (f != null && f.sliders != null) {
				for (int j = 0; j < f.sliders.length; j++) {
					if (f.sliders[j] != null) {
						// Flat index is unit times 30 plus page times 5 plus slot; unit 2, page 3,
						// slot 1 gives 60 + 15 + 1 = 76.
						int value = setup[unitId * MAX_CHANNEL_COUNT + i * 5 + j];
						f.sliders[j].setValue(value, false, false);
						f.vals[j].setText(String.format("%03d", value));
					}
				}
			}
		}
	}

	/**
	 * Builds and places every view, restores saved play state and starts connections. Layout
	 * values are given in a 2365 by 1327 reference frame (a few use 1283 by 720 or 1280 by 800)
	 * and scaled by getXOnScreen and getYOnScreen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (myApplication) this.getApplication();

		
		// MARK get access level
		setAccess(1);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// MARK Load settings
		final boolean[] loadBool = new boolean[4];
		// Settings and the default save file are read before any view is made, because the sliders
		// take their start values from loadArray and the adapters read programs and units.
		final int[] loadArray = loadSettings(loadBool);

		// MARK Load Programs
		load();

		// MARK Main Layout
		mainLayout = new RelativeLayout(this);
		// Play background for the access level; every mode switch below picks its background with
		// the same test.
		mainLayout.setBackgroundResource(access == 2 ? R.drawable.bgn_rgbwa1_play
				: R.drawable.bgn_rgbwa4_play);

		// Must run before the first getXOnScreen or getYOnScreen call, since both scale by dm.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// MARK Unit Pager
		unitPager = new ViewPager(this);
		unitPager.setId(3);
		unitAdapter = new UnitPagerAdapter(getSupportFragmentManager());
		unitPager.setAdapter(unitAdapter);

		// On a 1280 by 800 display this is round(1118 / 2365 * 1280) = 605 pixels wide and
		// round(133 / 1327 * 800) = 80 pixels high.
		final RelativeLayout.LayoutParams unitPagerParams = new RelativeLayout.LayoutParams(
				getXOnScreen(1118, 2365), getYOnScreen(133, 1327));
		unitPagerParams.leftMargin = getXOnScreen(222, 2365);
		unitPagerParams.topMargin = getYOnScreen(7, 1327);
		mainLayout.addView(unitPager, unitPagerParams);
		
		// MARK Slider Pager
		sliderPager = new ViewPager(this) {
			// Never intercepting touches keeps swipes from turning pages, so page changes come
			// only from the left and right arrows and drags reach the sliders.
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return false;
			}
		};
		// pagerPosition is updated here for every page change, including those made by the arrows
		// through setCurrentItem.
		sliderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				pagerPosition = position;
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
		sliderPager.setId(4);
		sliderPager.setAdapter(sliderAdapter = new SliderPagerAdapter(getSupportFragmentManager()));
		final RelativeLayout.LayoutParams sliderPagerParams = new RelativeLayout.LayoutParams(
				getXOnScreen(1190, 2365), getYOnScreen(921, 1327));
		sliderPagerParams.leftMargin = getXOnScreen(147, 2365);
		sliderPagerParams.topMargin = getYOnScreen(168, 1327);
		mainLayout.addView(sliderPager, sliderPagerParams);

		// MARK add some "buttons"
		right = new View(this);
		right.setId(6);
		right.setBackgroundResource(R.drawable.page_plus_selector);

		// setAccess ran before right existed, so the arrow's listener for the current level is
		// attached here.
		if (access == 1) {
			right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (pagerPosition < 5) {
						sliderPager.setCurrentItem(pagerPosition + 1);
					}
				}
			});
		} else if (access == 2) {
			right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(getResources().getString(R.string.buy_title))
							.setMessage(getResources().getString(R.string.buy_msg))
							.setPositiveButton("Ok", null).show();

				}
			});
		}

		// The arrow spans the slider pager's height minus its top and bottom margins, and sits
		// 1337 reference units from the left.
		final RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
				getXOnScreen(100, 2365), LayoutParams.FILL_PARENT);
		rightParams.addRule(RelativeLayout.ALIGN_TOP, sliderPager.getId());
		rightParams.addRule(RelativeLayout.ALIGN_BOTTOM, sliderPager.getId());
		rightParams.leftMargin = getXOnScreen(1337, 2365);
		rightParams.topMargin = getYOnScreen(30, 1327);
		rightParams.bottomMargin = getYOnScreen(200, 1327);
		mainLayout.addView(right, rightParams);

		left = new View(this);
		left.setBackgroundResource(R.drawable.page_minus_selector);
		left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pagerPosition > 0) {
					sliderPager.setCurrentItem(pagerPosition - 1);
				}
			}
		});

		final RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
				getXOnScreen(100, 2365), LayoutParams.FILL_PARENT);
		leftParams.addRule(RelativeLayout.ALIGN_TOP, sliderPager.getId());
		leftParams.addRule(RelativeLayout.ALIGN_BOTTOM, sliderPager.getId());
		leftParams.addRule(RelativeLayout.LEFT_OF, sliderPager.getId());
		// The negative right margin pulls the left arrow back over the slider pager's left margin
		// of 147 units, so it lies inside the screen edge.
		leftParams.rightMargin = -getXOnScreen(147, 2365);
		leftParams.topMargin = getYOnScreen(30, 1327);
		leftParams.bottomMargin = getYOnScreen(200, 1327);
		mainLayout.addView(left, leftParams);

		// MARK Masters
		mastersLayout = new LinearLayout(this);
		// Start values come from loadArray: index 6 is wait, 5 speed and 7 master.
		waitSlider = new SliderView(this, 0, "WAIT", true, loadArray[6]);
		waitSlider.setKnobResource(R.drawable.slider_knob_black);
		waitSlider.setShowAsSecond(true);
		waitSlider.setOnValueChangedListener(waitChangedListener);
		// The program timing is static on cProgram, so these calls set the timing for every
		// program at once.
		cProgram.setWait(waitSlider.getSecond());

		speedSlider = new SliderView(this, 0, "SPEED", true, loadArray[5]);
		speedSlider.setKnobResource(R.drawable.slider_knob_black);
		speedSlider.setShowAsPercent(true);
		speedSlider.setOnValueChangedListener(speedChangedListener);
		// Speed is a share of the wait time; a wait of 500 ms at 40 percent gives a speed of 200.
		cProgram.setSpeed((int) (cProgram.getWait() * speedSlider.getPercent()));

		masterSlider = new SliderView(this, 0, "MASTER", loadArray[7]);
		masterSlider.setKnobResource(R.drawable.slider_knob_black);
		masterSlider.setOnValueChangedListener(masterChangedListener);
		masterSlider.setColoredOut();
		masterSlider.addDimmer(Color.WHITE);
		// Taken from the slider once at start; masterChangedListener keeps it current afterwards.
		app.masterPercent = masterSlider.getPercent();
		masterSlider.setShowAsPercent(true);

		mastersLayout.addView(waitSlider, new LinearLayout.LayoutParams(0,
				LayoutParams.FILL_PARENT, 1));
		mastersLayout.addView(speedSlider, new LinearLayout.LayoutParams(0,
				LayoutParams.FILL_PARENT, 1));
		mastersLayout.addView(masterSlider, new LinearLayout.LayoutParams(0,
				LayoutParams.FILL_PARENT, 1));

		// ... in RelativeLayout main
		final RelativeLayout.LayoutParams mastersParams = new RelativeLayout.LayoutParams(
				getXOnScreen(846, 2365), getYOnScreen(982, 1327));
		mastersParams.leftMargin = getXOnScreen(1482, 2365);
		mastersParams.topMargin = getYOnScreen(106, 1327);
		mainLayout.addView(mastersLayout, mastersParams);

		// MARK other buttons
		blackoutButton = new myToggleButton(this, R.drawable.btn_norm_red_on,
				R.drawable.btn_norm_red_off, R.drawable.btn_norm_red_half,
				R.drawable.btn_norm_red_on_pressed,
				R.drawable.btn_norm_red_off, R.drawable.btn_norm_red_on_pressed, "BLACK OUT");
		// Each click flips the application's blackout flag; the button blinks while blackout is on
		// and is switched off when it ends.
		blackoutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				app.blackOut = !app.blackOut;
				if (app.blackOut) {
					addBlinkbutton(blackoutButton);
				} else {
					removeBlinkButton(blackoutButton);
				}
			}
		});
		final RelativeLayout.LayoutParams blackoutLP = new RelativeLayout.LayoutParams(
				getXOnScreen(243, 2365), getYOnScreen(172, 1327));
		blackoutLP.leftMargin = getXOnScreen(2053, 2365);
		blackoutLP.topMargin = getYOnScreen(1134, 1327);

		mainLayout.addView(blackoutButton, blackoutLP);

		// MARK EditButtons
		
		editOptionsLayout = new RelativeLayout(this);
		// Built now but added to mainLayout only by editProgram, where it takes the place of
		// mastersLayout.
		final RelativeLayout.LayoutParams editOptionsParams = new RelativeLayout.LayoutParams(getXOnScreen(798, 2365), getYOnScreen(925, 1327));
		editOptionsParams.leftMargin = getXOnScreen(1506, 2365);
		editOptionsParams.topMargin = getYOnScreen(121, 1327);
		editOptionsLayout.setLayoutParams(editOptionsParams);

		saveButton = new myButton(this, "", R.drawable.btn_edit_save, R.drawable.btn_edit_save_pressed);
		saveButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// A scene can be stored only after a slider of a selected unit has moved since the
				// last store.
				if (okToSaveScene) {
					program.scenes.get(program.getCurrentSceneIndex()).setData(getCurrentSetUp());
					// When the index can advance, editing goes on in the next existing scene;
					// otherwise a copy of the values is appended as a trailing scene if the
					// program has room.
					if (program.incCurrentSceneIndex()) {
						lastSaved = true;
					} 
					else {
						// The appended scene becomes current and lastSaved turns false, so leaving
						// through the save edit button removes it unless it is stored too.
						if(program.canAddScene()){
							program.addScene(new cScene(getCurrentSetUp()));
							program.setCurrentScene(program.sceneCount() - 1);
							lastSaved = false;
						}
						else {
							lastSaved = true;
						}
					}
					okToSaveScene = false;
					// After one stored scene the save edit button accepts the program even on a
					// first edit.
					okToSaveNewProgram = true;
				} else {
					new AlertDialog.Builder(v.getContext())
							.setTitle(R.string.cant_save_scene_title)
							.setMessage(R.string.cant_save_scene_message)
							.setPositiveButton("OK", null).show();
				}
			}
		});

		RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(
				getXOnScreen(798, 2365), getYOnScreen(101, 1327));
		editOptionsLayout.addView(saveButton, saveParams);

		recallButton = new myButton(this, "", R.drawable.btn_edit_recall, R.drawable.btn_edit_recall_pressed);
		recallButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Loads the current scene into the units, then refreshes the sliders for each
				// marked unit so the pages match.
				setCurrentSetup(program.getCurrentScene());

				for (cUnit u : units) {
					if (u.isFixtureBlue()) {
						applySliderSetup(getCurrentSetUp(), u.getId());
					}
				}
			}
		});

		RelativeLayout.LayoutParams recallParams = new RelativeLayout.LayoutParams(
				getXOnScreen(798, 2365), getYOnScreen(101, 1327));
		recallParams.topMargin = getYOnScreen(115, 1327);
		editOptionsLayout.addView(recallButton, recallParams);

		insertButton = new myButton(this, "", R.drawable.btn_edit_insert,
				R.drawable.btn_edit_insert_pressed);
		insertButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lastSaved = true;
				// Inserts a copy of the live values at the current index; lastSaved is set since
				// the inserted scene is kept as is.
				program.insertScene(program.getCurrentSceneIndex(), new cScene(getCurrentSetUp()));

			}
		});

		RelativeLayout.LayoutParams insertParams = new RelativeLayout.LayoutParams(
				getXOnScreen(798, 2365), getYOnScreen(101, 1327));
		insertParams.topMargin = getYOnScreen(230, 1327);
		editOptionsLayout.addView(insertButton, insertParams);

		addButton = new myButton(this, "", R.drawable.btn_edit_add,
				R.drawable.btn_edit_add_pressed);
		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lastSaved = true;
				// Appends a copy of the live values and makes it the current scene.
				program.addScene(new cScene(getCurrentSetUp()));
				program.setCurrentScene(program.sceneCount() - 1);
			}
		});

		RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(
				getXOnScreen(798, 2365), getYOnScreen(101, 1327));
		addParams.topMargin = getYOnScreen(345, 1327);
		editOptionsLayout.addView(addButton, addParams);

		moveUpButton = new myButton(this, "", R.drawable.btn_edit_move_up,
				R.drawable.btn_edit_move_up_pressed);
		moveUpButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lastSaved = true;
				int current = program.getCurrentSceneIndex();
				// Swaps with the next higher index and follows it, so the current scene keeps its
				// content and moves one place later; nothing happens at the last scene.
				if (current < program.sceneCount() - 1) {
					program.swapScenes(current, current + 1);
					program.setCurrentScene(current + 1);
					setCurrentSetup(program.getCurrentScene().data);
				}
			}
		});
		RelativeLayout.LayoutParams moveUpParams = new RelativeLayout.LayoutParams(
				getXOnScreen(798, 2365), getYOnScreen(101, 1327));
		moveUpParams.topMargin = getYOnScreen(460, 1327);
		editOptionsLayout.addView(moveUpButton, moveUpParams);

		moveDownButton = new myButton(this, "", R.drawable.btn_edit_move_down,
				R.drawable.btn_edit_move_down_pressed);
		moveDownButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lastSaved = true;
				int current = program.getCurrentSceneIndex();
				// Mirror of move up: swaps with the previous index and follows it; nothing happens
				// at index 0.
				if (current > 0) {
					program.swapScenes(current, current - 1);
					program.setCurrentScene(current - 1);
					setCurrentSetup(program.getCurrentScene().data);
				}
			}
		});
		RelativeLayout.LayoutParams moveDownParams = new RelativeLayout.LayoutParams(
				getXOnScreen(798, 2365), getYOnScreen(101, 1327));
		moveDownParams.topMargin = getYOnScreen(575, 1327);
		editOptionsLayout.addView(moveDownButton, moveDownParams);

		deleteButton = new myButton(this, "", R.drawable.btn_edit_delete, R.drawable.btn_edit_delete_pressed);
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lastSaved = true;
				// At least one scene is always kept. After removal the index is clamped, for
				// example deleting index 4 of 5 leaves 4 scenes and moves the index to 3.
				if (program.sceneCount() > 1) {
					program.removeScene(program.getCurrentSceneIndex());

					// Clamp needed when the last scene was removed, as the index would otherwise
					// point past the end.
					if (program.getCurrentSceneIndex() >= program.sceneCount())
						program.setCurrentScene(program.sceneCount() - 1);

					setCurrentSetup((program.getCurrentScene()).data);
				}
			}
		});
		RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(
				getXOnScreen(798, 2365), getYOnScreen(101, 1327));
		deleteParams.topMargin = getYOnScreen(690, 1327);
		editOptionsLayout.addView(deleteButton, deleteParams);

		uniqueWaitSpeedButton = new View(this);
		uniqueWaitSpeedButton.setBackgroundResource(R.drawable.btn_edit_unique_selector);
		uniqueWaitSpeedButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The view's selected state stands for the flag, and editProgram restores it from
				// the program on entry.
				v.setSelected(!v.isSelected());
				program.setProgramSpecificTimes(v.isSelected());
			}
		});
		RelativeLayout.LayoutParams uniqueParams = new RelativeLayout.LayoutParams(
				getXOnScreen(798, 2365), getYOnScreen(101, 1327));
		uniqueParams.topMargin = getYOnScreen(805, 1327);
		editOptionsLayout.addView(uniqueWaitSpeedButton, uniqueParams);

		//MARK Play Buttons Layout
		playButtonsLayout = new RelativeLayout(this);
		// Play buttons and edit buttons share this same area; editProgram and the leave-edit
		// handlers swap one layout for the other.
		final RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(getXOnScreen(2365, 2365), getYOnScreen(172, 1327));
		playParams.leftMargin = getXOnScreen(69, 2365);
		playParams.topMargin = getYOnScreen(1133, 1327);
		playButtonsLayout.setLayoutParams(playParams);
		mainLayout.addView(playButtonsLayout);

		//MARK Program Text View
		programText = new TextView(this);
		programText.setGravity(Gravity.CENTER);
		programText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOnScreen(39, 1329));
		programText.setTextColor(Color.YELLOW);
		programText.setText("N/A");
		programText.setTypeface(null, Typeface.BOLD);
		// Shown only in edit mode, where editProgram points the program's text view at it.
		programText.setVisibility(View.GONE);

		final RelativeLayout.LayoutParams programTextParams = new RelativeLayout.LayoutParams(getXOnScreen(109, 2365), getYOnScreen(55, 1327));
		programTextParams.leftMargin = getXOnScreen(1343, 2365);
		programTextParams.topMargin = getYOnScreen(1191, 1327);

		mainLayout.addView(programText, programTextParams);


		//MARK Program Pager
		programPager = new ViewPager(this);
		programPager.setId(5);
		programAdapter = new ProgramPagerAdapter(getSupportFragmentManager());
		programPager.setAdapter(programAdapter);
		playButtonsLayout.addView(programPager, new RelativeLayout.LayoutParams(
				getXOnScreen(996, 2365), getYOnScreen(172, 1327)));

		// MARK Clear Manual Button
		clearManualButton = new myToggleButton(this, R.drawable.btn_norm_green_on, R.drawable.btn_norm_green_off,
				R.drawable.btn_norm_green_half,	R.drawable.btn_norm_green_on_pressed, R.drawable.btn_norm_green_off,
				 R.drawable.btn_norm_green_on_pressed, getResources().getString(R.string.CLEAR_MANUAL));
		clearManualButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				for (cUnit u : units)
					u.clearManual();

				removeBlinkButton(clearManualButton);
			}
		});
		final RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(getXOnScreen(243, 2365), getYOnScreen(172, 1327));
		clearParams.leftMargin = getXOnScreen(1131, 2365);
		playButtonsLayout.addView(clearManualButton, clearParams);

		// MARK BPM Button
		bpmButton = new myToggleButton(this, R.drawable.btn_norm_blue_on, R.drawable.btn_norm_blue_off,
				R.drawable.btn_norm_blue_half, R.drawable.btn_norm_blue_on_pressed, R.drawable.btn_norm_blue_off,
				R.drawable.btn_norm_blue_on_pressed, "BPM");
		// BPM taps are read on touch down. The first tap enters tap mode; a tap 3000 ms or more
		// after the previous one restarts the measurement; otherwise the gap is recorded and wait,
		// speed and the current scene step follow the new tempo.
		bpmButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!bpmRecording) {
						bpmRecording = true;
						addBlinkbutton(bpmButton);
						startBpmRecord();

					} else {
						// A pause of three seconds or more counts as a new measurement, not as one
						// long interval.
						if (System.currentTimeMillis() - bpmRecordPrevTime >= 3000)
							startBpmRecord();

						else {
							// Only the five latest intervals are averaged, so the tempo follows
							// changes quickly.
							if (bpmRecordList.size() == 5)
								bpmRecordList.remove(0);

							// The left operand reads the old time before the assignment runs, so
							// the sum is now minus previous and the field ends up holding now.
							bpmRecordList.add(
									-bpmRecordPrevTime + (bpmRecordPrevTime = System.currentTimeMillis()));
							waitSlider.setValTvText(String.valueOf(getBpm()) + "bpm");
							// The wait is one beat in milliseconds: 120 bpm gives round(60000 /
							// 120) = 500.
							cProgram.setWait(Math.round((60000f / getBpm())));
							cProgram.setSpeed((int) (speedSlider.getPercent() * cProgram.getWait()));
							if(program!=null) program.moveToNextScene();
						}
					}
				}

				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;

			}
		});
		final RelativeLayout.LayoutParams bpmParams = new RelativeLayout.LayoutParams(
				getXOnScreen(243, 2365), getYOnScreen(172, 1327));
		bpmParams.leftMargin = getXOnScreen(1440, 2365);
		playButtonsLayout.addView(bpmButton, bpmParams);

		// MARK Freeze Button
		freezeButton = new myToggleButton(this, R.drawable.btn_norm_blue_on, R.drawable.btn_norm_blue_off,
				R.drawable.btn_norm_blue_half, R.drawable.btn_norm_blue_on_pressed, R.drawable.btn_norm_blue_off,
				R.drawable.btn_norm_blue_on_pressed, "FREEZE");
		freezeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Unfreezing restarts the current program only when the application is in running
				// state; freezing stops it and tints the wait and speed sliders.
				if (myApplication.frozen) {
					if (myApplication.running)
						program.start();
					removeBlinkButton(freezeButton);
					myApplication.frozen = false;
					speedSlider.setProgressColor(Color.YELLOW);
					waitSlider.setProgressColor(bpmRecording && !myApplication.frozen ? Color.GREEN : Color.YELLOW);
				}

				else {
					if (program != null)
						program.stop();
					myApplication.frozen = true;
					addBlinkbutton(freezeButton);
					// Tint for frozen timing; the unfreeze branch restores yellow.
					speedSlider.setProgressColor(0xFF8080FF);
					waitSlider.setProgressColor(0xFF8080FF);
				}
			}
		});
		final RelativeLayout.LayoutParams freezeParams = new RelativeLayout.LayoutParams(
				getXOnScreen(243, 2365), getYOnScreen(172, 1327));
		freezeParams.leftMargin = getXOnScreen(1711, 2365);
		playButtonsLayout.addView(freezeButton, freezeParams);

		//MARK EditButtonsLayout
		editButtonsLayout = new RelativeLayout(this);
		final RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(getXOnScreen(2365, 2365), getYOnScreen(172, 1327));
		editParams.leftMargin = getXOnScreen(69, 2365);
		editParams.topMargin = getYOnScreen(1133, 1327);
		editButtonsLayout.setLayoutParams(editParams);

		//Save Edit Button
		saveEditButton = new myToggleButton(this, R.drawable.btn_wide_green_on, R.drawable.btn_wide_green_off, 
				R.drawable.btn_wide_green_half, R.drawable.btn_wide_green_on_pressed, R.drawable.btn_wide_green_off,
				R.drawable.btn_wide_green_on_pressed, getResources().getString(R.string.SAVE_PROGRAM));
		saveEditButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Blocked only on a first edit when no scene has been stored yet.
				if (!(okToSaveNewProgram || !firstEdit)) {

					// notify about unsaved scene
					new AlertDialog.Builder(v.getContext())
							.setTitle(R.string.cant_save_scene_title)
							.setMessage(R.string.cant_save_scene_message)
							.setPositiveButton("OK", null).show();

					return;
				}

				// Drops the trailing scene the save button appended but that was never stored with
				// new values.
				if (!lastSaved) program.removeScene(program.sceneCount() - 1);

				// Order of swaps restores play mode: play buttons and masters back, edit buttons
				// and options out.
				mainLayout.removeView(editButtonsLayout);
				mainLayout.addView(playButtonsLayout);
				mainLayout.removeView(editOptionsLayout);
				mainLayout.addView(mastersLayout);
				app.masterPercent = masterSlider.getPercent();
				programText.setVisibility(View.GONE);
				// Hands back the program's own text view that editProgram swapped out, then resets
				// the program.
				program.text = textTemp;
				program.reset();
				editing = false;
				mainLayout.setBackgroundResource(access == 2 ? R.drawable.bgn_rgbwa1_play
						: R.drawable.bgn_rgbwa4_play);

				for (cUnit u : units) u.setFixtureBlue(false);

				// Clicking clear manual releases all manual channels set while editing and stops
				// its blink.
				clearManualButton.performClick();
			}
		});
		final RelativeLayout.LayoutParams saveEditParams = new RelativeLayout.LayoutParams(getXOnScreen(302, 2365), getYOnScreen(172, 1327));
		editButtonsLayout.addView(saveEditButton,	saveEditParams);

		//Cancel Edit Button
		cancelEditButton = new myToggleButton(this, R.drawable.btn_wide_green_on, R.drawable.btn_wide_green_off,
				R.drawable.btn_wide_green_half,	R.drawable.btn_wide_green_on_pressed, R.drawable.btn_wide_green_off,
				R.drawable.btn_wide_green_on_pressed, getResources().getString(R.string.CANCEL_PROGRAM));
		cancelEditButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// An existing program is restored from progTemp; a program on its first edit is
				// removed through the delete button instead.
				if (!firstEdit) {
					// Undoes edits from the snapshot taken in editProgram before the screen
					// returns to play mode.
					program.cancelEdit(progTemp);

					mainLayout.removeView(editButtonsLayout);
					mainLayout.addView(playButtonsLayout);
					mainLayout.removeView(editOptionsLayout);
					mainLayout.addView(mastersLayout);
					app.masterPercent = masterSlider.getPercent();
					programText.setVisibility(View.GONE);
					program.text = textTemp;
					program.reset();
					editing = false;
					mainLayout.setBackgroundResource(access == 2 ? R.drawable.bgn_rgbwa1_play
							: R.drawable.bgn_rgbwa4_play);

					for (cUnit u : units)
						u.setFixtureBlue(false);

					clearManualButton.performClick();
				} else
					deleteEditButton.performClick();
			}
		});
		final RelativeLayout.LayoutParams cancelEditParams = new RelativeLayout.LayoutParams(getXOnScreen(302, 2365), getYOnScreen(172, 1327));
		cancelEditParams.leftMargin = getXOnScreen(332, 2365);
		editButtonsLayout.addView(cancelEditButton, cancelEditParams);

		//Delete Edit Button
		deleteEditButton = new myToggleButton(this, R.drawable.btn_wide_green_on, R.drawable.btn_wide_green_off,
				R.drawable.btn_wide_green_half,	R.drawable.btn_wide_green_on_pressed, R.drawable.btn_wide_green_off,
				R.drawable.btn_wide_green_on_pressed, getResources().getString(R.string.DELETE_PROGRAM));
		deleteEditButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Removes the program from the list and clears program, so play controls then see
				// no current program; the adapter rebuilds the program pages.
				programs.remove(program);
				program = null;
				programAdapter.notifyDataSetChanged();
				mainLayout.removeView(editButtonsLayout);
				mainLayout.removeView(editOptionsLayout);
				mainLayout.addView(playButtonsLayout);
				mainLayout.addView(mastersLayout);
				app.masterPercent = masterSlider.getPercent();
				programText.setVisibility(View.GONE);
				editing = false;
				mainLayout.setBackgroundResource(access == 2 ? R.drawable.bgn_rgbwa1_play
						: R.drawable.bgn_rgbwa4_play);

				for (cUnit u : units)
					u.setFixtureBlue(false);

				clearManualButton.performClick();

			}
		});
		final RelativeLayout.LayoutParams deleteEditParams = new RelativeLayout.LayoutParams(getXOnScreen(302, 2365), getYOnScreen(172, 1327));
		deleteEditParams.leftMargin = getXOnScreen(664, 2365);
		editButtonsLayout.addView(deleteEditButton,	deleteEditParams);

		//Previous Scene Button
		prevButton = new myToggleButton(this, R.drawable.btn_norm_green_on,	R.drawable.btn_norm_green_off,
				R.drawable.btn_norm_green_half, R.drawable.btn_norm_green_on_pressed, R.drawable.btn_norm_green_off,
				R.drawable.btn_norm_green_on_pressed, getResources().getString(R.string.PREVIOUS));
		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Steps back one scene, loads its values and refreshes the sliders of each marked
				// unit; does nothing at the first scene.
				if (program.getCurrentSceneIndex() > 0) {
					program.setCurrentScene(program.getCurrentSceneIndex() - 1);
					setCurrentSetup((program.getCurrentScene()).data);

					for (cUnit u : units)
						if (u.isFixtureBlue())
							applySliderSetup(getCurrentSetUp(), u.getId());
				}
			}
		});
		final RelativeLayout.LayoutParams prevParams = new RelativeLayout.LayoutParams(getXOnScreen(243, 2365), getYOnScreen(172, 1327));
		prevParams.leftMargin = getXOnScreen(994, 2365);
		editButtonsLayout.addView(prevButton, prevParams);

		//Next Scene Button (when editing program)
		nextButton = new myToggleButton(this, R.drawable.btn_norm_green_on, R.drawable.btn_norm_green_off,
				R.drawable.btn_norm_green_half, R.drawable.btn_norm_green_on_pressed, R.drawable.btn_norm_green_off,
				R.drawable.btn_norm_green_on_pressed, getResources().getString(R.string.NEXT));
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Steps forward one scene with the same refresh as the previous button; does
				// nothing at the last scene.
				if (program.getCurrentSceneIndex() < program.sceneCount() - 1) {
					program.setCurrentScene(program.getCurrentSceneIndex() + 1);
					setCurrentSetup((program.getCurrentScene()).data);

					for (cUnit u : units)
						if (u.isFixtureBlue())
							applySliderSetup(getCurrentSetUp(), u.getId());
				}
			}
		});
		final RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(getXOnScreen(243, 2365), getYOnScreen(172, 1327));
		nextParams.leftMargin = getXOnScreen(1420, 2365);
		editButtonsLayout.addView(nextButton, nextParams);

		//Rename Program button
		renameEditButton = new myToggleButton(this, R.drawable.btn_norm_green_on, R.drawable.btn_norm_green_off,
				R.drawable.btn_norm_green_half, R.drawable.btn_norm_green_on_pressed, R.drawable.btn_norm_green_off,
				R.drawable.btn_norm_green_on_pressed, getResources().getString(R.string.RENAME));
		renameEditButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The field starts with the current name and the cursor at its end; the name
				// changes only on Save.
				final EditText et = new EditText(v.getContext());
				et.setText(program.getName());
				et.setSelection(program.getName().length());
				et.setSingleLine();
				et.setSelectAllOnFocus(true);
				new AlertDialog.Builder(v.getContext()).setTitle(R.string.Rename_program).setView(et)
						.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								program.setName(et.getText().toString());
							}
						}).setNegativeButton(R.string.Cancel, null).show();
			}
		});
		final RelativeLayout.LayoutParams renameParams = new RelativeLayout.LayoutParams(getXOnScreen(243, 2365),
				getYOnScreen(172, 1327));
		renameParams.leftMargin = getXOnScreen(1693, 2365);

		editButtonsLayout.addView(renameEditButton, renameParams);

		//Color Select Button (Palette)
		colorSelectButton = new ImageView(this);
		colorSelectButton.setScaleType(ScaleType.FIT_CENTER);
		colorSelectButton.setImageResource(R.drawable.color_button_selector);
		colorSelectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Selected state swaps the slider pages and arrows for the palette with its amber
				// and white sliders.
				colorSelectButton.setSelected(!colorSelectButton.isSelected());
				if (colorSelectButton.isSelected()) {
					sliderPager.setVisibility(View.INVISIBLE);
					left.setVisibility(View.INVISIBLE);
					right.setVisibility(View.INVISIBLE);
					slidersLayout.setVisibility(View.VISIBLE);
					// Each opening resets the palette to full white and the amber and white
					// sliders to zero.
					palette.setPercent(1f);
					palette.setColor(Color.WHITE);

					amberSlider.setValue(0);
					whiteSlider.setValue(0);
				} else {
					sliderPager.setVisibility(View.VISIBLE);
					left.setVisibility(View.VISIBLE);
					right.setVisibility(View.VISIBLE);
					slidersLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
		final RelativeLayout.LayoutParams colorParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		colorParams.addRule(RelativeLayout.BELOW, right.getId());
		colorParams.addRule(RelativeLayout.RIGHT_OF, sliderPager.getId());
		colorParams.addRule(RelativeLayout.ALIGN_RIGHT, right.getId());
		colorParams.addRule(RelativeLayout.ALIGN_BOTTOM, sliderPager.getId());
		colorParams.topMargin = -getYOnScreen(200, 1327);
		mainLayout.addView(colorSelectButton, colorParams);

		//Layout for palette and amber and white sliders
		slidersLayout = new LinearLayout(this);
		slidersLayout.setOrientation(LinearLayout.HORIZONTAL);
		slidersLayout.setVisibility(View.INVISIBLE);

		final RelativeLayout.LayoutParams slidersParams = new RelativeLayout.LayoutParams(getXOnScreen(1190, 2365),
				getYOnScreen(918, 1327));

		slidersParams.leftMargin = getXOnScreen(147, 2365);
		slidersParams.topMargin = getYOnScreen(170, 1327);

		mainLayout.addView(slidersLayout, slidersParams);

		//Palette
		palette = new RGBPaletteView(this);
		palette.setOnColorChangedListener(colorChangedListener);
		LinearLayout.LayoutParams paletteParams = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 5);
		palette.setLayoutParams(paletteParams);
		slidersLayout.addView(palette, 0);

		//Amber slider
		amberSlider = new SliderView(this, 4, getString(R.string.amber));
		amberSlider.setKnobResource(R.drawable.slider_knob_amber);
		// Drives every channel coded amber through sliderValueChanged, so only selected units
		// change.
		amberSlider.setOnValueChangedListener(new SliderView.OnValueChangedListener() {

			public void onValueChanged(SliderView v, int newValue) {
				for (int i = 0; i < sliderColors.length; i++)
					if (sliderColors[i] == COLOR_AMBER)
						sliderValueChanged(i, newValue);

			}
		});
		amberSlider.setIdTvVisibility(View.GONE);
		slidersLayout.addView(amberSlider, new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));

		//White slider
		whiteSlider = new SliderView(this, 3, getString(R.string.white));
		whiteSlider.setKnobResource(R.drawable.slider_knob_white);
		// Drives every channel coded white in the same way.
		whiteSlider.setOnValueChangedListener(new SliderView.OnValueChangedListener() {

			public void onValueChanged(SliderView v, int newValue) {
				for (int i = 0; i < sliderColors.length; i++)
					if (sliderColors[i] == COLOR_WHITE)
						sliderValueChanged(i, newValue);
			}
		});
		whiteSlider.setIdTvVisibility(View.GONE);
		slidersLayout.addView(whiteSlider, new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));

		//Start blinking thread
		new Thread(blinkRunnable).start();

		// With the blink thread running, a saved BPM session is restored: a stored value of 120
		// gives a wait of 500 ms and the wait slider shows 120bpm in green.
		if (loadBool[0] && loadArray[8] > 0) {
			final int bpm = loadArray[8];
			bpmRecording = true;
			addBlinkbutton(bpmButton);
			cProgram.setWait(Math.round((60000f / bpm)));
			cProgram.setSpeed((int) (speedSlider.getPercent() * cProgram.getWait()));

			waitSlider.setProgressColor(Color.GREEN);
			// Posted to run later on the UI thread, after onCreate has finished.
			waitSlider.post(new Runnable() {

				public void run() {
					waitSlider.setValTvText(String.valueOf(bpm) + "bpm");
				}
			});
		}

		//About View
		aboutView = new View(this);
		aboutView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), AboutActivity.class));
			}
		});

		final RelativeLayout.LayoutParams aboutParams = new RelativeLayout.LayoutParams(getXOnScreen(918, 2365),
				getYOnScreen(95, 1327));
		aboutParams.leftMargin = getXOnScreen(1447, 2365);
		mainLayout.addView(aboutView, aboutParams);

		// Assigns the saved freeze flag and tests it in one step; a frozen start blinks the button
		// and tints the timing sliders.
		if (myApplication.frozen = loadBool[1]) {

			addBlinkbutton(freezeButton);
			speedSlider.setProgressColor(0xFF8080FF);
			waitSlider.setProgressColor(0xFF8080FF);
		}
		// Same pattern for blackout.
		if (app.blackOut = loadBool[2]) addBlinkbutton(blackoutButton);

		//MARK Help button
		helpButton = new ImageView(this);
		helpButton.setImageResource(R.drawable.help);
		helpButton.setScaleType(ScaleType.FIT_START);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleHelp();
			}
		});

		RelativeLayout.LayoutParams helpParams = new RelativeLayout.LayoutParams(
				getXOnScreen(150, 2365), getYOnScreen(172, 1327));
		helpParams.topMargin = getYOnScreen(900, 1327);
		mainLayout.addView(helpButton, helpParams);

		//MARK Menu button
		menuButton = new View(this);
		menuButton.setBackgroundResource(R.drawable.btn_menu);
		menuButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				String[] items;

				// Item order fixes the indexes handled in the switch: 0 import, 1 export, 2
				// receive, 3 send.
				items = new String[] { getString(R.string.Import), getString(R.string.Export),
						getString(R.string.Receive_settings_via_wi_fi),
						getString(R.string.Send_settings_via_wi_fi) };

				new AlertDialog.Builder(MainActivity.this)
						.setTitle(R.string.Settings)
						.setNegativeButton(R.string.Cancel, null)
						.setItems(items, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Import
									case 0:
										// Lists files passing the extension check; a chosen file
										// is imported and all pages rebuilt.
										new FileDialog(MainActivity.this, new File(myApplication.CERRGB_DIRECTORY))
												.setFilter(new FileFilter() {

													public boolean accept(File pathname) {
														return myApplication.checkExtension(pathname);

													}
												}).setOnFileSelectedListener(
														new FileSelectListener() {

															public boolean onFileSelected(
																	FileDialog dialog, File f) {
																importFile(f);
																refreshUI();
																return true;
															}
														}).show();

										break;

									// Export
									case 1:
										// Directories pass the filter too, so the user can either
										// overwrite a file or pick a folder and name a new one.
										new FileDialog(MainActivity.this, new File(myApplication.CERRGB_DIRECTORY))
												.setFilter(new FileFilter() {

													public boolean accept(File pathname) {
														return pathname.isDirectory()
																|| myApplication.checkExtension(pathname);
													}
												}).setOnFileSelectedListener(

														new FileSelectListener() {

															public boolean onFileSelected(
																	FileDialog dialog, final File f) {
																// A folder asks for a name and writes name plus
																// .cerrgb inside it; a file is overwritten directly.
																if (f.isDirectory()) {

																	new RenameDialog(MainActivity.this,
																			"export")
																			.setRenameListener(
																			new RenameDialog.RenameListener() {

																				public void renamed(RenameDialog dialog,
																									String name) {

																					exportFile(new File(f, name + ".cerrgb"));
																				}
																			}).show();
																} else
																	exportFile(f);
																return true;
															}
														}).show();
										break;

									// Receive
									case 2:

										try {
											// Both transfers use TRANSFER_PORT; an IOException
											// while creating them is only printed.
											new ReceiveTransferer(MainActivity.this, TRANSFER_PORT);
										} catch (IOException e) {
											e.printStackTrace();
										}
										break;

									// Send
									case 3:
										try {
											new SendTransferer(MainActivity.this, TRANSFER_PORT);
										} catch (IOException e) {
											e.printStackTrace();
										}
										break;

								}

							}
						}).show();

			}
		});
		final RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(getXOnScreen(67, 2365),
				getYOnScreen(172, 1327));
		menuParams.topMargin = getYOnScreen(650, 1327);
		mainLayout.addView(menuButton, menuParams);

		//MARK Connect state indicator (Red, Yellow, Green)
		connectIndicator = new View(this) {

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				int width = getWidth();
				int height = getHeight();

				// Circle centered in the view with radius width / 4.3; a 40 pixel view gives about
				// 9.3 pixels.
				canvas.drawCircle(width / 2, height / 2, width / 4.3f, connectPaint);
			}
		};

		// Indicator and connection label are placed in 1283 by 720 and 1280 by 800 reference
		// frames rather than 2365 by 1327.
		final RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(getXOnScreen(40, 1283),
				getYOnScreen(40, 720));
		indicatorParams.leftMargin = getXOnScreen(732, 1283);
		indicatorParams.topMargin = getYOnScreen(23, 720);
		mainLayout.addView(connectIndicator, indicatorParams);

		//MARK Connection Text
		connection = new TextView(this);
		connection.setTextColor(Color.WHITE);
		connection.setGravity(Gravity.CENTER);
		// Start text has three lines; connectionChanged keeps the same shape of text.
		connection.setText("DMX\n\nWi-Fi");
		connection.setTypeface(null, Typeface.BOLD);
		connection.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOnScreen(17, 800));
		connection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// MARK show udp config dialog
				app.showUdpDialog(MainActivity.this);
			}
		});

		final RelativeLayout.LayoutParams connectionParams = new RelativeLayout.LayoutParams(getXOnScreen(50, 1280),
				getYOnScreen(80, 800));
		connectionParams.topMargin = getYOnScreen(8, 800);
		connectionParams.leftMargin = getXOnScreen(726, 1280);
		mainLayout.addView(connection, connectionParams);

		//MARK Finally show Main Layout
		setContentView(mainLayout);

		//MARK init connections
		app.initConnection();
		// Connections start only after the content view is set, so connectionChanged finds the
		// label and indicator in place; the broadcast receiver is registered right after.
		app.startConnection();

		//MARK register receivers
		registerReceiver(receiver, filter);
	}

	/**
	 * Opens the help screen with custom enter and exit animations.
	 */
	private void toggleHelp() {
		startActivity(new Intent(this, HelpActivity.class));
		overridePendingTransition(R.anim.show_in, R.anim.show_out);
	}

	/**
	 * Applies one channel value to every selected unit. In play mode the channel is first marked
	 * manual on each unit; in any mode a scene save becomes allowed once a selected unit is
	 * touched. Clear manual starts blinking only if some unit reports a change.
	 */
	final void sliderValueChanged(int pos, int newValue) {
		boolean anyTurned = false;

		for (cUnit u : units) {
			if (u.isSelected()) {

				// In edit mode channels are not marked manual, so the value goes straight into the
				// scene being built.
				if (!editing) u.setManualPoti(pos);
				// The call comes first, so every selected unit is updated even after one already
				// returned true.
				anyTurned = u.setChannelPotiValue(pos, newValue) || anyTurned;
				okToSaveScene = true;
			}
		}

		// blink the clear manual button when a manual value was set
		if (!editing && anyTurned) addBlinkbutton(clearManualButton);
	}

	/**
	 * Scales a reference x value to pixels: 1190 of 2365 on a 1280 pixel wide display gives
	 * round(644.06) = 644.
	 */
	public static int getXOnScreen(float originalX, float originalWidth) {
		return Math.round(originalX / originalWidth * dm.widthPixels);
	}

	/**
	 * Same scaling for heights against the display height.
	 */
	public static int getYOnScreen(float originalY, float originalHeight) {
		return Math.round(originalY / originalHeight * dm.heightPixels);
	}

	/**
	 * Shows up to three program slots per page: existing programs, then one new program tile in
	 * the slot after the last program. When the program limit is reached the tile gets the
	 * purchase listener instead of the add listener.
	 */
	public static class ProgramFragment extends Fragment {
		public static final String ARG_POSITION = "section_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				 Bundle savedInstanceState) {
			final int pos = getArguments().getInt(ProgramFragment.ARG_POSITION);
			final MainActivity activity = (MainActivity) getActivity();

			RelativeLayout v = new RelativeLayout(activity);

			// Slot index is page times 3 plus i. With 7 programs page 2 covers 6, 7 and 8: 6 is a
			// program, 7 equals the size and shows the tile, and 8 stops the loop.
			for (int i = 0; i < 3; i++)
				if (pos * 3 + i > activity.programs.size() || pos * 3 + i > maxProgramCount) {
					break;
				} else if (pos * 3 + i == activity.programs.size() || pos * 3 + i == maxProgramCount) {
					TextView add = new TextView(activity);
					add.setText(R.string.NEW_PROGRAM);
					add.setTextColor(Color.WHITE);
					add.setTypeface(null, Typeface.BOLD);

					add.setBackgroundResource(R.drawable.new_selector);

					add.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOnScreen(45, 1327));
					add.setGravity(Gravity.CENTER);

					// With access 2 and one program, the tile in slot 1 gets the purchase
					// listener.
					if (activity.programs.size() >= maxProgramCount) add.setOnClickListener(new BuyClickListener(this, activity));
					else
						add.setOnClickListener(new AddProgramClickListener(this, activity));

					RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(
							getXOnScreen(302, 2365), getYOnScreen(172, 1327));
					addParams.leftMargin = getXOnScreen(15 + 332 * i, 2365);

					v.addView(add, addParams);
				} else if (pos * 3 + i < activity.programs.size()) {

					final cProgram temp = activity.programs.get(pos * 3 + i);
					if (temp == null) continue;
					// The blink list holds button objects, so the entry is removed before
					// generateViews and added back for the button temp.button holds afterwards.
					if(temp.button!=null && activity.isBlinking(temp.button)) {
						activity.removeBlinkButton(temp.button);
						temp.generateViews(getActivity());
						activity.addBlinkbutton(temp.button);
					}
					else
					temp.generateViews(getActivity());

					// Listeners are attached again on each page rebuild, since generateViews runs
					// for every rebuild.
					temp.button.setOnClickListener(new ProgramClickListener(this, temp, activity));

					// edit program on long press
					temp.button.setOnLongClickListener(new ProgramLongClickListener(this, activity, temp));

					final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
							getXOnScreen(302, 2365), getYOnScreen(172, 1327));
					buttonParams.leftMargin = getXOnScreen(15 + 332 * i, 2365);

					v.addView(temp.button, buttonParams);

					final RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(getXOnScreen(109, 2365),
							getYOnScreen(55, 1327));
					textParams.leftMargin = getXOnScreen(164 + 332 * i, 2365);
					textParams.topMargin = getYOnScreen(16, 1327);

					v.addView(temp.text, textParams);

				}

			return v;
		}
	}

	/**
	 * Flat copy of all unit channel values, 30 per unit at offset unit times 30, in an array of 16
	 * times 30 = 480; slots of missing units stay zero. arraycopy needs at least 30 values from
	 * each unit.
	 */
	public static int[] getCurrentSetUp() {
		int[] result = new int[MAX_UNIT_COUNT * MAX_CHANNEL_COUNT];

		for (int i = 0; i < units.size(); i++)
			System.arraycopy(units.get(i).getChannelValues(), 0, result, i * MAX_CHANNEL_COUNT,
					MAX_CHANNEL_COUNT);

		return result;
	}

	/**
	 * Inverse of getCurrentSetUp: unit i gets its own copy of the slice from i times 30 to (i + 1)
	 * times 30.
	 */
	private static void setCurrentSetup(int[] array) {

		for (int i = 0; i < units.size(); i++) {
			units.get(i).setChannelValue(Arrays.copyOfRange(array, i * MAX_CHANNEL_COUNT, (i + 1)
					* MAX_CHANNEL_COUNT));
		}
	}

	private static void setCurrentSetup(cScene scene) {
		setCurrentSetup(scene.data);
	}

	/**
	 * Called from onPause, so every pause rewrites the default file.
	 */
	private void save() {
		exportFile(DEFAULT_SAVE_FILE);
	}

	/**
	 * Writes programs, units, slider colors and slider values to the file through the XML handler;
	 * errors are only printed and the stream is closed in finally.
	 */
	public void exportFile(File f) {
		System.out.println("saving xml " + f);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);

			XmlHandler.getInstance().write(
					new CerrgbDataHolder(programs, units, sliderColors, sliderValues), fos);
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// fos stays null when opening failed, so there is then nothing to close.
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		System.out.println("saved xml");
	}

	private void load() {
		importFile(DEFAULT_SAVE_FILE);
	}

	/**
	 * Reads a data holder from XML and replaces programs, units and both slider arrays with its
	 * content; each program then gets this activity through load. Callers refresh the pagers
	 * themselves.
	 */
	public void importFile(File f) {
		System.out.println("xml load, setproperty");
		// The SAX driver is set before each read, so the XML handler uses that parser.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

		CerrgbDataHolder data = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(f);

			data = (CerrgbDataHolder) XmlHandler.getInstance().read(is);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// A read failure of the settings file, including a missing file on first start, falls
		// back to a default data holder; a failed import keeps the current settings.
		if (data == null) {
			Toast.makeText(this, "Failed to open settings", Toast.LENGTH_SHORT).show();
			if (!f.equals(DEFAULT_SAVE_FILE)) return;
			data = new CerrgbDataHolder();
			data.loadDefault();
		}

		// The old lists are replaced, not merged; views built for the old units and programs need
		// a refreshUI.
		programs = data.programs;
		units = data.units;
		sliderValues = data.sliderValues;
		sliderColors = data.sliderColors;

		// Null entries in the loaded list are skipped here; ProgramFragment also skips them.
		for (cProgram p : programs)
			if (p != null) p.load(this);

		System.out.println("loaded xml");

	}

	/**
	 * One page of five channel sliders with a number label, value box and plus and minus buttons
	 * each. sliders and vals keep the views of the page so applySliderSetup can set them later.
	 */
	public static class SliderFragment extends Fragment {
		public static final String ARG_POSITION = "section_number";

		NewSlider[] sliders;
		TextView[] vals;

		/**
		 * Indexed by the color codes COLOR_BLACK to COLOR_WHITE, in that order.
		 */
		final static int[] knobRes = new int[] { R.drawable.slider_knob_black, R.drawable.slider_knob_red,
				R.drawable.slider_knob_green, R.drawable.slider_knob_blue,
				R.drawable.slider_knob_amber, R.drawable.slider_knob_white };

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				 Bundle savedInstanceState) {
			final int pos = getArguments().getInt(SliderFragment.ARG_POSITION);
			RelativeLayout v = new RelativeLayout(getActivity());

			sliders = new NewSlider[5];
			vals = new TextView[sliders.length]; 

			for (int i = 0; i < 5; i++) {

				// Channel number across pages: page 2, slot 3 is channel 13, labeled 14.
				final int sliderPos = pos * 5 + i;

				// Knob drawable and start value come from the shared arrays at this channel.
				final NewSlider s = new NewSlider(getActivity(), R.drawable.slider_bg,
						0.03916449086161127f, 0.05613577023498695f,
						knobRes[sliderColors[sliderPos]], getXOnScreen(125, 2365), getYOnScreen(184, 1327),
						sliderValues[sliderPos]);
				// The content description holds the channel number as text.
				s.setContentDescription(String.valueOf(sliderPos));
				final RelativeLayout.LayoutParams sliderParams = new RelativeLayout.LayoutParams(
						getXOnScreen(145, 2365), getYOnScreen(677, 1327));
				sliderParams.leftMargin = getXOnScreen(47 + i * 238, 2365);
				sliderParams.topMargin = getYOnScreen(164, 1327);

				v.addView(s, sliderParams);

				TextView id = new TextView(getActivity());
				id.setText(String.valueOf(sliderPos + 1) + ".");
				id.setGravity(Gravity.CENTER);
				id.setTextColor(Color.WHITE);
				id.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOnScreen(20, 1327));

				RelativeLayout.LayoutParams idParams = new RelativeLayout.LayoutParams(
						getXOnScreen(204, 2365), getYOnScreen(27, 1327));
				idParams.leftMargin = getXOnScreen(17 + i * 238, 2365);

				v.addView(id, idParams);
				// A long press on the number label opens the color choice for this channel.
				id.setOnLongClickListener(new SliderColorLongClickListener(this, sliderPos, s));

				TextView val = new TextView(getActivity());
				val.setText(String.format("%03d", sliderValues[sliderPos]));
				val.setBackgroundColor(Color.BLACK);
				val.setGravity(Gravity.CENTER);
				val.setTextColor(Color.YELLOW);
				val.setTypeface(null, Typeface.BOLD);
				val.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOnScreen(46, 1327));

				RelativeLayout.LayoutParams valParams = new RelativeLayout.LayoutParams(
						getXOnScreen(204, 2365), getYOnScreen(60, 1327));
				valParams.leftMargin = getXOnScreen(17 + i * 238, 2365);
				valParams.topMargin = getYOnScreen(27, 1327);

				v.addView(val, valParams);

				// enter the slider value as a percentage
				val.setOnLongClickListener(new View.OnLongClickListener() {
					// Lets the user type a percent: value 128 shows as round(12800 / 255) = 50,
					// and 50 entered gives round(127.5) = 128. Text that is not a number leaves
					// the value unchanged.
					public boolean onLongClick(View v) {
						final EditText et = new EditText(getActivity());
						et.setRawInputType(InputType.TYPE_CLASS_NUMBER);
						et.setGravity(Gravity.CENTER);
						et.setHint("%");
						et.setText(String.valueOf(Math.round(sliderValues[sliderPos] * 100f / 255f)));

						new AlertDialog.Builder(getActivity())
								.setView(et)
								.setTitle(R.string.set_value)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												try {
													s.setValue(Math.round(Float.parseFloat(et.getText().toString())
															/ 100f * 255f), false, true);
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
											}
										})
								.setNegativeButton(android.R.string.cancel, null).show();
						return true;
					}
				});

				// The value box is stored as the slider's tag.
				s.setTag(val);

				ClickerButton plus = new ClickerButton(getActivity());
				plus.setBackgroundResource(R.drawable.btn_plus_small_selector);
				plus.setOnClickListener(new SliderPlusClickListener(this, s, plus));

				RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(
						getXOnScreen(204, 2365), getYOnScreen(79, 1327));
				plusParams.leftMargin = getXOnScreen(17 + i * 238, 2365);
				plusParams.topMargin = getYOnScreen(87, 1327);

				v.addView(plus, plusParams);

				ClickerButton minus = new ClickerButton(getActivity());
				minus.setBackgroundResource(R.drawable.btn_minus_small_selector);
				minus.setOnClickListener(new SliderMinusClickListener(this, s, minus));

				RelativeLayout.LayoutParams minusParams = new RelativeLayout.LayoutParams(
						getXOnScreen(204, 2365), getYOnScreen(79, 1327));
				minusParams.leftMargin = getXOnScreen(17 + i * 238, 2365);
				minusParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				v.addView(minus, minusParams);

				// All five sliders share one listener type built with this fragment.
				s.setOnValueChangedListener(new SliderValueListener(this));

				sliders[i] = s;
				vals[i] = val;
			}

			return v;
		}
	}

	/**
	 * Every adapter returns POSITION_NONE, so these calls rebuild all pages from the current
	 * lists.
	 */
	public void refreshUI() {
		sliderAdapter.notifyDataSetChanged();
		programAdapter.notifyDataSetChanged();
		unitAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts a new interval list from now. A background thread checks after 3 s: if no interval
	 * was recorded by then, tap mode ends on the UI thread and wait and speed return to the slider
	 * values.
	 */
	public void startBpmRecord() {

		bpmRecordList.clear();
		bpmRecordPrevTime = System.currentTimeMillis();

		waitSlider.setProgressColor(Color.GREEN);

		new Thread(new Runnable() {

			public void run() {

				try {
					// An interruption only prints the stack trace and the check still runs.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only a session with no second tap within three seconds is ended.
				if (bpmRecordList.size() == 0)
					handler.post(new Runnable() {

						public void run() {

							if (bpmRecording) {
								// The button is taken off the blink list and switched off, like
								// removeBlinkButton.
								blinkList.remove(bpmButton);
								bpmRecording = false;
								bpmButton.setOn(false);
								waitSlider.setProgressColor(Color.YELLOW);
								cProgram.setWait(waitSlider.getSecond());
								cProgram.setSpeed((int) (speedSlider.getPercent() * cProgram.getWait()));
							}
						}
					});
			}
		}).start();
	}

	/**
	 * Average tempo: intervals summing 2500 ms over 5 taps give round(60000 / 2500 * 5) = 120 bpm.
	 */
	public int getBpm() {
		return Math.round(60000.0f / getBpmSum() * bpmRecordList.size());
	}

	/**
	 * Sum of the stored intervals in milliseconds.
	 */
	public long getBpmSum() {
		long result = 0;

		for (int i = 0; i < bpmRecordList.size(); i++)
			result += bpmRecordList.get(i);

		return result;
	}

	/**
	 * Ignores a button already in the list, so none blinks twice per tick.
	 */
	public void addBlinkbutton(myToggleButton button) {
		if (!isBlinking(button)) blinkList.add(button);
	}

	public boolean isBlinking(myToggleButton button) {
		return blinkList.contains(button);
	}

	/**
	 * Switching the button off keeps it from being left lit when removed mid blink.
	 */
	public void removeBlinkButton(myToggleButton button) {
		blinkList.remove(button);
		button.setOn(false);
	}

	/**
	 * Loops on a background thread until breakBlink is set, posting a phase flip every 350 ms; the
	 * buttons are changed on the UI thread through handler.
	 */
	private Runnable blinkRunnable = new Runnable() {

		public void run() {
			while (!breakBlink) {
				// blinkList is read only inside the posted runnable, on the UI thread.
				handler.post(new Runnable() {

					public void run() {
						blinkBool = !blinkBool;

						for (myToggleButton b : blinkList) {
							b.setOn(blinkBool);
						}

					}
				});

				try {
					// The pause sets the blink rate, about 1.4 on-off cycles per second.
					Thread.sleep(350);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Master level is read from app.masterPercent; edit mode sets it to 1 and leaving edit mode
	 * restores the slider's value.
	 */
	private SliderView.OnValueChangedListener masterChangedListener = new SliderView.OnValueChangedListener() {
		public void onValueChanged(SliderView v, int newValue) {
			app.masterPercent = v.getPercent();
		}
	};
	/**
	 * Moving the wait slider overrides any tapped tempo: tap mode ends and wait comes from the
	 * slider again. Speed is recomputed from the new wait, and the current program gets the raw
	 * slider value.
	 */
	private SliderView.OnValueChangedListener waitChangedListener = new SliderView.OnValueChangedListener() {
		public void onValueChanged(SliderView v, int newValue) {
			cProgram.setWait(v.getSecond());

			// removeBlinkButton also switches the BPM button off.
			if (bpmRecording) {
				removeBlinkButton(bpmButton);
				bpmRecording = false;
				waitSlider.setProgressColor(Color.YELLOW);
			}

			cProgram.setSpeed((int) (cProgram.getWait() * speedSlider.getPercent()));
			// The program gets the slider position, not the computed wait.
			if (program != null) program.setProgramWait(v.getValue());
		}
	};
	/**
	 * Speed stays a share of the current wait; the current program also gets the raw slider
	 * position.
	 */
	private SliderView.OnValueChangedListener speedChangedListener = new SliderView.OnValueChangedListener() {
		public void onValueChanged(SliderView v, int newValue) {
			cProgram.setSpeed((int) (cProgram.getWait() * v.getPercent()));

			if (program != null) program.setProgramSpeed(v.getValue());
		}
	};

	/**
	 * Unregisters the receiver, ends the blink thread loop, stops running programs and stores the
	 * play-state flags; programs were already written in onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		app.destroyConnection();
		unregisterReceiver(receiver);
		
		// The blink thread sees this at its next loop check and exits.
		breakBlink = true;
		for (cProgram p : programs)
			if (p != null && p.isRunning()) p.stop();

		// Must run while the sliders still exist, as the values are read from them.
		saveSettings();
	}

	/**
	 * Called by the system and by receiver; the intent reaches the application before the
	 * framework.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		app.onNewIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Saving on each pause keeps the default file current even if the process ends without
	 * onDestroy.
	 */
	@Override
	public void onPause() {
		save();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Registers this activity for connection state callbacks each time it returns to the
		// front.
		super.onResume();
		app.setUdpCallback(this);
	}

	/**
	 * In edit mode back behaves as cancel, which may delete a program on its first edit.
	 */
	@Override
	public void onBackPressed() {
		if (editing) cancelEditButton.performClick();
		else super.onBackPressed();
	}

	/**
	 * Applies values from a running program on the UI thread. Per channel it takes data when the
	 * channel is speeded and desti otherwise, both indexed unit times 30 plus channel, up to the
	 * smaller of 30 and the unit's channel count.
	 */
	public void newValuesFromProg(final int[] data, final int[] desti) {
		handler.post(new Runnable() {

			public void run() {
				for (int i = 0; i < units.size(); i++)
					for (int j = 0; j < MAX_CHANNEL_COUNT && j < units.get(i).getChannelCount(); j++)
						units.get(i).setChannelIfNotManual(j,
								units.get(i).getChannel(j).speeded ? data[i * MAX_CHANNEL_COUNT + j]
										: desti[i * MAX_CHANNEL_COUNT + j]);
			}
		});
	}

	/**
	 * Selected units in list order, sized for the worst case.
	 */
	public static ArrayList<cUnit> getSelectedUnits() {
		ArrayList<cUnit> result = new ArrayList<cUnit>(units.size());

		for (int i = 0; i < units.size(); i++)
			if (units.get(i).isSelected()) result.add(units.get(i));

		return result;
	}

	/**
	 * Switches to edit mode for the given program: stops running programs, swaps the layouts, sets
	 * the master to full, hands the program the edit text view, goes to scene 0, snapshots it for
	 * cancel and loads that scene into the units.
	 */
	public void editProgram(cProgram program) {
		// Each running program is stopped, reset and its button stops blinking before editing
		// starts.
		if (myApplication.running) {
			for (cProgram p : programs)
				if (p != null && p.isRunning()) {
					p.stop();
					p.reset();
					removeBlinkButton(p.button);
				}
		}
		myApplication.running = false;
		lastSaved = true;

		this.program = program;

		mainLayout.removeView(playButtonsLayout);
		mainLayout.addView(editButtonsLayout);
		mainLayout.removeView(mastersLayout);
		mainLayout.addView(editOptionsLayout);
		uniqueWaitSpeedButton.setSelected(program.isProgramSpecificTimes());
		// Full master while editing, so stored scenes are seen at their real levels.
		app.masterPercent = 1f;
		programText.setVisibility(View.VISIBLE);
		// The program's own text view is kept in textTemp so leaving edit mode can give it back.
		textTemp = program.text;
		program.text = programText;
		program.setCurrentScene(0);
		editing = true;
		// The copy is taken after the scene index was reset, so cancelling restores the program as
		// it was at entry.
		progTemp = new cProgram(program);
		setCurrentSetup(program.getCurrentScene());
		mainLayout.setBackgroundResource(access == 2 ? R.drawable.bgn_rgbwa1_edit
				: R.drawable.bgn_rgbwa4_edit);
	}

	/**
	 * Updates the indicator color for the new state and rebuilds the connection label from all
	 * link flags of the application.
	 */
	public void connectionChanged(Connectable sender, ConnectionState state) {
		switch (state) {
		case DISCONNECTED:
			connectPaint.setColor(Color.RED);
			break;
		case CONNECTING:
			connectPaint.setColor(Color.YELLOW);
			break;
		case CONNECTED:
			connectPaint.setColor(Color.GREEN);
			break;
		default:
			break;
		}

		// Label text is changed through post so it runs on the UI thread.
		connection.post(new Runnable() {

			public void run() {
				String conn = "DMX\n";
				if (app.isUdpConnected()) conn = conn + "\nWi-Fi";
				if (app.isUsbConnected() || app.isAccessoryConnected() || app.isCdcConnected())
					conn = conn + "\nUSB";
				// With no link the label gets one more line break, so it keeps three lines like
				// the start text.
				if (conn.equals("DMX\n")) conn = conn + "\n";
				connection.setText(conn);
			}
		});

		// postInvalidate can be called from any thread and redraws the circle in the new paint
		// color.
		connectIndicator.postInvalidate();
	}

	/**
	 * Returns values at 0 red, 1 green, 2 blue, 3 amber, 4 white, 5 speed, 6 wait, 7 master, 8 bpm
	 * value, with 255 as default for speed, wait and master; the flags array gets bpm, freeze,
	 * blackout and running.
	 */
	private int[] loadSettings(boolean[] resultBoolean) {
		SharedPreferences prefs = getSharedPreferences("cerrgb_prefs", Context.MODE_PRIVATE);
		int[] resultValues = new int[] { prefs.getInt("red", 0), prefs.getInt("green", 0),
				prefs.getInt("blue", 0), prefs.getInt("amber", 0), prefs.getInt("white", 0),
				prefs.getInt("speed", 255), prefs.getInt("wait", 255), prefs.getInt("master", 255),
				prefs.getInt("bpmvalue", 0) };
		resultBoolean[0] = prefs.getBoolean("bpm", false);
		resultBoolean[1] = prefs.getBoolean("freeze", false);
		resultBoolean[2] = prefs.getBoolean("blackout", false);
		resultBoolean[3] = prefs.getBoolean("running", false);

		return resultValues;
	}

	/**
	 * Stores slider positions and play flags; the tempo is taken from the wait slider label, so a
	 * label of 120bpm stores 120 and any other label stores 0.
	 */
	private void saveSettings() {
		SharedPreferences prefs = getSharedPreferences("cerrgb_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		String bpms = waitSlider.valTv.getText().toString();
		int bpmi = 0;
		// Only a label holding bpm is parsed, taking the digits before it.
		if (bpms.contains("bpm")) {
			bpmi = Integer.parseInt(bpms.subSequence(0, bpms.indexOf("bpm")).toString());
		}

		// The bpm flag is kept only when tap mode is on and the label still ends in bpm.
		editor.putBoolean("bpm", bpmRecording
				&& waitSlider.valTv.getText().toString().endsWith("bpm")).putInt(
				"speed", speedSlider.getValue()).putInt("wait", waitSlider.getValue()).putInt(
				"master", masterSlider.getValue()).putBoolean("freeze", myApplication.frozen).putBoolean(
				"blackout", app.blackOut).putBoolean("running", myApplication.running).putInt("bpmvalue", bpmi);
		editor.commit();
	}

	/**
	 * Scales each color part by the palette percent, so red 200 at 0.5 gives 100, and sends it to
	 * every channel of the matching color code.
	 */
	private RGBPaletteView.OnColorChangedListener colorChangedListener = new RGBPaletteView.OnColorChangedListener() {

		public void onColorChanged(int color, float percent) {
			int red = Math.round(Color.red(color) * percent);
			int green = Math.round(Color.green(color) * percent);
			int blue = Math.round(Color.blue(color) * percent);

			for (int i = 0; i < sliderColors.length; i++) {
				if (sliderColors[i] == COLOR_RED) {
					sliderValueChanged(i, red);
				} else if (sliderColors[i] == COLOR_GREEN) {
					sliderValueChanged(i, green);
				} else if (sliderColors[i] == COLOR_BLUE) {
					sliderValueChanged(i, blue);
				}
			}
		}
	};

	/**
	 * Creates one SliderFragment per page of five channels and can look up a page's live fragment.
	 */
	public class SliderPagerAdapter extends FragmentPagerAdapter {
		private FragmentManager fm;
		
		public SliderPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fragment = new SliderFragment();
			Bundle args = new Bundle();
			args.putInt(SliderFragment.ARG_POSITION, pos);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount() {
			// 30 channels give 6 pages and 5 give 1.
			return maxChannelCount / 5;
		}

		/**
		 * Finds a fragment by the tag FragmentPagerAdapter gives it; null when the page was not
		 * created.
		 */
		public SliderFragment getActiveFragment(ViewPager container, int position) {
			String name = makeFragmentName(container.getId(), position);			
			return (SliderFragment) fm.findFragmentByTag(name);
		}
		
		private String makeFragmentName(int viewId, int index) {
			return "android:switcher:" + viewId + ":" + index;
		}
		
		/**
		 * Forces every page to be rebuilt on notifyDataSetChanged.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Creates ProgramFragment pages of three slots each.
	 */
	public class ProgramPagerAdapter extends FragmentPagerAdapter {
		public ProgramPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fragment = new ProgramFragment();
			Bundle args = new Bundle();
			args.putInt(ProgramFragment.ARG_POSITION, pos);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {

			// One more page than full triples, so the new program tile always has a slot: 6
			// programs give 3 pages.
			return (programs.size() < maxProgramCount ? programs.size() : maxProgramCount) / 3 + 1;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Creates UnitFragment pages of four units each.
	 */
	public class UnitPagerAdapter extends FragmentPagerAdapter {
		public UnitPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fragment = new UnitFragment();
			Bundle args = new Bundle();
			args.putInt(UnitFragment.ARG_POSITION, pos);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// 16 units give 4 pages and 4 give 1.
			return maxUnitCount / 4;

		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	/**
	 * Places up to four units of the shared list per page, each with its id label above its color
	 * view.
	 */
	public static class UnitFragment extends Fragment {
		public static final String ARG_POSITION = "section_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				 Bundle savedInstanceState) {
			MainActivity activity = ((MainActivity) getActivity());

			Bundle args = getArguments();
			int pos = args.getInt(ARG_POSITION);

			RelativeLayout rl = new RelativeLayout(getActivity());
			// Page 1 covers units 4 to 7, stopping early when the list is shorter.
			for (int i = pos * 4; i < units.size() && i < pos * 4 + 4; i++) {
				units.get(i).generateViews(getActivity());
				final RelativeLayout.LayoutParams idParams = new RelativeLayout.LayoutParams(
						getXOnScreen(225, 2365), getYOnScreen(60, 1327));
				// Column offset 279.375 times the column plus 27.2 units; column 2 gives 585.95 of
				// 2365.
				idParams.leftMargin = getXOnScreen(279.375f * (i % 4) + 27.2f, 2365);
				idParams.topMargin = getYOnScreen(66, 1327);
				rl.addView(units.get(i).idTv, idParams);

				final RelativeLayout.LayoutParams colorParams = new RelativeLayout.LayoutParams(
						getXOnScreen(225, 2365), getYOnScreen(60, 1327));
				colorParams.leftMargin = getXOnScreen(279.375f * (i % 4) + 27.2f, 2365);

				rl.addView(units.get(i).color, colorParams);
				// Both views of a unit use the activity's listener, which finds the unit through
				// the view's tag.
				units.get(i).idTv.setOnClickListener(activity.idClickListener);
				units.get(i).color.setOnClickListener(activity.idClickListener);

			}

			return rl;
		}
	}
}
