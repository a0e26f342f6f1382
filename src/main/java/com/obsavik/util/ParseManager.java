/*
 * Keeps one static session with the Parse backend for the game. It logs in to an account that is
 * created automatically, and keeps that account's user name and password in SharedPreferences. It
 * copies player stats onto the user object and runs queries for follows, name search, tour
 * requests, tips and rewards. Queries run in the background. Their callbacks either store results
 * in static lists and flags that the game reads through the Is…/Get… accessors, or report straight
 * to NativeMain. Call initialize first, since it resets all state and starts the login; most other
 * methods return early while no user is logged in. Save files go out through AmazonManager, and
 * downloads come back through OnFileDownloadCallback.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Every member is static, so the process holds one session at a time, and initialize resets it.
 */
public class ParseManager
{
	//constants
	private static final String PARSE_ID_KEY = "UserID2";
	/**
	 * A password is stored under this prefix followed by the login name, so the login name "hs_42"
	 * keeps its password under "Password_hs_42".
	 */
	private static final String PARSE_PASSWORD_KEY = "Password_";
	private static final String PARSE_UDID = "udid";
	/**
	 * The numeric game ID of a user. It is separate from the login name, which is "hs_" followed
	 * by this number.
	 */
	private static final String PARSE_USER_ID = "p_id";
	/**
	 * The play time of the last save that was uploaded. UpdateFile and FetchSelfServerData compare
	 * it with the local play time to decide which side is newer.
	 */
	private static final String PARSE_DATA_TIME = "dtime";
	private static final String PARSE_CREATED_AT = "createdAt";
	private static final String PARSE_USER_NAME = "pname";
	private static final String PARSE_USER_APPEAL = "appeal";
	private static final String PARSE_USER_COINS = "coins";
	private static final String PARSE_USER_DIAMONDS = "dia";
	private static final String PARSE_USER_LANG = "p_lang";
	private static final String PARSE_USER_LVL = "level";
	private static final String PARSE_USER_AVATAR = "avatar";
	private static final String PARSE_USER_DEVICE_TYPE = "device_type";
	private static final String PARSE_USER_ADS = "ads";
	/**
	 * Each Follow row links a follower to a target by their numeric game IDs, not by object IDs.
	 */
	private static final String PARSE_FOLLOW_FOLLOW_ID = "follower_id";
	private static final String PARSE_FOLLOW_TARGET_ID = "target_id";
	/**
	 * These tour keys are also reused for the columns of the Tips class.
	 */
	private static final String PARSE_TOUR_SRC_USER = "src_user";
	private static final String PARSE_TOUR_TGT_USER = "tgt_user";
	private static final String PARSE_TOUR_END_DATE = "end_date";
	private static final String PARSE_TOUR_SRC_NAME = "name";
	private static final String PARSE_TOUR_LEVEL = "lvl";
	private static final String PARSE_TOUR_STATUS = "status";
	private static final String PARSE_X_POS = "x_pos";
	private static final String PARSE_Y_POS = "y_pos";
	private static final String PARSE_REWARD_ID = "user_id";
	private static final String PARSE_REWARD_TYPE = "type";
	private static final String PARSE_REWARD_VALUE = "value";
	private static final String PARSE_REWARD_RETRIEVED = "retrieved";
	private static final String PARSE_REWARD_REMOVE_AD = "remove_ad";
	private static final String PARSE_REWARD_PASSWORD = "password";
	private static final String PREFERENCE_FILE = "com.obsavik.util";
	private static final String SAVED_UDID = "old_udid";
	
	/**
	 * The index passed to AmazonManager.TryDownload. OnFileDownloadCallback gets it back and uses
	 * it to choose both the file name and the native callback.
	 */
	private static final int SELF_BACKUP_FILE = 0;
	private static final int OTHERS_FILE 	  = 1;
	private static final String SELF_BACKUP_FILENAME = "self_b.dat";
	private static final String OTHERS_FILENAME		 = "oth.dat";
	
	/**
	 * Not null only between initialize and release. Most callbacks check it and drop late results
	 * once it is cleared.
	 */
	private static Activity m_cMaster  = null;
	
	/**
	 * Null until a login succeeds, and most requests are refused while it is null.
	 */
	private static ParseUser m_cSelf   = null;
	private static int m_nSelfID       = 0;

	/**
	 * Each flag turns true only when its query succeeds. The list beside it holds that query's
	 * users, or null after a failure.
	 */
	private static boolean m_bFollowingFetched 	  = false;
	private static boolean m_bFollowerFetched 	  = false;
	private static List<ParseUser> m_cFollowingUsers = null;
	private static List<ParseUser> m_cFollowerUsers = null;

	/**
	 * True while idle and false while a follow or unfollow request is in flight, so callers can
	 * wait for the server round trip.
	 */
	private static boolean m_bFollowCompleted     = true;
	private static boolean m_bUnfollowCompleted   = true;
	
	private static boolean m_bSearchNameCompleted     = false;
	private static List<ParseUser> m_cSearchList      = null;
	
	private static boolean m_bIncomingTourRequestsFetched = false;
	private static List<ParseObject> m_cIncomingTourRequests = null;
	/**
	 * Set by GetTourResult when the request was answered, and cleared again when
	 * GetTourRequestResult reads it.
	 */
	private static boolean m_bTourRequestHelped = false;
	
	/**
	 * The number of tips already sent to the current target in the last day. The value 99 means
	 * not yet known, and it makes GetCurrentAvailableTipNum report 0.
	 */
	private static int m_nCurrentTipNum = 99;
	private static List<ParseObject> m_cIncomingTips = null;
	
	/**
	 * Keeps the activity for SharedPreferences and for callback checks, and clears every cached
	 * result from an earlier session. The login it starts runs asynchronously, so IsLoggedIn stays
	 * false until the server answers.
	 */
	public static void initialize(Activity cMain)
	{
		m_cMaster = cMain;
		m_cSelf = null;
		m_nSelfID = 0;
		
		m_bFollowingFetched = false;
		m_cFollowingUsers = null;
		m_bFollowerFetched = false;
		m_cFollowerUsers = null;
		m_bFollowCompleted = true;
		m_bUnfollowCompleted = true;
		m_bSearchNameCompleted     = false;
		m_cSearchList      = null;
		m_bIncomingTourRequestsFetched = false;
		m_cIncomingTourRequests = null;
		m_bTourRequestHelped = false;

		m_nCurrentTipNum = 99;
		m_cIncomingTips = null;
		
		Login(false);
	}
	
