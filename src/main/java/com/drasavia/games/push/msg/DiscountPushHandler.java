/*
 * Keeps the discount-push bookkeeping in the shared preferences that GamePushReceiver supplies:
 * when a discount countdown started, when the last discount push went out, how many pushes were
 * sent, whether the player pays, and their consume level. Every accessor fetches those preferences
 * first, and when they are null a getter returns its default while a setter does nothing.
 * haveDiscountInfo combines the last push time, push count, paying flag, consume level and weekday
 * to decide whether a discount notification is due. It returns false until a push time has been
 * stored, so InitDiscountPushTime must run first.
 */
package com.drasavia.games.push.msg;

import android.content.SharedPreferences;

import java.util.Calendar;

public class DiscountPushHandler
{
	/**
	 * Only two things are read from this table: its length caps non-paying players at 3 discount
	 * pushes, and element 0 (7) feeds the paying-player threshold.
	 */
	private static int mNormalPlayerPushTime[] = {7, 14, 28};

	public static final int MIN_PUSH_DAY = 3;
	public static final String RECORD_DISCOUNT_TIME_KEY = "recordDiscountTimeKey";
	public static final String RECORD_PUSH_COUNT_KEY = "recordPushCountKey";
	public static final String RECORD_DISCOUNT_PUSH_TIME_KEY = "recordDiscountPushTimeKey";
	public static final String RECORD_IS_CONSUME_PLAYER_KEY = "recordConsumePlayerKey";
	public static final String RECORD_CONSUME_LEVEL_KEY = "recordConsumeLevelKey";
	/**
	 * 3,600,000 ms times 12 is 43,200,000 ms, which GetCountdownTime returns for DISCOUNT.
	 */
	private static long mDiscountDurationTime = 3600000L * 12L; // 12 hours
	/**
	 * A value of -1 means "not loaded yet", so getRecordTime reads preferences once and then
	 * serves this cached value; recordDiscountCountDownTime keeps it in step with what it writes.
	 */
	private static long mCurrentRecordTime = -1;

	public final static int MAX_DISCOUNT_LEVEL = 6;

	static long getDiscountDurationTime()
	{
		return mDiscountDurationTime;
	}

	static void recordDiscountCountDownTime()
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return;
		long currentTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefrences.edit();
		editor.putLong(RECORD_DISCOUNT_TIME_KEY, currentTime);
		editor.commit();
		mCurrentRecordTime = currentTime;
	}

	static void recordPushTimes()
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return;
		// The stored count is read and rewritten, so each call adds exactly one, starting from 0
		// when the key is absent.
		int preTimes = getRecordPushTimes();
		SharedPreferences.Editor editor = prefrences.edit();
		editor.putInt(RECORD_PUSH_COUNT_KEY, preTimes+1);
		editor.commit();
	}

	static int getRecordPushTimes()
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return 0;
		return prefrences.getInt(RECORD_PUSH_COUNT_KEY, 0);
	}

	static void recordIsConsumePlayer(boolean moneyPlayer)
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return;
		GamePushReceiver.debugPrint(GamePushReceiver.TAG, "RecordIsMoneyPlayer======>moneyPlayer ="+moneyPlayer);
		SharedPreferences.Editor editor = prefrences.edit();
		editor.putBoolean(RECORD_IS_CONSUME_PLAYER_KEY, moneyPlayer);
		editor.commit();
	}

	static boolean isMoneyPlayer()
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return false;
		return prefrences.getBoolean(RECORD_IS_CONSUME_PLAYER_KEY, false);
	}

	/**
	 * Stores the current time only when no push time exists yet (0). The first push is then
	 * measured from this moment, and later calls leave the stored value alone.
	 */
	public static void InitDiscountPushTime()
	{
		long discountTime = getDiscountPushTime();
		if(discountTime == 0)
		{
			recordDiscountPushTime();
		}
	}

	static void recordDiscountPushTime()
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return;
		long currentTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefrences.edit();
		editor.putLong(RECORD_DISCOUNT_PUSH_TIME_KEY, currentTime);
		editor.commit();
	}

	static long getDiscountPushTime()
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return 0;
		return prefrences.getLong(RECORD_DISCOUNT_PUSH_TIME_KEY, 0);
	}

	/**
	 * The default level is 1, both when preferences are missing and when nothing has been stored.
	 */
	static int getConsumeLevel()
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return 1;
		return prefrences.getInt(RECORD_CONSUME_LEVEL_KEY, 1);
	}

	static void setConsumeLevel(int level)
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		if(prefrences == null)
			return;
		// Exceptions from the editor are swallowed, and the log line after the block runs either
		// way.
		try
		{
			SharedPreferences.Editor editor = prefrences.edit();
			editor.putInt(RECORD_CONSUME_LEVEL_KEY, level);
			editor.commit();
		}
		catch (Exception e)
		{

		}
		GamePushReceiver.debugPrint(GamePushReceiver.TAG, "setConsumeLevel:=================> level ="+level);
	}

	static long getRecordTime()
	{
		SharedPreferences prefrences = GamePushReceiver.getPreferences();
		// Missing preferences give 0 even if a time is already cached in mCurrentRecordTime.
		if(prefrences == null)
			return 0;
		if(mCurrentRecordTime == -1)
		{
			mCurrentRecordTime = prefrences.getLong(RECORD_DISCOUNT_TIME_KEY, 0);
		}
		return mCurrentRecordTime;
	}

	static boolean isWeekend()
	{
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	/**
	 * The bounds are swapped if given in reverse, and both ends can be returned; for (3, 5) the
	 * result is 3 + (int)(random * 3), which is 3, 4 or 5.
	 */
	static int randomInRange(int min, int max)
	{
		int t = min;
		min = Math.min(min, max);
		max = Math.max(t, max);
		return min  + (int)(Math.random() * ((max - min) + 1));
	}

	static boolean haveDiscountInfo()
	{
		long currTime = System.currentTimeMillis();
		long discountTime= getDiscountPushTime();
		// A zero push time means InitDiscountPushTime has not stored one, so no discount is
		// offered.
		if(discountTime == 0)
		{
			return false;
		}
		long span = currTime - discountTime;
		int times = getRecordPushTimes();
		boolean ret = false;
		if (!isMoneyPlayer())
		{
			// Non-paying players stop qualifying after 3 recorded pushes. Below that, the day
			// threshold is drawn fresh on each call from 3 to 5 days, and any weekend day passes
			// regardless.
			if(times < mNormalPlayerPushTime.length)
			{
				ret = span >= dayToMillsecond(randomInRange(MIN_PUSH_DAY, MIN_PUSH_DAY+2)) || isWeekend();
			}
		}
		else
		{
			// Paying players ignore the push count. The threshold is min(7 - level, 3) days: level
			// 1 gives 3 days and level 6 gives 1 day; a level of 7 or more gives zero or negative
			// days, so any span passes.
			int level = getConsumeLevel();
			ret = span >= dayToMillsecond(Math.min(mNormalPlayerPushTime[0]-level, MIN_PUSH_DAY)) || isWeekend();
		}
		if(ret)
			return true;
		// Only the negative outcome reaches the debug log.
		GamePushReceiver.debugPrint(GamePushReceiver.TAG, "haveDiscountInfo:=================> ret =" + ret);
		return false;
	}

	/**
	 * The product is computed in int, so it stays exact only up to 24 days (24 × 86,400,000 =
	 * 2,073,600,000); callers here pass at most 5.
	 */
	static long dayToMillsecond(int day)
	{
		return  day * 24 * 60 * 60 * 1000;
	}
}
