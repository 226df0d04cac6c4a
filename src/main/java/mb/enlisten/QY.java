/*
 * At start, reads lesson.txt from the assets into title and Mulu_Item, and publishes itself
 * through qy so that other code can reach the lesson and the shared player.
 * Play_Clickread_study_Music takes clip names from the front of Music. Its completion listener
 * calls it again until the list is empty, then sets music_stats to 0. Music is used up as it
 * plays, so replaying an item means filling it again.
 */
package mb.enlisten;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class QY extends Application {
	/**
	 * Assigned in onCreate, so it is null until the Application has been created.
	 */
	public static QY qy;
	// 1 while the current item's clips play; set to 0 when the last one ends.
	static volatile int music_stats = 0;
	
	String title;
	ArrayList<Mulu> Mulu_Item = new ArrayList<>();
	MediaPlayer mediaPlayer;
	ArrayList<String> Music = new ArrayList<>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		qy = this;
		// lesson.txt: the title, then a line for each item: English, Chinese and its clips, tab separated.
		try {
			BufferedReader lesson = new BufferedReader(new InputStreamReader(getAssets().open("lesson.txt"), "UTF-8"));
			title = lesson.readLine();
			for(String line; (line = lesson.readLine()) != null; ){
				String[] field = line.split("\t");
				Mulu item = new Mulu();
				item.text_en = field[0];
				item.text_ch = field[1];
				// The fields after the first two are the clip names: "Hi\t你好\ta.wav\tb.wav" gives
				// [a.wav, b.wav], and a line with exactly two fields gives an empty list.
				item.voice_en = Arrays.asList(field).subList(2, field.length);
				Mulu_Item.add(item);
			}
			lesson.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Plays the clips left in Music one after the other from the assets.
	public void Play_Clickread_study_Music(){
		if(Music.isEmpty())
			return;
		try {
			// The name is removed before opening, so a clip that fails to open is still dropped
			// from the queue.
			AssetFileDescriptor clip = getAssets().openFd(Music.remove(0));
			if(mediaPlayer == null){
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp){
						if(Music.isEmpty())
							music_stats = 0;
						else
							Play_Clickread_study_Music();
					}
				});
			}
			// A player that is reused must go back to idle before it accepts a new data source.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
			clip.close();
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