	/**
	 * Only the activity and the login are cleared, while the cached lists stay until the next
	 * initialize. With m_cMaster null, most callbacks that arrive later are ignored.
	 */
	public static void release()
	{
		m_cMaster = null;
		m_cSelf = null;
		m_nSelfID = 0;
	}
	
	public static boolean IsLoggedIn()
	{
		return m_cSelf != null;
	}
	
	public static int GetUserID()
	{
		return m_nSelfID;
	}
	
	/**
	 * Copies the stats onto the local user object. It sends them to the server only when bSave is
	 * true; otherwise they go with the next save of the user object.
	 */
	public static void UpdateSelfParam(String szName, int appeal, int coins, int diamond, int level, int avatar,
			                            int ads, int lang, boolean bSave)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		try
		{
			m_cSelf.put(PARSE_USER_NAME, szName);
			m_cSelf.put(PARSE_USER_DIAMONDS, diamond);
			m_cSelf.put(PARSE_USER_APPEAL, appeal);
			m_cSelf.put(PARSE_USER_COINS, coins);
			m_cSelf.put(PARSE_USER_LVL, level);
			m_cSelf.put(PARSE_USER_AVATAR, avatar);
			// Every update also records the device model and the current device UDID.
			m_cSelf.put(PARSE_USER_DEVICE_TYPE, Build.MODEL);
			m_cSelf.put(PARSE_USER_ADS, ads);
			m_cSelf.put(PARSE_USER_LANG, lang);
			m_cSelf.put(PARSE_UDID, UrlManager.GetUDID()); 
			
			if (bSave)
				m_cSelf.saveInBackground();
		}
		catch (Exception e)
		{
			HLLog.Log("Error saving:" + e.getMessage());
		}

	}
	
	/**
	 * Called after a login fails because the credentials were not found, so that the next Login
	 * signs up a new account instead of retrying.
	 */
	private static void ClearSavedUserID()
	{
		if (m_cMaster != null)//can only clear if master is not deleted
		{
			try
			{
				SharedPreferences prefs =  m_cMaster.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove(PARSE_ID_KEY);
				// commit writes synchronously, so the removal is on disk before this method
				// returns.
				edit.commit();
			}
			catch(Exception exp)
			{
				HLLog.Log("error clearing game ID:" + exp.getLocalizedMessage());
			}
		}
	}
	
	private static String GetSavedUserID()
	{
		if (m_cMaster != null)
		{
			SharedPreferences prefs =  m_cMaster.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			return prefs.getString(PARSE_ID_KEY, null);
		}
		
		return null;
	}
	
	/**
	 * Also called after every successful login, so the stored name always matches the account that
	 * is in use.
	 */
	private static void SaveUserID(String szID)
	{
		if (m_cMaster != null)
		{
			SharedPreferences prefs =  m_cMaster.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(PARSE_ID_KEY, szID);
			edit.commit();
		}
	}
	
	private static String GetSavedPassword(String szUserID)
	{
		if (m_cMaster != null)
		{
			SharedPreferences prefs =  m_cMaster.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			// An account saved before passwords were kept has its user ID as its password.
			return prefs.getString(PARSE_PASSWORD_KEY + szUserID, szUserID);
		}
		
		return szUserID;
	}
	
	// The password of the saved user, for the saved game of Play Games
	static String GetPassword()
	{
		// With no saved user name the lookup key has no matching entry, so null is returned.
		return GetSavedPassword(GetSavedUserID());
	}
	
	/**
	 * The key adds "hs_" to the number so that it matches the login name GetSavedPassword
	 * receives. SavePassword(42, p) writes "Password_hs_42", and PerformLogin("hs_42") reads it
	 * back.
	 */
	static void SavePassword(int nUserID, String szPassword)
	{
		if (m_cMaster != null)
		{
			SharedPreferences prefs =  m_cMaster.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(PARSE_PASSWORD_KEY + "hs_" + nUserID, szPassword);
			edit.commit();
		}
	}
	
	private static String GetSavedUDID()
	{
		if (m_cMaster != null)
		{
			SharedPreferences prefs =  m_cMaster.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			return prefs.getString(SAVED_UDID, null);
		}
		
		return null;
	}
	
	/**
	 * A null UDID is never written, so an earlier saved value stays in place.
	 */
	private static void SaveUDID(String szUDID)
	{
		if (m_cMaster != null && szUDID != null)
		{
			SharedPreferences prefs =  m_cMaster.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(SAVED_UDID, szUDID);
			edit.commit();
		}
	}
	
	/**
	 * Logs in with the given name and its stored password. On success it sets m_cSelf and
	 * m_nSelfID. When bClearUDID is true it removes the UDID column on the server.
	 */
	private static void PerformLogin(String szUserID, final boolean bClearUDID)
	{
		HLLog.Log("Logging in with userID:" + szUserID);
		final String szUserIDF = szUserID;
		try
		{
			ParseUser.logInInBackground(szUserID, GetSavedPassword(szUserID), new LogInCallback()
			{
				@Override
				public void done(ParseUser user, ParseException e)
				{
					// A reply that arrives after release is dropped, so a finished login cannot
					// bring back a session that has been released.
					if ( m_cMaster != null)
					{
						if (user != null)
						{
							m_cSelf = user;
							// The numeric ID is read from the server object, not parsed from the
							// login name.
							m_nSelfID = user.getInt(PARSE_USER_ID);
							
							if (bClearUDID)
							{
								m_cSelf.remove(PARSE_UDID);
								try
								{
									m_cSelf.saveInBackground();
								}
								catch(Exception e1)
								{
									HLLog.Log("Error occurred when clearing udid");
								}
							}
							HLLog.Log("Logged in with ID: " + m_nSelfID);
							
							SaveUserID(szUserIDF);//make sure user ID is always the saved one
						}
						else
						{
							HLLog.Log("Logging in Failure:" + e);
							
							// OBJECT_NOT_FOUND means no user matches these credentials, so the
							// saved name is forgotten. Other errors, such as network failures,
							// keep it so that a later Login tries the same account again.
							if (ParseException.OBJECT_NOT_FOUND == e.getCode())//invalid credential
							{
								HLLog.Log("login failure");
								ClearSavedUserID();
							}
						}
					}
				}
			});
		}
		catch (Exception e)
		{
			HLLog.Log("Login failure:" + e.getMessage());
		}
	}
	/**
	 * Does nothing while a user is logged in. With a saved name it logs in directly; otherwise it
	 * asks the cloud for a new account and then logs in to it.
	 */
	public static void Login(boolean bClearUDID)
	{
		if (m_cSelf == null)
		{
			String szUserID = GetSavedUserID();
			if (szUserID != null)
				PerformLogin(szUserID, bClearUDID);
			else
			{
				try 
				{
					HashMap<String, Object> params = new HashMap<String, Object>();
					// A new account gets a random password, kept on this device only.
					final String szPassword = UUID.randomUUID().toString();
					params.put("password", szPassword);
					// The "autoSignUp" cloud function takes the password and returns the new
					// account's numeric ID. The password is stored locally only after that call
					// succeeds.
					ParseCloud.callFunctionInBackground("autoSignUp", params, new FunctionCallback<Integer>()
					{
						@Override
						public void done(Integer nID, ParseException error) 
						{
							if (error != null)
							{
								HLLog.Log("Unable to get gameID. code: " + error.getCode() + " Mesg: " + error.getMessage());//login failed
							}
							else
							{
								if (m_cMaster != null && nID != null)
								{
									String szUserID = "hs_" + nID.toString();
									// The password must be saved before PerformLogin runs, because
									// PerformLogin reads it back through GetSavedPassword.
									SavePassword(nID, szPassword);
									PerformLogin(szUserID, false);
								}
							}
						}
					});
				}
				catch (Exception e)
				{
					m_cSelf = null;
					HLLog.Log("Error occurred during login:" + e.getMessage());
				}
			}
			
		}
	}
	
	/**
	 * Uploads the local save only when it is at least as new as the server copy. If the server's
	 * dtime is 500 and uFileLapsedTime is 400, it returns with nothing changed; at 500 or above it
	 * goes ahead.
	 */
	public static void UpdateFile(final int uFileLapsedTime, byte[] byBuffer, String szName, int appeal, int coins,
								  int diamond, int level, int avatar, int ads, int lang)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		if (m_cSelf.has(PARSE_DATA_TIME))
		{
			int nDataLapsedTime = m_cSelf.getInt(PARSE_DATA_TIME);
			if (nDataLapsedTime > uFileLapsedTime)
			{
				return;
			}
		}
		
		// The stats are put on the user object without a save. They reach the server with the
		// dtime when OnUploadCompleted saves the object.
		UpdateSelfParam(szName, appeal, coins, diamond, level, avatar, ads, lang, false);
		GameCenterManager.UpdateScore(coins, appeal);//update game center score
		
		try
		{
			// The buffer goes into a temp file in the default temp directory. The stream is closed
			// in finally, even when the write fails, before the file is handed to the uploader.
			File tempFile = File.createTempFile("map", "dat", null);
			FileOutputStream fos = new FileOutputStream(tempFile);
			try
			{
				fos.write(byBuffer);
			}
			finally
			{
				fos.close();
			}
			
			AmazonManager.TryUpload(m_nSelfID, uFileLapsedTime, tempFile);
		}
		catch(Exception exp)
		{
			HLLog.Log("Error updating:" + exp.getMessage());
		}
	}
	
	/**
	 * Records the play time of the upload that just finished, and saves any stats UpdateFile put
	 * on the object along with it.
	 */
	public static void OnUploadCompleted(final int nDTime)
	{
		if (m_cSelf != null)
		{
			m_cSelf.put(PARSE_DATA_TIME, nDTime);
			m_cSelf.saveInBackground();
		}
	}
	
	/**
	 * Turns the top-level keys of the JSON text into cloud-function parameters. A null string
	 * sends an empty map, and nested objects or arrays go through as the JSONObject or JSONArray
	 * values that get returned. The result comes back to native code as text, keyed by
	 * nFunctionIndex.
	 */
	public static void CallCloudCode(final int nFunctionIndex, final String szCloudFuncName, String szJsonParams)
	{
		try
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			if (szJsonParams != null)
			{
				JSONObject jObject  = new JSONObject(szJsonParams);
				Iterator<?> keys = jObject.keys();
	
				while( keys.hasNext() )
				{
				    String key = (String)keys.next();
				    Object object = jObject.get(key);
				    params.put(key, object);
				}
			}
			ParseCloud.callFunctionInBackground(szCloudFuncName, params, new FunctionCallback<Object>()
			{
				@Override
				public void done(Object result, ParseException error)
				{
					if (error != null)
					{
						HLLog.Log("CallCloudCode err:" + error.getMessage());
						NativeMain.OnFetchCloudCode(nFunctionIndex, false, null);
					}
					else
						NativeMain.OnFetchCloudCode(nFunctionIndex, true, result == null ? null : result.toString());
				}
			});
		}
		catch(Exception e)
		{
			HLLog.Log("Exception Occurred:" + e.getMessage());
			// Parse errors in the JSON and failures to start the call are reported to native code
			// in the same way as a server error.
			NativeMain.OnFetchCloudCode(nFunctionIndex, false, null);
		}
	}
	
	/**
	 * Builds a join. For the following list, it takes the target IDs of the Follow rows where this
	 * user is the follower, then finds users whose game ID is among them; the follower list
	 * reverses the roles. At most 100 users come back, and cached results are used when the
	 * network fails.
	 */
	public static void FetchList(final boolean bFollowing)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		ParseQuery<ParseUser> cJoinQuery = new ParseQuery<ParseUser>("Follow");
		String szKeyInQuery;
		if (bFollowing)
		{
			szKeyInQuery = PARSE_FOLLOW_TARGET_ID;
			// The flag is reset before the query and set again only on success. After a failure it
			// stays false, and the list becomes null.
			m_bFollowingFetched = false;
			cJoinQuery.whereEqualTo(PARSE_FOLLOW_FOLLOW_ID, m_nSelfID);
		}
		else
		{
			szKeyInQuery = PARSE_FOLLOW_FOLLOW_ID;
			m_bFollowerFetched = false;
			cJoinQuery.whereEqualTo(PARSE_FOLLOW_TARGET_ID, m_nSelfID);
		}
		
		ParseQuery<ParseUser> cUserQuery = ParseQuery.getQuery("_User");
		cUserQuery.whereMatchesKeyInQuery(PARSE_USER_ID, szKeyInQuery, cJoinQuery);
		cUserQuery.setLimit(100);
		cUserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		
		cUserQuery.findInBackground(new FindCallback<ParseUser>()
		{
			@Override
			public void done(List<ParseUser> objects, ParseException e)
			{
				if (m_cMaster != null)
				{
					if (e == null)
					{
						if (bFollowing)
						{
							m_bFollowingFetched = true;
							m_cFollowingUsers = objects;
						}
						else
						{
							m_bFollowerFetched = true;
							m_cFollowerUsers = objects;
						}
					}
					else
					{
						if (bFollowing)
							m_cFollowingUsers = null;
						else
							m_cFollowerUsers = null;
					}
				}
			}
		});
	}
	
	public static boolean IsListFetched(boolean bFollowing)
	{
		return bFollowing  ? m_bFollowingFetched : m_bFollowerFetched;
	}
	
	public static int GetListNum(boolean bFollowing)
	{
		List<ParseUser> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		return cUsers == null ? 0 : cUsers.size();
	}
	
	/**
	 * Read these after IsListFetched reports true. An index at or past the end returns 0.
	 */
	public static int GetListUserID(boolean bFollowing, int nIndex)
	{
		List<ParseUser> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		
		if (cUsers.size() <= nIndex)
			return 0;
		
		ParseUser cUser = cUsers.get(nIndex);

		return cUser.getInt(PARSE_USER_ID);
	}
	
	public static String GetListUserName(boolean bFollowing, int nIndex)
	{
		List<ParseUser> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		
		if (cUsers.size() <= nIndex)
			return "";
		
		ParseUser cUser = cUsers.get(nIndex);

		// A user with no name field gives an empty string instead of null.
		if (!cUser.containsKey(PARSE_USER_NAME))
			return "";
		
		String szString = (String) cUser.get(PARSE_USER_NAME);
		return szString;
	}
	
	public static int GetListUserLevel(boolean bFollowing, int nIndex)
	{
		List<ParseUser> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		
		int nLevel = 0;
		if (cUsers.size() <= nIndex)
			return nLevel;
		
		ParseUser cUser = cUsers.get(nIndex);

		if (!cUser.containsKey(PARSE_USER_LVL))
			return nLevel;
		
		// The stored value is cast to Integer, so the level field must hold a number.
		nLevel = (Integer) cUser.get(PARSE_USER_LVL);
		return nLevel;
	}
	
	public static int GetListUserAvatar(boolean bFollowing, int nIndex)
	{
		List<ParseUser> cUsers = bFollowing ? m_cFollowingUsers : m_cFollowerUsers;
		
		int nAvatar = 0;
		if (cUsers.size() <= nIndex)
			return nAvatar;
		
		ParseUser cUser = cUsers.get(nIndex);

		if (!cUser.containsKey(PARSE_USER_AVATAR))
			return nAvatar;
		
		nAvatar = (Integer) cUser.get(PARSE_USER_AVATAR);
		return nAvatar;
	}
	
	/**
	 * Looks up the target and writes a Follow row only when exactly one user has that game ID. The
	 * row is saved in the background, and the completion flag does not wait for it. The target is
	 * also added to the cached following list, so the list shows it without another fetch.
	 */
	public static void PerformFollow(final int nTargetUserID)
	{
		m_bFollowCompleted = false;
		
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			m_bFollowCompleted = true;
			return;
		}

		ParseQuery<ParseUser> cUserQuery = ParseQuery.getQuery("_User");
		
		cUserQuery.whereEqualTo(PARSE_USER_ID, nTargetUserID);
		
		cUserQuery.findInBackground(new FindCallback<ParseUser>()
		{
			@Override
			public void done(List<ParseUser> cUsers, ParseException e)
			{
				if (m_cMaster != null && cUsers != null  && e == null && 1 == cUsers.size())
				{
					ParseObject follow = new ParseObject("Follow");
					follow.put(PARSE_FOLLOW_FOLLOW_ID, m_nSelfID);
					follow.put(PARSE_FOLLOW_TARGET_ID, nTargetUserID);
					follow.saveInBackground();
					
					if (m_cFollowingUsers != null)
						m_cFollowingUsers.add(cUsers.get(0));

					m_bFollowCompleted = true;
				}
				else
				{
					HLLog.Log("Error!");
					m_bFollowCompleted = true;
				}
			}
		});
	}
	
	public static void UnFollow(int nTargetUserID)
	{
		m_bUnfollowCompleted = false;
		
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			m_bUnfollowCompleted = true;
			return;
		}
		
		// With a cached list, the target is removed from it first. If the target is not in the
		// list, the method stops and sends nothing to the server; with no cached list it goes
		// straight to the server.
		if (m_cFollowingUsers != null)
		{
			int nIndex;
			int nNum = m_cFollowingUsers.size();
			
			for (nIndex=0; nNum>nIndex; nIndex++)
			{
				if (m_cFollowingUsers.get(nIndex).getInt(PARSE_USER_ID) == nTargetUserID)
				{
					m_cFollowingUsers.remove(nIndex);
					break;
				}
			}
			
			// The loop breaks before nIndex reaches nNum only when it finds a match. With three
			// entries and none matching, nIndex ends at 3 and this branch runs.
			if (nNum == nIndex)
			{
				HLLog.Log("Error!");
				m_bUnfollowCompleted = true;
				return;
			}
		}
		
		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("Follow");
		cQuery.whereEqualTo(PARSE_FOLLOW_FOLLOW_ID, m_nSelfID);
		cQuery.whereEqualTo(PARSE_FOLLOW_TARGET_ID, nTargetUserID);
		
		// Deletes every Follow row for this pair, so duplicate rows are removed too. The flag
		// turns true once the deletes have been started, not when they finish.
		cQuery.findInBackground(new FindCallback<ParseObject>()
			{
				@Override
				public void done(List<ParseObject> objects, ParseException e)
				{
					if (m_cMaster != null)
					{
						if (e == null && objects != null)
						{
							int nIndex;
							int nObjNum = objects.size();
							for (nIndex=0; nObjNum>nIndex; nIndex++)
							{
								ParseObject cObj = objects.get(nIndex);
								cObj.deleteInBackground();
							}
							m_bUnfollowCompleted = true;
						}
						else
						{
							HLLog.Log("Error!");
							m_bUnfollowCompleted = true;
						}
					}
				}
		});
	}
	
	public static boolean IsFollowCompleted()
	{
		return m_bFollowCompleted;
	}
	
	public static boolean IsUnFollowCompleted()
	{
		return m_bUnfollowCompleted;
	}
	
	/**
	 * Reports a user to native code only when exactly one user has the ID. Missing name, level or
	 * avatar fields come back as "", 0 and 0. Zero or several matches report failure.
	 */
	public static void SearchUser(final int nUserID)
	{
		ParseQuery<ParseUser> cUserQuery = ParseQuery.getQuery("_User");
		
		cUserQuery.whereEqualTo(PARSE_USER_ID, nUserID);

		cUserQuery.findInBackground(new FindCallback<ParseUser>()
		{
			@Override
			public void done(List<ParseUser> cUsers, ParseException e)
			{
				if (m_cMaster != null)
				{
					if (cUsers != null && cUsers.size() == 1)
					{
						String szName = "";
						int nAvatar = 0;
						int nLevel = 0;
						
						ParseUser cUser = cUsers.get(0);
						
						boolean bSuccess = false;
						if (cUser != null && e == null)
							bSuccess = true;
						
						if (bSuccess)
						{
							if (cUser.has(PARSE_USER_NAME))
								szName = cUser.getString(PARSE_USER_NAME);
							if (cUser.has(PARSE_USER_LVL))
								nLevel = cUser.getInt(PARSE_USER_LVL);
							if (cUser.has(PARSE_USER_AVATAR))
								nAvatar = cUser.getInt(PARSE_USER_AVATAR);
						}
					
						NativeMain.OnSearchCallback(bSuccess, szName, nUserID, nLevel, nAvatar);
					}
					else
						NativeMain.OnSearchCallback(false, "", nUserID, 0, 0);
				}
			}
		});
	}
	
	/**
	 * Each user has at most one TourReq row as source. The first one found is reused and
	 * overwritten, or a new one is made. Its object ID goes to native code once the save succeeds,
	 * and GetTourResult later takes that ID.
	 */
	public static void SendTourRequest(int nUserID, String szName, int nLevel, int nAvatar, int uEndDate)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("TourReq");
		cQuery.whereEqualTo(PARSE_TOUR_SRC_USER, m_nSelfID);
		
		final int nUserIDF = nUserID;
		final String szNameF = szName;
		final int uEndDateF = uEndDate;
		final int nLevelF = nLevel;
		final int nAvatarF = nAvatar;
		
		cQuery.findInBackground(new FindCallback<ParseObject>()
		{
			@Override
			public void done(List<ParseObject> objects, ParseException e)
			{
				if (m_cMaster != null)
				{
					if (e == null && objects != null)
					{
						ParseObject cRequest;
						if (objects.size() > 0)
							cRequest = objects.get(0);
						else
						{
							cRequest = new ParseObject("TourReq");
							cRequest.put(PARSE_TOUR_SRC_USER, m_nSelfID);
						}
						
						cRequest.put(PARSE_TOUR_TGT_USER, nUserIDF);
						cRequest.put(PARSE_TOUR_END_DATE, uEndDateF);
						cRequest.put(PARSE_TOUR_SRC_NAME, szNameF);
						cRequest.put(PARSE_USER_AVATAR, nAvatarF);
						cRequest.put(PARSE_TOUR_LEVEL, nLevelF);
						// Saving resets the status to 0, so a request that was already answered
						// goes back to waiting.
						cRequest.put(PARSE_TOUR_STATUS, 0);//0:request, 1:complete
						
						final ParseObject cSaveObj = cRequest;
						
						cRequest.saveInBackground(new SaveCallback()
						{
							@Override
							public void done(ParseException e) 
							{
								if (m_cMaster != null)
								{
									HLLog.Log("Save Tour request:" + e);
									if (e == null)
										NativeMain.SendTourRequestCallback(cSaveObj.getObjectId());
								}
							}
						});
					}
					else
					{
						HLLog.Log("Error!");
					}
				}
			}
		});
	}
	
	/**
	 * Collects unanswered requests aimed at this user. On failure the flag stays false and the
	 * earlier list is kept.
	 */
	public static void FetchIncomingTourRequests(int uEndDate)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_bIncomingTourRequestsFetched = false;

		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("TourReq");
		cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, m_nSelfID);
		cQuery.whereEqualTo(PARSE_TOUR_STATUS, 0);//need to be incomplete
		
		cQuery.findInBackground(new FindCallback<ParseObject>()
		{
			@Override
			public void done(List<ParseObject> objects, ParseException e)
			{
				if (m_cMaster != null && objects != null && e == null)
				{
					m_cIncomingTourRequests = objects;
					m_bIncomingTourRequestsFetched = true;
				}
			}
		});
	}
	
	public static boolean IsIncomingTourRequestsFetched()
	{
		return m_bIncomingTourRequestsFetched;
	}
	
	public static int GetIncomingTourRequestNum()
	{
		return m_cIncomingTourRequests == null ? 0 : m_cIncomingTourRequests.size();
	}
	
	public static String GetIncomingTourUserName(int nIndex)
	{
		if (m_cIncomingTourRequests.size() <= nIndex)
			return "";
		
		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);

		if (!cObj.has(PARSE_TOUR_SRC_NAME))
			return "";
		
		String szString = cObj.getString(PARSE_TOUR_SRC_NAME);
		return szString;
	}
	public static int GetIncomingTourLevel(int nIndex)
	{
		int nLevel = 0;
		if (m_cIncomingTourRequests.size() <= nIndex)
			return nLevel;
		
		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);

		if (!cObj.has(PARSE_TOUR_LEVEL))
			return nLevel;
		
		nLevel = cObj.getInt(PARSE_TOUR_LEVEL);
		return nLevel;
	}
	public static int GetIncomingTourAvatar(int nIndex)
	{
		int nAvatar = 0;
		if (m_cIncomingTourRequests.size() <= nIndex)
			return nAvatar;
		
		ParseObject cObj = m_cIncomingTourRequests.get(nIndex);

		if (!cObj.has(PARSE_USER_AVATAR))
			return nAvatar;
		
		nAvatar = cObj.getInt(PARSE_USER_AVATAR);
		return nAvatar;
	}

	/**
	 * Marks every fetched request as answered (status 1) and saves them in one batch. Dropping the
	 * list makes the count 0 until the next fetch, and each sender sees the change through
	 * GetTourResult.
	 */
	public static void ReplyTourRequest()
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		if (m_cIncomingTourRequests == null)
			return;
		
		int nIndex, nNum = m_cIncomingTourRequests.size();
		for (nIndex=0; nNum>nIndex; nIndex++)
		{
			ParseObject cObj = m_cIncomingTourRequests.get(nIndex);
			cObj.put(PARSE_TOUR_STATUS, 1);
		}
		
		ParseObject.saveAllInBackground(m_cIncomingTourRequests);
		m_cIncomingTourRequests = null;
	}

	/**
	 * Reads one request by its object ID. Only status 1 sets the one-shot flag; a failure leaves
	 * the flag false.
	 */
	public static void GetTourResult(final String szID)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_bTourRequestHelped = false;
		
		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("TourReq");
		cQuery.getInBackground(szID, new GetCallback<ParseObject>()
		{
			@Override
			public void done(ParseObject object, ParseException e)
			{
				if (m_cMaster != null)
				{
					if (object != null && e == null)
					{
						if (object.has(PARSE_TOUR_STATUS) && object.getInt(PARSE_TOUR_STATUS) == 1)
						{
							HLLog.Log("Tour Request Helped!");
							m_bTourRequestHelped = true;
						}
					}
					else
					{
						HLLog.Log("unable to fetch result");
					}
				}
			}
		});
	}

	public static boolean GetTourRequestResult()
	{
		if (m_bTourRequestHelped)
		{
			m_bTourRequestHelped = false;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Counts the tips this user sent to nTgtID whose createdAt is within the last 24 hours,
	 * measured from the device clock minus one calendar day. The count stays at 99 until the reply
	 * comes in or if the query fails.
	 */
	public static void GetAvailableTipNum(int nTgtID)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_nCurrentTipNum = 99;
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		Date cYesterday = cal.getTime();
		
		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("Tips");
		cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, nTgtID);
		cQuery.whereEqualTo(PARSE_TOUR_SRC_USER, m_nSelfID);
		cQuery.whereGreaterThan(PARSE_CREATED_AT, cYesterday);
		
		cQuery.findInBackground(new FindCallback<ParseObject>()
		{
			@Override
			public void done(List<ParseObject> cTips, ParseException e)
			{
				if (m_cMaster != null && cTips != null && e == null)
				{
					m_nCurrentTipNum = cTips.size();
				}
			}
		});
	}
	
	/**
	 * One tip is allowed per target per day. A count of 0 gives 1, and a count of 1, or 99 while
	 * not yet known, gives 0.
	 */
	public static int GetCurrentAvailableTipNum()
	{
		return 1 <= m_nCurrentTipNum ? 0 : 1 - m_nCurrentTipNum;
	}
	
	public static void ClearAvailableTipNum()
	{
		m_nCurrentTipNum = 99;
	}
	
	public static void TryTipUser(int nTargetID, String szName, int nAvatar, int nX, int nY)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		// The count goes up before the save is confirmed, so a failed save still uses up the daily
		// tip.
		m_nCurrentTipNum++;//even if failed, still increment number because there is a limit
		
		ParseObject tip = new ParseObject("Tips");
		tip.put(PARSE_TOUR_SRC_USER, m_nSelfID);
		tip.put(PARSE_TOUR_TGT_USER, nTargetID);
		tip.put(PARSE_TOUR_SRC_NAME, szName);
		tip.put(PARSE_USER_AVATAR, nAvatar);
		tip.put(PARSE_X_POS, nX);
		tip.put(PARSE_Y_POS, nY);
		
		tip.saveInBackground();
	}
	
	/**
	 * Fetches every tip aimed at this user, with no time limit. On error the earlier list is kept.
	 */
	public static void FetchIncomingTips()
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("Tips");
		cQuery.whereEqualTo(PARSE_TOUR_TGT_USER, m_nSelfID);
		
		cQuery.findInBackground(new FindCallback<ParseObject>()
		{
			@Override
			public void done(List<ParseObject> cTips, ParseException e)
			{
				if (m_cMaster != null)
				{
					if (cTips != null && e == null)
					{
						m_cIncomingTips = cTips;
					}
					else
					{
						HLLog.Log("Error occurred");
					}
				}
			}
		});
	}
	
	public static int GetIncomingTipsNum()
	{
		return m_cIncomingTips == null ? 0 : m_cIncomingTips.size();
	}
	
	/**
	 * Call these only after FetchIncomingTips has stored a list. An index past the end returns ""
	 * or 0.
	 */
	public static String GetTipUserName(int nIndex)
	{
		if (m_cIncomingTips.size() <= nIndex)
			return "";
		
		ParseObject cObj = m_cIncomingTips.get(nIndex);

		if (!cObj.has(PARSE_TOUR_SRC_NAME))
			return "";
		
		String szString = cObj.getString(PARSE_TOUR_SRC_NAME);
		return szString;
	}

	public static int GetIncomingTipAvatar(int nIndex)
	{
		int nAvatar = 0;
		if (m_cIncomingTips.size() <= nIndex)
			return nAvatar;
		
		ParseObject cObj = m_cIncomingTips.get(nIndex);

		if (!cObj.has(PARSE_USER_AVATAR))
			return nAvatar;
		
		nAvatar = cObj.getInt(PARSE_USER_AVATAR);
		return nAvatar;
	}
	
	public static int GetIncomingTipUserID(int nIndex)
	{
		int nUserID = 0;
		if (m_cIncomingTips.size() <= nIndex)
			return nUserID;
		
		ParseObject cObj = m_cIncomingTips.get(nIndex);

		if (!cObj.has(PARSE_TOUR_SRC_USER))
			return nUserID;
		
		nUserID = cObj.getInt(PARSE_TOUR_SRC_USER);
		return nUserID;
	}

	/**
	 * Deletes each fetched tip on the server in the background, then drops the local list, so each
	 * tip is shown once.
	 */
	public static void ClearIncomingTips()
	{
		if (m_cIncomingTips != null)
		{
			int nIndex;
			int nNum = m_cIncomingTips.size();
			
			for (nIndex=0; nNum>nIndex; nIndex++)
			{
				ParseObject cObj = m_cIncomingTips.get(nIndex);
				cObj.deleteInBackground();
			}
		}
		
		m_cIncomingTips = null;
	}
	
	/**
	 * Checks the UDID on the server user against this device. It accepts a missing value, the
	 * value "android_id", an empty value, an exact match, a mismatch when no UDID was saved
	 * locally, and a mismatch equal to the saved UDID. It returns false only for a non-empty,
	 * different UDID when the locally saved one differs too. Every accepting case except the empty
	 * one saves the current UDID locally.
	 */
	private static boolean HasMatchingUDID()
	{
		if (m_cSelf == null)
			return false;
		
		String szMyUDID = UrlManager.GetUDID();
		
		if (!m_cSelf.has(PARSE_UDID))
		{
			SaveUDID(szMyUDID);
			return true;
		}
		
		String szUDID = m_cSelf.getString(PARSE_UDID);
		
		if (szUDID.equals("android_id"))//always overwrite
		{
			SaveUDID(szMyUDID);
			return true;
		}
		
		if (!szUDID.equals(szMyUDID))
		{
			if (szUDID.length() == 0)//empty UDID is accepted as is
				return true;
			
			String szSavedUDID = GetSavedUDID();
			if (szSavedUDID == null)
			{
				SaveUDID(szMyUDID);
				return true;
			}
			
			if (szUDID.equals(szSavedUDID))
			{
				SaveUDID(szMyUDID);
				return true;
			}
		}
		else
		{
			SaveUDID(szMyUDID);//should be the same
			return true;
		}
		
		return false;
	}
	
	/**
	 * If TryDownload returns false, failure is reported at once. Otherwise the result comes back
	 * through OnFileDownloadCallback with index OTHERS_FILE.
	 */
	public static void FetchFile(final int nUserID)
	{
		if (m_cSelf == null || m_cMaster == null)
			return;

		if (false == AmazonManager.TryDownload(OTHERS_FILE, OTHERS_FILENAME, nUserID))
			NativeMain.OnFetchFile(false, null);
	}
	
	public static int GetParseDataPlayTime()
	{
		if (m_cSelf != null && m_cSelf.has(PARSE_DATA_TIME))
			return m_cSelf.getInt(PARSE_DATA_TIME);
		
		return 0;
	}
	
	/**
	 * Downloads the server backup unless the local progress is newer. With a server time of 300
	 * and a current time of 450 it reports failure and downloads nothing. Equal times, or no
	 * server time at all, still download.
	 */
	public static void FetchSelfServerData(int nCurrentPlayTime)
	{
		if (m_cSelf == null || m_cMaster == null)//main may be null during exit, abort
			return;
		
		if (m_cSelf.has(PARSE_DATA_TIME))
		{
			int nDataTime = m_cSelf.getInt(PARSE_DATA_TIME);
			
			HLLog.Log("Server Time:" + nDataTime + " Current:" + nCurrentPlayTime);
			
			if (nDataTime < nCurrentPlayTime)
			{
				HLLog.Log("client newer");
				NativeMain.OnFetchSelfServerData(false, null);
				return;
			}
		}
		
		if (false == AmazonManager.TryDownload(SELF_BACKUP_FILE, SELF_BACKUP_FILENAME, m_nSelfID))
			NativeMain.OnFetchSelfServerData(false, null);
	}
	
	/**
	 * Finds users whose name matches exactly, up to 100 of them. The completed flag is set even
	 * when the query fails, with the list set to null, so callers must check the count.
	 */
	public static void SearchUsersByName(String szName)
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		m_bSearchNameCompleted = false;
		
		ParseQuery<ParseUser> cUserQuery = ParseQuery.getQuery("_User");
		
		cUserQuery.whereEqualTo(PARSE_USER_NAME, szName);
		cUserQuery.setLimit(100);
		cUserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		
		cUserQuery.findInBackground(new FindCallback<ParseUser>()
		{
			@Override
			public void done(List<ParseUser> objects, ParseException e)
			{
				if (m_cMaster != null)
				{
					m_bSearchNameCompleted = true;
					if (e == null)
					{
						m_cSearchList = objects;
					}
					else
					{
						m_cSearchList = null;
					}
				}
			}
		});
	}
	
	public static boolean IsSearchListFetched()
	{
		return m_bSearchNameCompleted;
	}
	
	/**
	 * A null list, from an error or before any search, counts as zero results.
	 */
	public static int GetSearchListNum()
	{
		List<ParseUser> cUsers = m_cSearchList;
		return cUsers == null ? 0 : cUsers.size();
	}
	
	public static int GetSearchListUserID(int nIndex)
	{
		List<ParseUser> cUsers = m_cSearchList;
		
		if (cUsers.size() <= nIndex)
			return 0;
		
		ParseUser cUser = cUsers.get(nIndex);

		return cUser.getInt(PARSE_USER_ID);
	}
	
	public static String GetSearchListName(int nIndex)
	{
		List<ParseUser> cUsers = m_cSearchList;
		
		if (cUsers.size() <= nIndex)
			return "";
		
		ParseUser cUser = cUsers.get(nIndex);

		if (!cUser.containsKey(PARSE_USER_NAME))
			return "";
		
		String szString = (String) cUser.get(PARSE_USER_NAME);
		return szString;
	}
	
	public static int GetSearchListLevel(int nIndex)
	{
		List<ParseUser> cUsers = m_cSearchList;
		
		int nLevel = 0;
		if (cUsers.size() <= nIndex)
			return nLevel;
		
		ParseUser cUser = cUsers.get(nIndex);

		if (!cUser.containsKey(PARSE_USER_LVL))
			return nLevel;
		
		nLevel = (Integer) cUser.get(PARSE_USER_LVL);
		return nLevel;
	}
	
	public static int GetSearchListAvatar(int nIndex)
	{
		List<ParseUser> cUsers = m_cSearchList;
		
		int nAvatar = 0;
		if (cUsers.size() <= nIndex)
			return nAvatar;
		
		ParseUser cUser = cUsers.get(nIndex);

		if (!cUser.containsKey(PARSE_USER_AVATAR))
			return nAvatar;
		
		nAvatar = (Integer) cUser.get(PARSE_USER_AVATAR);
		return nAvatar;
	}
	
	
	/**
	 * Takes the first reward for this user that is not yet marked retrieved, and marks it
	 * retrieved before acting on it. A "copy" reward holds another game ID to switch to; its
	 * optional password is stored under that ID first, so the login that follows can use it. Other
	 * types go to native code.
	 */
	public static void TryFetchRewards()
	{
		if (m_cSelf == null)
		{
			HLLog.Log("Error!");
			return;
		}
		
		ParseQuery<ParseObject> cQuery = new ParseQuery<ParseObject>("rewards");
		cQuery.whereEqualTo(PARSE_REWARD_ID, m_nSelfID);
		cQuery.whereNotEqualTo(PARSE_REWARD_RETRIEVED, 1);
		
		cQuery.getFirstInBackground(new GetCallback<ParseObject>()
		{
			@Override
			public void done(ParseObject reward, ParseException e)
			{
				if (m_cMaster != null && reward != null && e == null)//ignore any errors for now
				{
					String szTypeF = reward.getString(PARSE_REWARD_TYPE);
					int nValueF = reward.getInt(PARSE_REWARD_VALUE);
					int nAdF = reward.getInt(PARSE_REWARD_REMOVE_AD);
					reward.put(PARSE_REWARD_RETRIEVED, 1);
					reward.saveInBackground();//ignore result for now
					
					if (szTypeF.equals("copy"))
					{
						HLLog.Log("copy detected:" + nValueF);
						if (reward.has(PARSE_REWARD_PASSWORD))
							SavePassword(nValueF, reward.getString(PARSE_REWARD_PASSWORD));
						TryRollbackToGameID(nValueF);
					}
					else
					{
						NativeMain.OnReceiveRewardParamSync(szTypeF, nValueF, nAdF);
					}
				}
			}
		});
	}
	
	/**
	 * Reads the downloaded file into a byte array through a read-only memory map. Any read error
	 * changes the result to failure, with null data. The index decides whether the bytes go to the
	 * self-backup callback or the other-user callback.
	 */
	public static void OnFileDownloadCallback(boolean bSuccess, int nIndex)
	{
		if (m_cMaster != null)
		{
			String szFilePath = AmazonManager.GetFilePath() + (nIndex == SELF_BACKUP_FILE ? SELF_BACKUP_FILENAME : OTHERS_FILENAME);
			byte[] abyData = null;

			if (bSuccess)
			{
				FileInputStream cInputStream = null;
				FileChannel cChannel = null;
				try
				{
					File cFile = new File(szFilePath);
					cInputStream = new FileInputStream(cFile);
					cChannel = cInputStream.getChannel();
					int nFileSize = (int)cChannel.size();
					
					MappedByteBuffer cByteBuffer = cChannel.map(FileChannel.MapMode.READ_ONLY, 0, nFileSize);
					
					abyData = new byte[nFileSize];
					cByteBuffer.get(abyData);
				}
				catch(Exception e)
				{
					bSuccess = false;
				}
				finally
				{
					try
					{
						// Both close calls share one try block, so an error from the stream close
						// skips the channel close.
						if (cInputStream != null)
							cInputStream.close();
						if (cChannel != null)
							cChannel.close();
					}
					catch(Exception exp)
					{
						exp.printStackTrace();
					}
				}
			}
			
			if (nIndex == SELF_BACKUP_FILE)
				NativeMain.OnFetchSelfServerData(bSuccess, abyData);
			else
				NativeMain.OnFetchFile(bSuccess, abyData);
		}
	}
	
	
	/**
	 * Switches the session to another game ID. It clears the user and logs out, starts downloading
	 * that ID's backup, and saves "hs_" plus the ID as the login name. Because m_cSelf is now
	 * null, the final Login call logs in with that name and the password saved for it.
	 */
	public static void TryRollbackToGameID(int uNewUserID)
	{
		m_nSelfID = uNewUserID;
		m_cSelf = null;
		
		ParseUser.logOut();
		
		//download data from server
		AmazonManager.TryDownload(SELF_BACKUP_FILE, SELF_BACKUP_FILENAME, m_nSelfID);
		
		String userName = "hs_" + m_nSelfID;
		SaveUserID(userName);
		
		//activate native copy
		NativeMain.OnReceiveRewardParamSync("copy", uNewUserID, 0);
		
		Login(false);
	}
}
