/*
 * Receives the half-hour alarm, connectivity changes, boot completion and notification dismissal,
 * and decides from the hour, the weekday and each handler's records whether to post a game
 * notification. It also offers a set of public static methods that route requests, keyed by a
 * PushType ordinal, to the per-type handler classes. All of this shares two static fields:
 * mContext, set on each broadcast or taken from the Unity activity, and mSharedPreferences, opened
 * lazily from it. notifyUser posts the notification, updates the records of the matching handler
 * and marks the notification as not yet cleared. repeatTask schedules the repeating alarm once and
 * persists a flag so that later broadcasts skip it.
 */
package com.drasavia.games.push.msg;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

// 游戏推送
public class GamePushReceiver extends BroadcastReceiver
{
	/**
	 * Broadcast by the repeating alarm that repeatTask schedules every DELAY_TIME minutes.
	 */
	public static final String	ACTION_MYSELF_HALFHOUR	= "com.drasavia.gamepush.halfHour";	// 自定义
																						// HALFHOUR
	public static final String	ACTION_NETWORK_CHANGE	= ConnectivityManager.CONNECTIVITY_ACTION;
	public static final String	ACTION_BOOT_COMPLETED	= Intent.ACTION_BOOT_COMPLETED;

	public static final String	ALARM_TIME_START		= "AlarmTimeStarted";			// 判断定时器是否已经开启

	public static final String	GAME_PUSH_FILE	        = "gamePushFile";
	/**
	 * Minutes, used both as the delay before the first alarm and as the repeat interval.
	 */
	public static final int	 	DELAY_TIME	         	= 30;							// 定时时间

	/**
	 * Sent when the user dismisses a notification. NOTIFICATION_CLEARED_KEY is written false on
	 * each post and true on dismissal or through cleanNotificationFlag.
	 */
	static final String			DELETE_NOTIFICATION_ACTION	= "com.drasavia.gamepush.DELETE_NOTIFICATION_ACTION";
	static final String			NOTIFICATION_CLEARED_KEY	= "NotificationCleared";

	/**
	 * With this false, debugPrint discards every message.
	 */
	static final boolean		mDebug	                    = false;
	public static final String	TAG		= GamePushReceiver.class.getSimpleName();

	public static Context		mContext;

	public static SharedPreferences mSharedPreferences;

	/**
	 * Indexed by PushType ordinal in notifyUser, so the order must match the enum: HEALTH,
	 * LUCKY_ROLL, DISCOUNT, UNLOCK_STAGE.
	 */
	public static final int[] PUSH_MESSAGE = {
		R.string.push_full_health_txt,
		R.string.push_lucky_roll_txt,
		R.string.push_discount_txt,
		R.string.push_play_txt
	};

	private static boolean mAllowShowExitDialog = true;

	public static void debugPrint(String tag, String msg)
	{
		if (!mDebug)
			return;

		Log.d(tag, msg);
	}

	public static void AllowGameQuit(boolean canQuit)
	{
		mAllowShowExitDialog = canQuit;
	}

	public static boolean IsAllowGameQuit()
	{
		return mAllowShowExitDialog;
	}

	/**
	 * getContext and getPreferences are called only to fill the static fields before
	 * mSharedPreferences is written.
	 */
	public static void cleanNotificationFlag()
	{
		getContext();
		getPreferences();
		// Modify the action status
		SharedPreferences.Editor cleared = mSharedPreferences.edit();
		cleared.putBoolean(NOTIFICATION_CLEARED_KEY, true);
		cleared.commit();
	}

	/**
	 * Ordinals double as the integer SID passed to the static methods below, which map them back
	 * with values()[SID]; an out-of-range SID throws ArrayIndexOutOfBoundsException.
	 */
	enum PushType
	{
		HEALTH,
		LUCKY_ROLL,
		DISCOUNT,
		UNLOCK_STAGE,
	}
	
