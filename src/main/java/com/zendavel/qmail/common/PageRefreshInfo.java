/*
 * Keeps one pending-refresh flag per page, identified by the PAGE_ constants. setRefreshFlag
 * raises or lowers a flag, and getRefreshFlag reads it and can clear it in the same call, so a
 * refresh request can be consumed exactly once. resetAll drops every pending request.
 */
package com.zendavel.qmail.common;

public class PageRefreshInfo {
	/**
	 * PAGE_NONE has no flag: setting it is ignored and reading it returns false, the same as for
	 * any value outside 1 to 13.
	 */
	public static final int PAGE_NONE					= 0;
	public static final int PAGE_HOME_SONGS				= 1;	
	public static final int PAGE_HOME_ARTIST			= 2;	
	public static final int PAGE_HOME_ALBUM				= 3;	
	public static final int PAGE_HOME_GENRE				= 4;
	public static final int PAGE_NOW_PLAYING			= 5;
	public static final int PAGE_FOLDERS				= 6;
	public static final int PAGE_PRIVATE_COLLECTION		= 7;
	public static final int PAGE_QSYNC					= 8;
	public static final int PAGE_PLAYLIST				= 9;	
	public static final int PAGE_MY_FAVORITE			= 10;
	public static final int PAGE_RECENTLY_ADDED			= 11;
	public static final int PAGE_FREQUENTELY_PLAY		= 12;	
	public static final int PAGE_TRASH_CAN		= 13;
	
	/**
	 * Each flag starts false and belongs to the page constant in the same position above.
	 */
	private boolean homeSongs		= false;	
	private boolean homeArtist		= false;	
	private boolean homeAlbum		= false;	
	private boolean homeGenre		= false;
	private boolean nowPlaying		= false;
	private boolean folders			= false;
	private boolean privateCollection	= false;
	private boolean qsync			= false;
	private boolean playlist		= false;
	private boolean myFavorite		= false;
	private boolean recentlyAdded	= false;
	private boolean frequentelyPlay	= false;
	private boolean trashCan	= false;
	
	/**
	 * Values that match no page constant reach the default branch and change nothing.
	 */
	public void setRefreshFlag(int page, boolean bRefresh) {
		switch (page) {
		case PAGE_HOME_SONGS:
			homeSongs = bRefresh;
			break;
		case PAGE_HOME_ARTIST:
			homeArtist = bRefresh;
			break;
		case PAGE_HOME_ALBUM:
			homeAlbum = bRefresh;
			break;			
		case PAGE_HOME_GENRE:
			homeGenre = bRefresh;
			break;
		case PAGE_NOW_PLAYING:
			nowPlaying = bRefresh;
			break;
		case PAGE_FOLDERS:
			folders = bRefresh;
			break;
		case PAGE_PRIVATE_COLLECTION:
			privateCollection = bRefresh;
			break;
		case PAGE_QSYNC:
			qsync = bRefresh;
			break;
		case PAGE_PLAYLIST:
			playlist = bRefresh;
			break;	
		case PAGE_MY_FAVORITE:
			myFavorite = bRefresh;
			break;			
		case PAGE_RECENTLY_ADDED:
			recentlyAdded = bRefresh;
			break;		
		case PAGE_FREQUENTELY_PLAY:
			frequentelyPlay = bRefresh;
			break;
		case PAGE_TRASH_CAN:
			trashCan = bRefresh;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the current flag and clears it when bReset is true. Example: after
	 * setRefreshFlag(PAGE_QSYNC, true), getRefreshFlag(PAGE_QSYNC, true) returns true and a second
	 * identical call returns false. With bReset false, both calls return true.
	 */
	public boolean getRefreshFlag(int page, boolean bReset) {
		// Stays false for unknown page values, so those pages read as needing no refresh.
		boolean bResult = false;
		switch (page) {
		case PAGE_HOME_SONGS:
			bResult = homeSongs;
			if (bReset)
				homeSongs = false;
			break;
		case PAGE_HOME_ARTIST:
			bResult = homeArtist;
			if (bReset)
				homeArtist = false;
			break;
		case PAGE_HOME_ALBUM:
			bResult = homeAlbum;
			if (bReset)
				homeAlbum = false;
			break;			
		case PAGE_HOME_GENRE:
			bResult = homeGenre;
			if (bReset)
				homeGenre = false;
			break;
		case PAGE_NOW_PLAYING:
			bResult = nowPlaying;
			if (bReset)
				nowPlaying = false;
			break;
		case PAGE_FOLDERS:
			bResult = folders;
			if (bReset)
				folders = false;
			break;
		case PAGE_PRIVATE_COLLECTION:
			bResult = privateCollection;
			if (bReset)
				privateCollection = false;
			break;
		case PAGE_QSYNC:
			bResult = qsync;
			if (bReset)
				qsync = false;
			break;
		case PAGE_PLAYLIST:
			bResult = playlist;
			if (bReset)
				playlist = false;
			break;	
		case PAGE_MY_FAVORITE:
			bResult = myFavorite;
			if (bReset)
				myFavorite = false;
			break;			
		case PAGE_RECENTLY_ADDED:
			bResult = recentlyAdded;
			if (bReset)
				recentlyAdded = false;
			break;		
		case PAGE_FREQUENTELY_PLAY:
			bResult = frequentelyPlay;
			if (bReset)
				frequentelyPlay = false;
			break;
		case PAGE_TRASH_CAN:
			bResult = trashCan;
			if (bReset)
				trashCan = false;
			break;
		default:
			break;
		}
		return bResult;
	}
	
	/**
	 * Clears all thirteen flags at once, with the same effect as reading each page with bReset
	 * true and ignoring the results.
	 */
	public void resetAll() {
		homeSongs = false;
		homeArtist = false;
		homeAlbum = false;
		homeGenre = false;
		nowPlaying = false;
		folders = false;
		privateCollection = false;
		qsync = false;
		playlist = false;
		myFavorite = false;
		recentlyAdded = false;	
		frequentelyPlay = false;
		trashCan = false;
	}
}
