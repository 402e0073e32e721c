/*
 * Holds the fixed catalogue of nine song entries in a static array built when the class loads, and
 * looks entries up by asset name or by title text. Both lookups scan the array in order and return
 * the first match, or null when nothing matches. getMibblets hands out the array itself, so a
 * caller that replaces a slot changes what every later lookup sees.
 */
package com.zenravik.models;

import com.prinonor.disneykaraokefrozen_goo.R;

public class MibbletManager {
	
	/**
	 * Each entry passes the video file name without a directory, because Mibblet.getVideoPath adds
	 * "raw/en_US/", while the no-vocals path already includes that directory. Entries with a
	 * single lyrics resource pass null for the second and third, which LyricsParser.Parse turns
	 * into a null result. In every entry the gallery image id repeats the title image argument.
	 */
	private static Mibblet[] mibblets = { 
		new Mibblet(
				R.string.frozen_heart,
				"Frozen Heart",
				"frozen_heart_wifi_high.mp4",
				"raw/en_US/frozen_heart_wifi_high_no_vocals.mp4",
				R.drawable.cover_frozen_heart,
				R.drawable.gallery_frozen_heart,
				"frozen-heart",
				R.raw.frozen_heart_lyrics,
				null,
				null,
				R.drawable.gallery_frozen_heart
			),
		new Mibblet(
				R.string.do_you_want_to_build_a_snowman,
				"Do You Want to Build a Snowman?",
				"do_you_want_to_build_a_snowman_wifi_high.mp4",
				"raw/en_US/do_you_want_to_build_a_snowman_wifi_high_no_vocals.mp4",
				R.drawable.cover_snowman,
				R.drawable.gallery_snowman,
				"snowman",
				R.raw.do_you_want_to_build_a_snowman_lyrics,
				null,
				null,
				R.drawable.gallery_snowman
			),
		new Mibblet(
				R.string.ftftif,
				"For the First Time in Forever",
				"first_time_in_forever_wifi_high.mp4",
				"raw/en_US/first_time_in_forever_wifi_high_no_vocals.mp4",
				R.drawable.cover_first_time,
				R.drawable.gallery_ftftif,
				"first-time",
                R.raw.for_the_first_time_in_forever_center_lyrics,
                R.raw.for_the_first_time_in_forever_anna_lyrics,
                R.raw.for_the_first_time_in_forever_elsa_lyrics,
                R.drawable.gallery_ftftif
			),		
	    new Mibblet(
	    		R.string.love_is_an_open_door,
	    		"Love Is an Open Door",
	    		"love_is_an_open_door_wifi_high.mp4",
	    		"raw/en_US/love_is_an_open_door_wifi_high_no_vocals.mp4",
	    		R.drawable.cover_love_is_an_open_door,
	    		R.drawable.gallery_love_is_an_open_door,
	    		"open-door",
	    		R.raw.love_is_an_open_door_lyrics_center,
	    		R.raw.love_is_an_open_door_lyrics_anna,
	    		R.raw.love_is_an_open_door_lyrics_hans,
				R.drawable.gallery_love_is_an_open_door
	    	),
	    new Mibblet(
	    		R.string.let_it_go,
	    		"Let It Go",
	    		"let_it_go_wifi_high.mp4",
	    		"raw/en_US/let_it_go_wifi_high_no_vocals.mp4",
	    		R.drawable.cover_let_it_go,
	    		R.drawable.gallery_let_it_go,
				"let-it-go",
				R.raw.let_it_go_lyrics,
	    		null,
	    		null,
				R.drawable.gallery_let_it_go
	    	),
		new Mibblet(
				R.string.reindeers_are_better_than_people,
				"Reindeer(s) Are Better Than People",
				"reindeer_wifi_high.mp4",
				"raw/en_US/reindeer_wifi_high_no_vocals.mp4",
				R.drawable.cover_reindeer,
				R.drawable.gallery_reindeers,
				"reindeer",
				R.raw.reindeers_are_better_than_people_lyrics,
				null,
				null,
				R.drawable.gallery_reindeers
			),
	    new Mibblet(
	    		R.string.in_summer,
	    		"In Summer",
	    		"in_summer_wifi_high.mp4",
	    		"raw/en_US/in_summer_wifi_high_no_vocals.mp4",
	    		R.drawable.cover_in_summer,
	    		R.drawable.gallery_in_summer,
				"in-summer",
				R.raw.in_summer_lyrics,
	    		null,
	    		null,
				R.drawable.gallery_in_summer
	    	),
		new Mibblet(
				R.string.ftftif_reprise,
				"(Reprise) For the First Time in Forever",
				"reprise_wifi_high.mp4",
				"raw/en_US/reprise_wifi_high_no_vocals.mp4",
				R.drawable.cover_reprise,
				R.drawable.gallery_ftftif_reprise,
				"reprise",
                R.raw.for_the_first_time_in_forever_reprise_center_lyrics,
                R.raw.for_the_first_time_in_forever_reprise_anna_lyrics,
                R.raw.for_the_first_time_in_forever_reprise_elsa_lyrics,
                R.drawable.gallery_ftftif_reprise
			),
		new Mibblet(
				R.string.fixer_upper,
				"Fixer Upper",
				"fixer_upper_wifi_high.mp4",
				"raw/en_US/fixer_upper_wifi_high_no_vocals.mp4",
				R.drawable.cover_fixer_upper,
				R.drawable.gallery_fixer_upper,
				"fixer-upper",
				R.raw.fixer_upper_lyrics,
				null,
				null,
				R.drawable.gallery_fixer_upper
			)
	};
	
	/**
	 * The match is exact and case-sensitive; a null argument matches nothing, because equals(null)
	 * is false, so the result is null.
	 */
	public static Mibblet getMibbletWithAssetName(String assetName) {
		Mibblet returnValue = null;
		for (Mibblet mibblet : mibblets) {
			String mibbName = mibblet.getAssetName();
			if (mibbName.equals(assetName)) {
				returnValue = mibblet;
				break;
			}
		}
		return returnValue;
	}
	
	public static Mibblet getMibbletWithTitle(String title) {
		Mibblet returnValue = null;
		for (Mibblet mibblet : mibblets) {
			String mibbletTitle = mibblet.getTitleString();
			// Titles longer than 30 characters are compared by their first 30 only, so a caller
			// must pass the truncated text: a 39-character title matches its 30-character prefix,
			// never the full string. A null argument returns null.
			if (mibbletTitle.length() > 30) { 
				mibbletTitle = mibbletTitle.substring(0, 30);
			}
			if (mibbletTitle.equals(title)) {
				returnValue = mibblet;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Returns the shared array, not a copy.
	 */
	public static Mibblet[] getMibblets() {
		return mibblets;
	}
}