	static void notifyUser(Context context, int lifeCount, PushType type)
	{
		// The launch activity is resolved by name at run time; if the class cannot be loaded,
		// nothing is posted and no record changes.
		Class cls;
		try
		{
            cls = Class.forName("com.drasavia.main.lib.EntryActivity");
		}
		catch(Exception e)
		{
			Log.e(TAG, "GamePushReceiver:: Can't found " + "com.drasavia.main.lib.EntryActivity" + " cls name!");
			return;
		}
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent = new Intent(context, cls);
        // The ordinal rides along so the opened activity can tell which push brought it up.
        intent.putExtra("PushType", type.ordinal());
        // 包装需要执行Intent
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the Notification app_icon and app_name
        Resources resources = context.getResources();
        int iconId = resources.getIdentifier("app_icon", "drawable", context.getPackageName());
        // Falls back to the launcher mipmap when the package has no app_icon drawable.
        int iconRes = iconId != 0 ? iconId : com.match.three.bubbleblast.free.R.mipmap.ic_launcher;
        
        Bitmap iconBitmap = null;
        if(iconId != 0){
        	iconBitmap = BitmapFactory.decodeResource(resources, iconId);
        }
        
        String appName = context.getString(resources.getIdentifier("app_name", "string", context.getPackageName()));
        Notification notification = new Notification(iconRes, appName, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = pendingIntent;
        // Dismissing the notification broadcasts DELETE_NOTIFICATION_ACTION back to this receiver.
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, new Intent(DELETE_NOTIFICATION_ACTION), 0);
        if(iconBitmap != null)
        {
        	notification.icon = iconId;
        }
        notification.setLatestEventInfo(context, appName, mContext.getText(PUSH_MESSAGE[type.ordinal()]), pendingIntent);
        // The fixed id 1 makes each new push replace the previous one instead of stacking.
        notificationManager.notify(1, notification);

        // Modify the action status
        SharedPreferences.Editor cleared = mSharedPreferences.edit();
        cleared.putBoolean(NOTIFICATION_CLEARED_KEY, false);
        cleared.commit();
        
        // Per-type bookkeeping: a DISCOUNT post bumps the push count and resets the push time, so
        // the span in haveDiscountInfo restarts from zero.
        if(type == PushType.HEALTH)
        {
        	HeartPushHander.setFirstRecordPushTime(System.currentTimeMillis());
        }
        else if(type == PushType.DISCOUNT)
        {
        	DiscountPushHandler.recordPushTimes();
        	DiscountPushHandler.recordDiscountPushTime();
        }

        debugPrint(TAG, "pushNotify::notifyUser===>to send");
	}
	
	public static void CleanHealthPushRecordTime()
	{
		HeartPushHander.setFirstRecordPushTime(0);
		HeartPushHander.setRecordPushIndexTime(0);
	}
	
