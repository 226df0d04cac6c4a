/*
 * Shows one item at a time from QY.qy.Mulu_Item, with its English text and voice clips, and steps
 * through the list on its own. TrackThread polls the shared volatile fields redraw, redraw_cwd,
 * box and repeat and runs a small state machine. State 0 asks mHandler to show the page and start
 * the clips; state 1 waits for QY.music_stats to reach 0, then advances after a pause or replays;
 * states 6 and 7 step back or forward. Touches, keys and the menu write a one-shot command into
 * redraw_cwd, which the thread copies into redraw. The index is saved in preferences on destroy
 * and restored on create.
 */
package mb.enlisten;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class p005 extends Activity implements OnTouchListener{
	//函数用的临时变量
	Rect rect = new Rect();
	
	//UI变量
	Button page_up,page_down,imageButton_exit;
	
	//变量
	volatile int thread_run = 0 ;
	/**
	 * Thread state: 0 shows the current item, 1 waits for playback to end, 6 steps back, 7 steps
	 * forward; 2 or any other value idles until a delayed step or a command resets it.
	 */
	volatile int redraw = 0;
	/**
	 * One-shot command written by the UI thread, -1 when none; TrackThread copies it into redraw
	 * and clears it.
	 */
	volatile int redraw_cwd = -1;
	/**
	 * box is the index of the shown item; repeat set to 1 makes the next end of playback replay
	 * the item instead of advancing.
	 */
	volatile int box = 0,repeat = 0;
	WakeLock mWakeLock;
	
	Runnable runnable;
	/**
	 * Built while the activity is constructed, so its messages run the view updates on that thread
	 * rather than on TrackThread. What 0 shows the page and starts the clips; what 1 waits 1080
	 * ms, then advances box, or only replays if repeat was set during the wait.
	 */
	Handler handler,mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				try {
					Display_Page();
					Display_Anim();
				} catch (IOException e) {
					e.printStackTrace();
				}
					break;
			case 1:
				// Stored in the field so the next Display_Page can cancel this pending step.
				handler = new Handler();
				handler.postDelayed(runnable = new Runnable(){
					@Override
					public void run(){
						if(repeat == 0 ){
							// At the last item neither box nor redraw changes, so the thread idles
							// in state 2 until a command arrives.
							if(box != QY.qy.Mulu_Item.size()-1){
								box++;
								redraw = 0;
							}
						}else{
							repeat = 0;
							redraw = 0;
						}
						
					}
				}, 1080);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    PowerManager mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);	          
		// The dimmed screen stays on while the activity lives; the lock is released in onDestroy.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");  
	    mWakeLock.acquire();  
	    
	    SharedPreferences p005 = getSharedPreferences("p005",Context.MODE_PRIVATE);
	    // Restores the index saved in onDestroy; a saved 12 when the list now has 10 items
	    // restarts at 0.
	    box = p005.getInt("box", 0);
	    if(box > QY.qy.Mulu_Item.size()-1)
	    	box = 0;
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	  	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  	
		setContentView(R.layout.p005);
		
		ImageView imageView1 = findViewById(R.id.imageView1);
		imageView1.setOnTouchListener(this);
		
		TextView textView = findViewById(R.id.textView1);
		// Text size scales with screen height against a 480-pixel reference: a 960-pixel-high
		// screen gives 960*33/480 = 66 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  getWindowManager().getDefaultDisplay().getHeight()*33/480);
		textView.setText(QY.qy.title);
		
		// Margins are given on a 640x480 reference grid and scaled to the display; on a
		// 1280-pixel-wide screen a left margin of 64 becomes 64*1280/640 = 128. Every view below
		// is placed the same way.
		rect.left = 64 ;	rect.left =  rect.left * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.right = 408 ;	rect.right =  rect.right * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.top =24 ;		rect.top =  rect.top * getWindowManager().getDefaultDisplay().getHeight() /480;
		rect.bottom = 416 ;	rect.bottom =  rect.bottom * getWindowManager().getDefaultDisplay().getHeight() /480;
		ViewGroup.MarginLayoutParams margin2=(ViewGroup.MarginLayoutParams)textView.getLayoutParams();
		margin2.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		
		
		try {
			// Shows the first page at once; the clips start only when state 0 posts message 0,
			// which draws the page again.
			Display_Page();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		page_up = findViewById(R.id.imageButton_page_up);
		page_up.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.k008_000));
		rect.left = 308 ; 					rect.left =  rect.left * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.right = 234 ;					rect.right =  rect.right * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.top = 44 ;						rect.top =  rect.top * getWindowManager().getDefaultDisplay().getHeight() /480;
		rect.bottom = 388 ;					rect.bottom =  rect.bottom * getWindowManager().getDefaultDisplay().getHeight() /480;
		ViewGroup.MarginLayoutParams margin3=(ViewGroup.MarginLayoutParams)page_up.getLayoutParams();
		margin3.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		page_up.setOnTouchListener(new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {	
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN){
				page_up.setBackgroundDrawable(getResources().getDrawable(R.drawable.k008_001));
			}else if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP){
				// A released press requests a step back; the thread applies it at the end of its
				// current pass.
				redraw_cwd = 6;					
				page_up.setBackgroundDrawable(getResources().getDrawable(R.drawable.k008_000));
					}
			return false;
			}
		});
		
		page_down = findViewById(R.id.imageButton_page_down);
		page_down.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.k008_002));
		rect.left = 434 ; 					rect.left =  rect.left * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.right = 108 ;					rect.right =  rect.right * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.top =  44 ;					rect.top =  rect.top * getWindowManager().getDefaultDisplay().getHeight() /480;
		rect.bottom = 388 ;					rect.bottom =  rect.bottom * getWindowManager().getDefaultDisplay().getHeight() /480;
		ViewGroup.MarginLayoutParams margin4=(ViewGroup.MarginLayoutParams)page_down.getLayoutParams();
		margin4.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		page_down.setOnTouchListener(new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {	
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN){
				page_down.setBackgroundDrawable(getResources().getDrawable(R.drawable.k008_003));
			}else if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP){
				redraw_cwd = 7;					
				page_down.setBackgroundDrawable(getResources().getDrawable(R.drawable.k008_002));
					}
			return false;
			}
		});
		
		imageButton_exit = findViewById(R.id.imageButton_exit);
		rect.left = 576 ; 					rect.left =  rect.left * getWindowManager().getDefaultDisplay().getWidth() /640;
		// Negative margins push the exit button slightly past the right and top edges; -4 on a
		// 960-pixel-high screen becomes -8.
		rect.right = -2 ;					rect.right =  rect.right * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.top = -4 ;						rect.top =  rect.top * getWindowManager().getDefaultDisplay().getHeight() /480;
		rect.bottom = 420 ;					rect.bottom =  rect.bottom * getWindowManager().getDefaultDisplay().getHeight() /480;
		ViewGroup.MarginLayoutParams margin5=(ViewGroup.MarginLayoutParams)imageButton_exit.getLayoutParams();
		margin5.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		imageButton_exit.setOnTouchListener(new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {	
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN){
				imageButton_exit.setBackgroundDrawable(getResources().getDrawable(R.drawable.k000_001));
			}else if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP){
				
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					}
			return false;
			}
		});
		
		// Must be 1 before the thread starts, or its loop exits at once.
		thread_run = 1;
		new Thread(new TrackThread()).start();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}else
		if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
			redraw_cwd = 6;
		}else
		if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			redraw_cwd = 7;
		}else
		if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			translation();
		}
		// Every key, back included, still reaches the default handling.
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Shows the Chinese text of the current item below the English one. If playback has already
	 * ended, it sets repeat, so the item replays instead of advancing, whether the thread is still
	 * in state 1 or the 1080 ms step is pending.
	 */
	void translation(){
		TextView textView3 = findViewById(R.id.textView3);
		textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX,  getWindowManager().getDefaultDisplay().getHeight()*33/480);
		rect.left = 64 ;	rect.left =  rect.left * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.right = 64 ;	rect.right =  rect.right * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.top =240 ;		rect.top =  rect.top * getWindowManager().getDefaultDisplay().getHeight() /480;
		rect.bottom =64 ;	rect.bottom =  rect.bottom * getWindowManager().getDefaultDisplay().getHeight() /480;
		ViewGroup.MarginLayoutParams margin2=(ViewGroup.MarginLayoutParams)textView3.getLayoutParams();
		margin2.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		textView3.setText(QY.qy.Mulu_Item.get(box).text_ch);
		
		if(QY.music_stats == 0)
			repeat = 1;
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch(event.getAction() & MotionEvent.ACTION_MASK ){
		case MotionEvent.ACTION_DOWN:
			// Touches inside the text area, 64..576 by 104..416 on the reference grid, show the
			// translation.
			if(Check_Box(event.getX(),event.getY(),64,104,576,416)){
				translation();
			}
			break;
		}
		return false;
	}
	/**
	 * Maps a screen touch back to the 640x480 grid and tests it against the box, edges included
	 * horizontally and excluded vertically. On a 1280x960 screen a touch at (300, 220) becomes
	 * (150, 110), inside 64,104,576,416.
	 */
	public boolean Check_Box(float x,float y,int box_l,int box_t,int box_r,int box_b){
		Point currentPoint = new Point(0, 0);
		// The cast applies to x alone, so its fraction is dropped before scaling.
		currentPoint.x = (int) x * 640 / getWindowManager().getDefaultDisplay().getWidth();
		currentPoint.y = (int) y * 480 / getWindowManager().getDefaultDisplay().getHeight();
		
		return currentPoint.x >= box_l && currentPoint.x <= box_r && currentPoint.y > box_t && currentPoint.y < box_b;
	}
	/**
	 * Loops without sleeping for as long as thread_run is 1.
	 */
	class TrackThread implements Runnable {
		public void run() {
			while(thread_run == 1){	
				switch(redraw){
				case 0:
					// Drops any show request still queued, so only the latest one runs.
					mHandler.removeMessages(0);
					// Set before the page starts so state 1 cannot act on a 0 left over from the
					// previous item.
					QY.music_stats	=	1;					
					mHandler.sendMessage(mHandler.obtainMessage(0));
					redraw++;	
					break;
					
				case 1:
					if(QY.music_stats == 0){
						if(repeat == 0){
							// Hands the advance to mHandler's delayed step and moves to the idle
							// state 2, so the message is sent once.
							mHandler.sendMessage(mHandler.obtainMessage(1));
							redraw++;
						}else{
							// A translation shown after playback ended replays the same item.
							redraw = 0;
							repeat = 0;
						}
					}
					break;
					
				case 6:
					// At the first item a step back is ignored and redraw stays 6 until another
					// command.
					if(box != 0){
						box--;
						repeat = 0;
						redraw = 0;
					}
					break;
					
				case 7:
					if(box != QY.qy.Mulu_Item.size()-1){
						box++;
						repeat = 0;
						redraw = 0;
					}
					break;
					
				}
				// Applied after the switch, so a UI request overrides whatever state this pass
				// left.
				if(redraw_cwd != -1){
					redraw = redraw_cwd;
					redraw_cwd = -1;
				}
			}
		}
	}
	
	@Override
	  protected void onDestroy() {
	    	// Ends TrackThread's loop; the index saved next is read back by onCreate.
	    	thread_run = 0; 
	    	SharedPreferences share = getSharedPreferences("p005",Context.MODE_PRIVATE);
	    	share.edit().putInt("box", box).commit();
	    	if(QY.qy.mediaPlayer !=null){	QY.qy.mediaPlayer.stop();	}
	    	QY.qy.Music.clear();
	    	p000.thread_run = true;
	    	mWakeLock.release();
	    	super.onDestroy();
	  }

	
	/**
	 * Runs on the main thread through mHandler and also once from onCreate. It stops the current
	 * clip, empties the clip queue, shows the English text of item box and clears any translation
	 * left from the previous item.
	 */
	public void Display_Page() throws IOException{
				
    	if(QY.qy.mediaPlayer !=null){	QY.qy.mediaPlayer.stop();	}
    	QY.qy.Music.clear();
    	// A page shown by a step drops the move or the no-clip wait still pending for the item shown before.
    	if(handler !=null){	handler.removeCallbacksAndMessages(null);	}
    	
    	TextView textView2 = findViewById(R.id.textView2);
		textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,  getWindowManager().getDefaultDisplay().getHeight()*33/480);
		rect.left = 64 ;	rect.left =  rect.left * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.right = 64 ;	rect.right =  rect.right * getWindowManager().getDefaultDisplay().getWidth() /640;
		rect.top =96 ;		rect.top =  rect.top * getWindowManager().getDefaultDisplay().getHeight() /480;
		rect.bottom =240 ;	rect.bottom =  rect.bottom * getWindowManager().getDefaultDisplay().getHeight() /480;
		ViewGroup.MarginLayoutParams margin2=(ViewGroup.MarginLayoutParams)textView2.getLayoutParams();
		margin2.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		textView2.setText(QY.qy.Mulu_Item.get(box).text_en);
	
		TextView textView3 = findViewById(R.id.textView3);
		textView3.setText("");
	}
	public void Display_Anim()throws IOException{
    	if(QY.qy.mediaPlayer !=null){	QY.qy.mediaPlayer.stop();	}
    	QY.qy.Music.clear();
    	// A copy of the item's clip list, so clearing Music later leaves voice_en untouched.
    	QY.qy.Music = new ArrayList<>(QY.qy.Mulu_Item.get(box).voice_en);
    	QY.qy.Play_Clickread_study_Music();  
    	
    	// With no clips, a timer clears music_stats after 2160 ms so state 1 can move on; storing
    	// it in handler lets the next Display_Page cancel it.
    	if(QY.qy.Mulu_Item.get(box).voice_en.size() == 0 ){
    		handler = new Handler();
    		handler.postDelayed(new Runnable(){
    			@Override
    			public void run(){
    				QY.music_stats	=	0;
    			}}, 2160);
    	}
    		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, 1, "从头开始");
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      case 0:
			box = 0;
			// Makes the thread show and play the first item again.
			redraw_cwd = 0;
			repeat = 0;
			break;
	      }
	      return true;
	}
}
