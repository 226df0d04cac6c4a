/*
 * Robolectric tests that drive p005 from its launcher and check what it shows and plays: item
 * text, clip order, the timed advance, paging, translation, replay, the menu, exit and the saved
 * position. The player() method records every source given to the media player, so tests can
 * compare playback against clip(name). waitFor sleeps in real time and idles the main looper, so
 * work done outside the main looper can progress. playItem and finishItem then advance the paused
 * looper clock to fire the timed steps that follow playback.
 */
package mb.enlisten;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The qualifiers fix a 640 by 480 dp landscape mdpi screen, where 1 dp is 1 px, so the touch
 * coordinates in the translation test land on fixed spots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class p005Test {
	// Each clip lasts 500 ms on Robolectric's stand-in player; clips are told apart by their place in the assets.
	final List<DataSource> played = new ArrayList<>();
	ActivityController<p005> controller;
	p005 screen;

	@Before
	public void player() {
		// Each file descriptor becomes the text of its start offset, the same form that clip()
		// builds, so recorded sources compare equal to clip(name).
		DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
		// Called whenever a player gets a source: it records the order of playback and gives every
		// clip a 500 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
	}

	@After
	public void close() {
		// The exit test destroys the activity itself, so it is destroyed here only when still
		// alive.
		if (controller != null && !screen.isDestroyed())
			controller.destroy();
	}

	// The launcher p000 hands over to p005, as the app starts.
	void start() {
		p000 launcher = Robolectric.buildActivity(p000.class).setup().get();
		// p000 must finish at once, leaving p005 as the only screen.
		assertTrue(launcher.isFinishing());
		// p005 is built from the Intent that p000 started, just as on a real launch.
		controller = Robolectric.buildActivity(p005.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 2000 rounds of 2 ms, about 4 s, before the final assert fails.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(2);
			shadowOf(getMainLooper()).idle();
		}
		shadowOf(getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void showsItem(int item) throws InterruptedException {
		// An item counts as shown once textView2 holds its English text from the lesson.
		waitFor(() -> text(R.id.textView2).equals(QY.qy.Mulu_Item.get(item).text_en));
	}

	// Plays the item to its end, until p005 has set the move 1080 ms ahead.
	void playItem(long playing) throws InterruptedException {
		waitFor(() -> screen.redraw == 1);
		// Moving the looper clock forward by the clips' total length lets their completions fire,
		// for example 1000 ms for two 500 ms clips.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(playing));
		assertEquals(0, QY.music_stats);
		waitFor(() -> screen.redraw == 2);
	}

	// Plays the item to its end, then waits until 1 ms before p005 moves on.
	void finishItem(long playing) throws InterruptedException {
		playItem(playing);
		// One more millisecond after this triggers the move, which the tests use to check the 1080
		// ms boundary.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1079));
	}

	void key(int code) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void press(int id) {
		touch(screen.findViewById(id), MotionEvent.ACTION_DOWN, 1, 1);
	}

	void release(int id) {
		touch(screen.findViewById(id), MotionEvent.ACTION_UP, 1, 1);
	}

	int art(int id) {
		// The resource the button's background was made from tells the pressed art apart from the
		// released art.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	DataSource clip(String name) throws IOException {
		// The descriptor is closed once its offset has been read.
		try (AssetFileDescriptor fd = QY.qy.getAssets().openFd(name)) {
			return DataSource.toDataSource(String.valueOf(fd.getStartOffset()));
		}
	}

	@Test
	public void startShowsTheFirstItemOfTheLesson() throws InterruptedException {
		start();
		assertEquals("Lesson 1", text(R.id.textView1));
		showsItem(0);
		assertEquals("", text(R.id.textView3));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButton_page_up).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButton_page_down).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButton_exit).getVisibility());
	}

	@Test
	public void clipsPlayInOrderThenTheNextItemShowsUntilTheLast() throws Exception {
		start();
		showsItem(0);
		finishItem(1000);
		assertEquals(List.of(clip("l1_01a.wav"), clip("l1_01b.wav")), played);
		// At 1079 ms the move is not yet due, so the item stays at 0.
		assertEquals(0, screen.box);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		showsItem(1);
		finishItem(500);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		showsItem(2);
		// No clip: the 2160 ms wait stands in for playing.
		finishItem(2160);
		// Item 2 has no clip, so the count stays at the three clips of items 0 and 1.
		assertEquals(3, played.size());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		showsItem(3);
		finishItem(500);
		// Four items, 0 to 3: after the last one, even 5000 ms brings no move.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(3, screen.box);
		showsItem(3);
	}

	@Test
	public void pageButtonsAndKeysStepWithinTheLesson() throws InterruptedException {
		start();
		// A step in the wait after playback cancels the move that was due.
		playItem(1000);
		press(R.id.imageButton_page_down);
		assertEquals(R.drawable.k008_003, art(R.id.imageButton_page_down));
		release(R.id.imageButton_page_down);
		assertEquals(R.drawable.k008_002, art(R.id.imageButton_page_down));
		showsItem(1);
		// Had the due move survived, box would now be 2.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1080));
		assertEquals(1, screen.box);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		showsItem(0);
		// At the first item page up changes nothing: the next page down still lands on item 1.
		press(R.id.imageButton_page_up);
		assertEquals(R.drawable.k008_001, art(R.id.imageButton_page_up));
		release(R.id.imageButton_page_up);
		assertEquals(R.drawable.k008_000, art(R.id.imageButton_page_up));
		// The redraw count reaching 6 shows that p005 has handled the page up before page down is
		// released.
		waitFor(() -> screen.redraw == 6);
		release(R.id.imageButton_page_down);
		showsItem(1);
		for (int item = 2; item <= 3; item++) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			showsItem(item);
		}
		// At the last item page down changes nothing: the next page up lands on item 2.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// Here the count reaching 7 confirms that the page down was handled without a move.
		waitFor(() -> screen.redraw == 7);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		showsItem(2);
		// A step off an item with no clip drops its 2160 ms wait, which would end a later one early.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		showsItem(1);
		finishItem(500);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		showsItem(2);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Item 2 has been shown for about 1000 ms and still plays, so nothing left over from its
		// earlier visit ended it.
		assertEquals(1, QY.music_stats);
	}

	@Test
	public void translationShowsOnATapInTheTextAreaOrTheDownKey() throws InterruptedException {
		start();
		showsItem(0);
		View page = screen.findViewById(R.id.imageView1);
		// The two first touches fall outside the text area, one to the right and one below it, and
		// show nothing.
		touch(page, MotionEvent.ACTION_DOWN, 600, 300);
		touch(page, MotionEvent.ACTION_DOWN, 300, 450);
		assertEquals("", text(R.id.textView3));
		touch(page, MotionEvent.ACTION_DOWN, 300, 300);
		assertEquals("早上好。你好吗？", text(R.id.textView3));
		((TextView) screen.findViewById(R.id.textView3)).setText("");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("早上好。你好吗？", text(R.id.textView3));
	}

	@Test
	public void translationAfterPlaybackPlaysTheItemAgain() throws Exception {
		start();
		showsItem(0);
		// While the clips play, the translation does not mark the item for replay.
		waitFor(() -> screen.redraw == 1);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, screen.repeat);
		finishItem(1000);
		// After playback the down key marks the item for replay, so its first clip plays again and
		// the translation is cleared.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		waitFor(() -> played.size() == 3);
		assertEquals(clip("l1_01a.wav"), played.get(2));
		showsItem(0);
		assertEquals("", text(R.id.textView3));
	}

	@Test
	public void startOverGoesBackToTheFirstItem() throws InterruptedException {
		start();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		showsItem(1);
		Menu menu = new RoboMenu(screen);
		// A RoboMenu lets the test call the menu callbacks directly.
		screen.onCreateOptionsMenu(menu);
		assertEquals("从头开始", menu.getItem(0).getTitle());
		screen.onOptionsItemSelected(menu.getItem(0));
		showsItem(0);
	}

	@Test
	public void exitSavesTheItemAndTheNextStartResumesThere() throws InterruptedException {
		start();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		showsItem(1);
		press(R.id.imageButton_exit);
		assertEquals(R.drawable.k000_001, art(R.id.imageButton_exit));
		release(R.id.imageButton_exit);
		assertTrue(screen.isFinishing());
		// Releasing exit finishes p005 with a slide-in-from-left transition.
		assertEquals(android.R.anim.slide_in_left, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
		controller.destroy();
		// After destroy the player is stopped, the wake lock is released and thread_run is set
		// again.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(QY.qy.mediaPlayer).getState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(p000.thread_run);

		start();
		// The next start resumes at the saved item 1.
		showsItem(1);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void savedItemPastTheEndResumesAtTheFirst() throws InterruptedException {
		// commit writes synchronously, so the value 4 is in place before p005 reads it. The last
		// index is 3, so 4 is past the end and p005 falls back to item 0.
		QY.qy.getSharedPreferences("p005", Context.MODE_PRIVATE).edit().putInt("box", 4).commit();
		start();
		showsItem(0);
	}
}