	/**
	 * Only UNLOCK_STAGE has anything to clear; other types fall through with no effect.
	 */
	public static void CleanPushRecordTime(int SID)
	{
		PushType type = PushType.values()[SID];
		if(type == PushType.UNLOCK_STAGE)
		{
			Log.d(TAG, "clean push record time call android!");
			UnlockStagePushHandler.recordTime(true);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Stored statically so the helpers called below, and later static calls, have a context.
		mContext = context;

		String action = intent.getAction();
		debugPrint(TAG, "pushNotify::onReceive action==>" + action);

		SharedPreferences prefs = getPreferences();
		// On each half-hour tick, the unlock-stage push is considered only while the game is not
		// in the foreground. repeatTask then runs but returns early once the alarm flag is set.
		if (ACTION_MYSELF_HALFHOUR.equals(action) && !GameIsRunning())// 发重复通知
		{
			if (isUserFreeTime(PushType.UNLOCK_STAGE) && UnlockStagePushHandler.isOverTime())
			{
				notifyUser(getContext(), 0, PushType.UNLOCK_STAGE);
			}
			repeatTask();
		} else if (ACTION_NETWORK_CHANGE.equals(action) && !GameIsRunning()) {
			debugPrint(TAG, "pushNotify:: nextwork is changed===>" + isUserFreeTime(PushType.LUCKY_ROLL));
			// Lucky-roll pushes go out on a connectivity change only inside the midday or evening
			// windows.
			if(isUserFreeTime(PushType.LUCKY_ROLL))
			{
				notifyUser(getContext(), 0, PushType.LUCKY_ROLL);
			}
		} else if (ACTION_BOOT_COMPLETED.equals(action)) {
			// Alarms do not survive a reboot, so the repeating tick is scheduled again.
			prefs.edit().putBoolean(ALARM_TIME_START, false).commit();
			repeatTask();
		} else if (DELETE_NOTIFICATION_ACTION.equals(action)) {
			// The flag is written only when it is still false, so repeated dismissals cause no
			// extra writes.
			boolean isCleared = prefs.getBoolean(NOTIFICATION_CLEARED_KEY, false);
			if(!isCleared)
			{
				// Modify the action status
				SharedPreferences.Editor cleared = mSharedPreferences.edit();
				cleared.putBoolean(NOTIFICATION_CLEARED_KEY, true);
				cleared.commit();
			}
			debugPrint(TAG, "pushNotify:: notify is cleared===>");
		}
	}

	/**
	 * Returns whether the current hour suits the given type. HEALTH and UNLOCK_STAGE pass from
	 * 8:00 through 23:59. LUCKY_ROLL passes during hours 12–14 and 18–22 inclusive. DISCOUNT
	 * passes in those same windows or at any hour on Saturday and Sunday. For example, 15:30 on a
	 * Tuesday gives h = 15, so LUCKY_ROLL and DISCOUNT both return false.
	 */
	boolean isUserFreeTime(PushType type)
	{
		Calendar currentTime = Calendar.getInstance();
		int h = currentTime.get(Calendar.HOUR_OF_DAY);
		boolean result = false;
		switch(type)
		{
		case HEALTH:
		case UNLOCK_STAGE:
		{
			if(h>7 && h<24)
			{
				return true;
			}
			break;
		}
		case LUCKY_ROLL:
		{
			if((h>= 12 && h<=14) || (h>=18 && h<=22))
			{
				result = true;
				break;
			}
			break;
		}
		case DISCOUNT:
		{
			boolean isWeekend = (currentTime.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || currentTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
			if((h>= 12 && h<=14) || (h>=18 && h<=22) || isWeekend)
			{
				return true;
			}
			break;
		}
		default:
		}
		return result;
	}

	static boolean GameIsKilled()
	{
		return UnityPlayer.currentActivity == null;
	}
	
	/**
	 * Returns true only when a running process with foreground importance has the Unity activity's
	 * package name. It needs mContext to be set, which onReceive does before calling it.
	 */
	static boolean GameIsRunning()
	{
		if (GameIsKilled())
		{
			debugPrint(TAG, "game is Killed!"); 
			return false;
		}

		ActivityManager am = (ActivityManager)mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcess = am.getRunningAppProcesses();
		// An empty or null process list counts as not running.
		if(runningAppProcess == null || runningAppProcess.size() == 0)
		{
			debugPrint(TAG, "game lose running app process!"); 
			return false;
		}
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcess.iterator();
		while (iterator.hasNext())
		{
			ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(UnityPlayer.currentActivity.getPackageName()))
			{
				return true;
			}
		}
		
		debugPrint(TAG, "game name not found in  running app process!"); 
		return false;
	}
	
	static Context getContext()
	{
		// Falls back to the Unity activity when no broadcast has set a context yet; this may still
		// be null.
		if(mContext == null)
		{
			mContext = UnityPlayer.currentActivity;
		}

		return mContext;
	}

	static SharedPreferences getPreferences()
	{
		getContext();
		// The result stays null while there is neither a receiver context nor a Unity activity.
		// The next call retries, and DiscountPushHandler checks for null.
		if(mSharedPreferences == null)
		{
			if(mContext != null)
	            mSharedPreferences = mContext.getSharedPreferences(GAME_PUSH_FILE, Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}
	
	/**
	 * These public static methods forward to the handler classes without further logic.
	 */
	public static void SetStageIdx(int stageIdx)
	{
		UnlockStagePushHandler.recordStageIdx(stageIdx);
	}
	
	public static void SetHealthCount(int healthCount)
	{
		HeartPushHander.setHeartCount(healthCount);
	}
	
	public static int GetHealthCount()
	{
		return HeartPushHander.getHealthCount();
	}
	
	public static void ConsumeHealth(int consumeHealth)
	{
		HeartPushHander.consumeHealth(consumeHealth);
	}
	
	public static void AddHealth(int addHealth)
	{
		HeartPushHander.addHeartCount(addHealth);
	}
	
	/**
	 * For DISCOUNT this returns the fixed 12-hour duration, not a remaining time.
	 */
	public static long GetCountdownTime(int SID)
	{
		PushType type = PushType.values()[SID];
		if (type == PushType.HEALTH)
		{
			return HeartPushHander.getHealthCountdownTime();
		} 
		else if (type == PushType.LUCKY_ROLL)
		{
			return LuckRollPushHandler.getLuckyRollCountdownTime();
		}
		else if(type == PushType.DISCOUNT)
		{
			return DiscountPushHandler.getDiscountDurationTime();
		}
		else if(type == PushType.UNLOCK_STAGE)
		{
			Log.d(TAG, "get count down  record time call android!");
			return UnlockStagePushHandler.getStageCountdownTime();
		}
		return System.currentTimeMillis();
	}
	
	public static void RecordIsMoneyPlayer(boolean conProduct)
	{
		DiscountPushHandler.recordIsConsumePlayer(conProduct);
	}
	
	public static void SetConsumeLevel(int level)
	{
		DiscountPushHandler.setConsumeLevel(level);
	}
	
	public static int GetConsumeLevel()
	{
		return DiscountPushHandler.getConsumeLevel();
	}
	
	/**
	 * Returns true only when an active network exists and reports itself available; any exception
	 * along the way yields false.
	 */
	public static boolean IsConnectToNet()
	{
		Context context = getContext();

		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null)
			{
				return false;
			}
			if (!info.isAvailable())
			{
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public static boolean HaveDiscountInfo()
	{
		return DiscountPushHandler.haveDiscountInfo();
	}

	/**
	 * The DISCOUNT case returns the cached countdown start from DiscountPushHandler, which is 0
	 * when none is stored.
	 */
	public static long GetRecordTime(int SID)
	{
		PushType type = PushType.values()[SID];
		if (type == PushType.HEALTH)
		{
			return HeartPushHander.GetRecordTime();
		} 
		else if (type == PushType.LUCKY_ROLL)
		{
			return LuckRollPushHandler.getRecordTime();
		}
		else if(type == PushType.DISCOUNT)
		{
			return DiscountPushHandler.getRecordTime();
		}
		else if(type == PushType.UNLOCK_STAGE)
		{
			Log.d(TAG, "get count down  record time call android!");
			return UnlockStagePushHandler.getRecordTime();
		}
		return System.currentTimeMillis();
	}

	/**
	 * HEALTH has no branch here, so a HEALTH SID starts nothing.
	 */
	public static void StartCountdown(int SID)
	{
		PushType type = PushType.values()[SID];
		if (type == PushType.DISCOUNT)
		{
			DiscountPushHandler.recordDiscountCountDownTime();
		}
		else if(type == PushType.LUCKY_ROLL)
		{
			LuckRollPushHandler.recordTime();
		}
		else if(type == PushType.UNLOCK_STAGE)
		{
			Log.d(TAG, "start count down  record time call android!");
			UnlockStagePushHandler.recordTime(false);
		}
	}

	/**
	 * Same result as the static HaveDiscountInfo, reachable through a receiver instance.
	 */
	public boolean haveDiscountInfo()
	{
		return DiscountPushHandler.haveDiscountInfo();
	}
	
	/**
	 * Reads mContext and mSharedPreferences directly, so they must be set first; onReceive sets
	 * the context and calls getPreferences before any path reaches here.
	 */
	void repeatTask()
	{
		Context context = mContext;
		// The flag is persisted, so the repeating alarm is set once even across process restarts;
		// the boot broadcast clears it.
		boolean isStarted = mSharedPreferences.getBoolean(ALARM_TIME_START, false);
		if(isStarted)
			return;

		// 半小时后
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, DELAY_TIME);
		Intent repeatIntent = new Intent(ACTION_MYSELF_HALFHOUR);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The fixed request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each
		// time, so scheduling again replaces the existing alarm instead of adding a second one.
		PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 每半小时检测一次
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), DELAY_TIME * 60 * 1000L, broadcast);

		// Remember that the alarm has been scheduled
		SharedPreferences.Editor timerStatus = mSharedPreferences.edit();
		timerStatus.putBoolean(GamePushReceiver.ALARM_TIME_START, true);
		timerStatus.commit();
	}
}
