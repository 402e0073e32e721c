/*
 * Describes one song entry: a title resource and its text, video paths, cover and image resource
 * ids, up to three lyrics resource ids, and an asset name that serves as its lookup key. Only the
 * eleven-argument constructor fills the playback fields. The two-argument one sets the asset name
 * alone.
 */
package com.zenravik.models;

import java.io.Serializable;
import java.util.HashMap;

public class Mibblet implements Serializable {
	private static final long serialVersionUID = 7066327867568045537L;
	
	int mTitle;
	String mTitleString;
	String mVideoPath;
	String mVideoNoVocalsPath;
	int mCoverId;
	int mTitleImageId;
	int mGalleryImageId;
	String musicPath;
	String videoPath;
	String vocalsPath;
	String imagePath;
	String dialoguePath;
	String effectsPath;
	Integer lyricsPath;
	Integer secondLyricsPath;
	Integer thirdLyricsPath;
	String rootVideosPath;
	String rootVocalsPath;
	HashMap<String, String> manifest;
	boolean hasNewContent;
	boolean isInstalled;
	String assetName;
	String coverPath;
	String homeImageName;
	String galleryImageName;


	/**
	 * The path argument is not stored, and every field except assetName keeps its default of 0,
	 * null or false.
	 */
	public Mibblet (String path, String name)
	{
		assetName = name;
	}

	/**
	 * Lyrics ids are Integer so that null can mark an absent second or third part; titleImageId
	 * and galleryImageId are separate arguments even when callers pass the same id.
	 */
	public Mibblet(int title,
				   String titleString,
				   String videoPath,
				   String videoNoVocalsPath,
				   int coverId,
				   int titleImageId,
				   String name,
				   Integer lyricsPath,
				   Integer secondLyricsPath,
				   Integer thirdLyricsPath,
				   int galleryImageId)
	{
		mTitle = title;
		mVideoPath = videoPath;
		mVideoNoVocalsPath = videoNoVocalsPath;
		mTitleImageId = titleImageId;
		mTitleString = titleString;
		mCoverId = coverId;
		this.lyricsPath = lyricsPath;
		this.secondLyricsPath = secondLyricsPath;
		this.thirdLyricsPath = thirdLyricsPath;
		mGalleryImageId = galleryImageId;
		assetName = name;
	}
	
	public int getTitle()
	{
		return mTitle;
	}

	public String getTitleString()
	{
		return mTitleString;
	}

	public String getVideoPath()
	{
		// Prefixes the fixed language directory, so "x.mp4" becomes "raw/en_US/x.mp4"; the
		// no-vocals path gets no prefix and is returned exactly as stored.
		return getLanguageDir() + mVideoPath;
	}
	
	public String getVideoNoVocalsPath()
	{
		return mVideoNoVocalsPath;
	}
	
	public int getCoverId() {
		return mCoverId;
	}
	
	public int getTitleImageId() {
		return mTitleImageId;
	}

	public String getAssetName() { return assetName; }

	public Integer getLyricsPath() {
		return lyricsPath;
	}

	public Integer getSecondLyricsPath() {
		return secondLyricsPath;
	}

	public Integer getThirdLyricsPath() {
		return thirdLyricsPath;
	}

	public int getGalleryImageId() { return mGalleryImageId; }

	private static String getLanguageDir() { return "raw/en_US/"; }
}
