package com.rennerex.cerrgb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.wyvern.xml.XmlHandler;
import com.wyvern.xml.XmlWritable;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class cProgram implements XmlWritable {
	
	//thread timing (ms)
	private static final int threadTime = 50;
	
	//fade timing
	private static int speed = 50; //ms
	private static int wait = 50; //ms
	
	//speed is fade time and wait is hold time
	private static float difPercent = (float)threadTime / (float)getSpeed();
	/**
	 * Shared by every program, since it is static. Each tick adds difPercent, so with threadTime
	 * 50 and speed 500 it gains 0.1 and the fade ends after 10 ticks.
	 */
	private static transient float speedPercent = 0;
	
	//from and to scenes
	private static cScene start,desti;
	
	//tracking values
	private transient int time = 0;
	private transient volatile boolean running = false;
	//thread running the loop; one left from an earlier start ends at its next tick
	private transient volatile Thread worker;
	
	//current key
	private transient int currentScene = 0;
	
	private int id;
	private String name;
	
	//button to control this
	public transient myToggleButton button;
	
	//text showing which scene and how many
	public transient TextView text;
	
	//loop run on the program thread
	private transient Runnable runMethod;
	
	//activity used to update ui on
	private transient MainActivity activity;
	
	private int programSpeed = 0;
	private int programWait = 0;
	private boolean programSpecificTimes = false;
	
	//scenes to run through
	public ArrayList<cScene> scenes = new ArrayList<cScene>(64);


	public cProgram(MainActivity activity,int id){
		this.id = id;
		this.name = "PROGRAM "+(id+1);
		//add first scene
		scenes.add(new cScene());
		load(activity);
	}
	
	/**
	 * Scenes are copied deeply, but the button and text views are shared with p. Run state is
	 * reset by load.
	 */
	public cProgram(cProgram p){
		for (int c = 0;c < p.sceneCount();c++)
			scenes.add(new cScene(p.scenes.get(c)));
		id = p.id;
		name = p.name;

		programWait = p.programWait;
		programSpeed = p.programSpeed;
		programSpecificTimes = p.programSpecificTimes;
		load(p.activity);
		
		button = p.button;
		text = p.text;
	}
	
	/**
	 * This does not add a scene or call load, so activity stays null until load is called. A
	 * missing id throws NumberFormatException.
	 */
	public cProgram(Attributes atts){
		id = Integer.parseInt(atts.getValue("id"));
		name = atts.getValue("name");
		programSpeed = parseIntOrDefault(atts.getValue("prog_speed"), 50);
		programWait = parseIntOrDefault(atts.getValue("prog_wait"), 50);
		programSpecificTimes = parseBooleanOrDefault(atts.getValue("prog_spec_times"), false);
	}
	
	private static int parseIntOrDefault(String value, int def) {
		return value != null ? Integer.parseInt(value) : def;
	}
	
	private static boolean parseBooleanOrDefault(String value, boolean def) {
		return value != null ? Boolean.parseBoolean(value) : def;
	}
	
	/**
	 * Only the scenes and the name are restored. The program timing fields are left as they are.
	 */
	public void cancelEdit(cProgram p){
		scenes.clear();
		for (int c = 0;c < p.sceneCount();c++)
			scenes.add(new cScene(p.scenes.get(c)));
		setName(p.getName());
	}
	
	public void load(MainActivity activity){
		this.activity = activity;
		//create runnable to run to display
		runMethod = new Runnable(){
			public void run() {
				while(running && worker == Thread.currentThread())
				{
					//calculate based on current key and next key and time passed
					calculateCurrentOut();
					
					//update program timing
					try
					{
						// Each loop is one tick of threadTime ms. Time and fade progress both move
						// by one tick per tick.
						time += threadTime;
						speedPercent += difPercent;
						Thread.sleep(threadTime);
					}catch (InterruptedException e) {
					}
				}
			}
		};
		//reset stuff
		time = 0;
		speedPercent = 0;
		currentScene = 0;
		running = false;
	}
	
	public void generateViews(Context context){
		button = new myToggleButton(context, 
				R.drawable.btn_prog_on, 
				R.drawable.btn_prog_half,
				R.drawable.btn_prog_half, 
				R.drawable.btn_prog_on_pressed,
				R.drawable.btn_prog_on_pressed,
				R.drawable.btn_prog_on_pressed,name);
		
		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX,MainActivity.getYOnScreen(39.0f,1329f));
		text.setTextColor(Color.YELLOW);
		text.setText(sceneCount()+"/"+((running) ? (currentScene+1) : "-"));
		text.setTypeface(null, Typeface.BOLD);
	}
	
	
	//this is just for what the default program should be for new programs that have no settings yet
	//currently just create programs to turn each color on and off 1 at a time
	public void setDefaultProgram(){
		// These scenes are appended after any existing ones. Scene n sets channel n-1 to 255.
		scenes.add(new cScene(new int[]{255}));
		scenes.add(new cScene(new int[]{0,255}));
		scenes.add(new cScene(new int[]{0,0,255}));
		scenes.add(new cScene(new int[]{0,0,0,255}));
		scenes.add(new cScene(new int[]{0,0,0,0,255}));
	}
	
	//returns the number of scenes saved for the program
	public int sceneCount(){
		return scenes.size();
	}
	
	//adds a scene to program
	public boolean addScene(cScene n){
		if (canAddScene())
		{
			scenes.add(n);
			if (text != null)
				text.setText(sceneCount()+"/"+(currentScene+1));
			return true;
		}
		else
			return false;
	}
	
	//returns if the program can have any more scenes
	public boolean canAddScene(){
		// Sixty-four scenes at most. Loading from xml goes through addScene, so any extra scenes
		// are dropped without notice.
		return sceneCount() < 64;
	}
	
	//gets a scene with target index
	public cScene getScene(int scene){
		return scenes.get(scene);
	}
	
	//remove a scene from the program
	public void removeScene(int scene){
		// The last remaining scene is never removed, so a program always keeps at least one.
		if (sceneCount() > 1)
		{
			scenes.remove(scene);
			if (text != null)
				text.setText(sceneCount()+"/"+(currentScene+1));
		}
	}
	
	//insert a scene to a position before another scene
	public void insertScene(int position,cScene n){
		if (canAddScene())
		{
			scenes.add(position,n);
			if (text != null)
				text.setText(sceneCount()+"/"+(currentScene+1));
		}
	}
	
	//moves one scene down and another scene up by switching their positions
	public void swapScenes(int up, int down){
		cScene temp = scenes.get(up);
		scenes.set(up,scenes.get(down));
		scenes.set(down,temp);
	}
	
	//gets the next scene based on the current keyframe
	private cScene nextScene(){
		// After the last scene this wraps to scene 0, so a program with one scene fades to itself.
		return (currentScene+1 >= sceneCount()) ? scenes.get(0) : scenes.get(currentScene+1);
	}
	
	//starts the program
	//requires 1 key to run properly
	public void start(){
		running = true;
		// The first fade starts from the current live output rather than from a stored scene, so
		// it does not jump.
		start = new cScene(MainActivity.getCurrentSetUp());
		desti = nextScene();
		worker = new Thread(runMethod);
		worker.start();
		
		if (text != null)
			text.setText(sceneCount()+"/"+(currentScene+1));
	}
	
	//tells program to stop running on the next update within the thread
	public void stop(){
		// The worker loop exits only after its current tick finishes.
		running = false;
	}
	
	//resets the time and index used to run through the program
	public void reset(){
		time = 0;
		speedPercent = 0;
		currentScene = 0;
		// This needs load to have run first, because activity is used here.
		activity.waitSlider.setProgress(0);
		activity.speedSlider.setProgress(0);
		if (text != null)
			text.setText(sceneCount()+"/"+"-");
	}
	
	//is this program currently running
	public boolean isRunning(){
		return running;
	}
	
	//get current program animation index
	public int getCurrentSceneIndex(){
		return currentScene;
	}
	
	//set the current program index
	public void setCurrentScene(int cur){
		currentScene = cur;
		if (text != null)
			text.setText(sceneCount()+"/"+(currentScene+1));
	}
	
	//increase the current scene index to the next scene, will only do this if another scene is in the program
	public boolean incCurrentSceneIndex(){
		// This does not wrap, unlike moveToNextScene. It returns false at the last scene.
		if(currentScene+1 < sceneCount())
		{
			setCurrentScene(currentScene+1);
			return true;
		}
		return false;
	}
	
	//get the current scene
	public cScene getCurrentScene(){
		return scenes.get(currentScene);
	}
	
	public static float getSpeedPercent(){
		return speedPercent;
	}
	
	//calculate the current output of the program at the current time
	private void calculateCurrentOut(){
		//past hold time: advance to the next scene
		if (time > getWait()){
			// Time is checked before it is increased. With wait 50, the ticks see time 0, 50 and
			// 100, and only 100 is greater than the wait, so the scene changes on the third tick.
			time = 0;
			speedPercent = 0;
			// After the last scene this wraps back to 0, so the program loops forever until
			// stopped.
			currentScene = (currentScene+1 < sceneCount()) ? (currentScene+1) : 0;
			start = scenes.get(currentScene);
			desti = nextScene();
			//update number to main thread
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (text != null)
						if (running)
							text.setText(sceneCount()+"/"+(currentScene+1));
				}});
		}
		// This clamp stops the output from going past the destination when the fade ends before
		// the hold time does.
		if (speedPercent > 1)
			speedPercent = 1;
		//get out data
		int data[] = new int[cScene.MAX_SIZE];
		// Each channel is a linear blend. With start 0, destination 255 and 0.4 done, the output
		// is 0 + round(255 * 0.4) = 102.
		for (int c = 0;c < data.length;c++)			
			data[c] = start.get(c)+Math.round((desti.get(c) - start.get(c)) * speedPercent);
		
		if (running)
			//send data to everything
			activity.newValuesFromProg(data,desti.data);
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (running)
				{
					activity.speedSlider.setProgress((float)time / (float)cProgram.getSpeed());
					activity.waitSlider.setProgress((float)time / (float)cProgram.getWait());
				}
			}});
	}
	
	//skip to the next scene
	public void moveToNextScene(){
		time = 0;
		speedPercent = 0;
		//make sure not past bounds
		currentScene = (currentScene+1 < sceneCount()) ? (currentScene+1) : 0;
		start = scenes.get(currentScene);
		desti = nextScene();
		if (text != null)
			text.setText(sceneCount()+"/"+(currentScene+1));
	}
	
	public static void setWait(int num){
		wait = num;
	}
	
	public static void setSpeed(int num){
		speed = num;
		// Float division by zero gives Infinity, not an exception. The clamp in
		// calculateCurrentOut then makes the fade instant.
		difPercent = (float)threadTime / (float)num;
	}
	
	public static int getWait(){
		return wait;
	}
	
	public static int getSpeed(){
		return speed;
	}
	
	public void setName(String n){
		name = n;
		if (button != null)
			button.setText(name);
	}
	
	public int getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}

	@Override
	public void xmlWrite(Document doc, Node parent) {
		final Element prog = XmlHandler.createElementFor(doc, this);
		prog.setAttribute("id", id+"");
		prog.setAttribute("name", name);
		prog.setAttribute("prog_speed", programSpeed+"");
		prog.setAttribute("prog_wait", programWait+"");
		prog.setAttribute("prog_spec_times", programSpecificTimes+"");
		for (cScene s : scenes)
			s.xmlWrite(doc, prog);
		parent.appendChild(prog);
	}

	@Override
	public void xmlChild(XmlWritable child) {
		if (child instanceof cScene)
			addScene((cScene)child);
	}

	public final int getProgramSpeed() {
		return programSpeed;
	}

	public final void setProgramSpeed(int programSpeed) {
		this.programSpeed = programSpeed;
	}

	public final int getProgramWait() {
		return programWait;
	}

	public final void setProgramWait(int programWait) {
		this.programWait = programWait;
	}

	public boolean isProgramSpecificTimes() {
		return programSpecificTimes;
	}

	public void setProgramSpecificTimes(boolean programSpecificTimes) {
		this.programSpecificTimes = programSpecificTimes;
	}
}
