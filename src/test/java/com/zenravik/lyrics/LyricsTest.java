/*
 * Drives LyricsEventManager with a parsed lyrics resource, a prepared 20-second shadow MediaPlayer
 * and a LyricSegmentManager given only the centre layout. The looper clock advances both the
 * player and the lyric events, and at() reads the words shown in center.
 */
package com.zenravik.lyrics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinonor.disneykaraokefrozen_goo.R;
import com.zenravik.parsers.LyricsParser;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One part's events as the player's clock runs, and a seek. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LinearLayout center = new LinearLayout(app);
	private final MediaPlayer player = new MediaPlayer();

	@Before
	public void play() throws Exception {
		// Every source reports 20000 ms of length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		player.setDataSource("song");
		player.prepare();
		LyricsEventManager lyrics = new LyricsEventManager(LyricsParser.Parse(R.raw.frozen_heart_lyrics, app), null, null, player,
				new LyricSegmentManager(null, center, null, app, 20));
		// The player starts before lyrics.play, so events are scheduled from a running position.
		player.start();
		lyrics.play();
	}

	// runs the clock to ms, then gives the shown words, lit ones marked with *
	private String at(int ms) {
		ShadowLooper.idleMainLooper();
		// Runs only the gap from the player's current position, so ms is absolute: at(1400) after
		// at(600) runs 800 ms, and at(3100) after seekTo(3000) runs 100 ms.
		ShadowLooper.idleMainLooper(ms - player.getCurrentPosition(), TimeUnit.MILLISECONDS);
		String s = "";
		for (int i = 0; i < center.getChildCount(); i++) {
			TextView t = (TextView) center.getChildAt(i);
			s += (t.getCurrentTextColor() == Color.WHITE ? " " : " *") + t.getText();
		}
		return s;
	}

	@Test
	public void onePartComesInTimeOrder() {
		assertEquals("", at(400));
		assertEquals(" *la la la", at(600));
		assertEquals(" *la *la la", at(1400));
		assertEquals(" *la *la *la", at(2200));
		// Between parts nothing is shown.
		assertEquals("", at(3100));
		assertEquals(" *word one two", at(3600));
		assertEquals(" *word *one *two", at(5200));
		assertEquals("", at(6100));
	}

	@Test
	public void seekRebuildsEventsFromNewPosition() {
		assertEquals(" *la la la", at(600));
		player.seekTo(3000);
		assertEquals("", at(3100));
		assertEquals(" *word one two", at(3600));
		player.seekTo(4000);
		// A part that began before the seek position is not drawn, so 5200 shows nothing after
		// seeking to 4000, though a straight run shows all three words lit.
		assertEquals("", at(5200));
		player.seekTo(0);
		// Seeking back to 0 rebuilds the events from the start.
		assertEquals(" *la la la", at(600));
	}
}
