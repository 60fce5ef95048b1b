/*
 * Keeps one process-wide set of request header values: device id, app version name, working
 * directory, a session counter and a per-day log sequence. initial must run first with an
 * Activity; it fills these values from the device, the package manager and the "header"
 * SharedPreferences, and saveSID writes the counters back there so a later initial can resume
 * them. getSequenceID builds day-stamped ids from lastDate, dataValue and actionLogIndex, while
 * getIdxO and indexsID advance counters that callers send with requests.
 */
package com.cn.teltario.vibe.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class NewHeader {
	private static final String PRE_NAME = "header";
	private static final String DATE_VALUE = "datavalue";
	private static final String ACTION_LOG_INDEX = "actionlogindex";
	private static final String SID_NAME = "sID";
	private static NewHeader header = new NewHeader();
	public static final String MODEL = android.os.Build.MODEL;
	public static final String PLATFORM_VERSION = android.os.Build.VERSION.RELEASE;

	public static final String DEV_OS_SET = String.valueOf(android.os.Build.VERSION.SDK_INT);

	private volatile boolean isAlready = false;
	/**
	 * -1 marks the index as not yet loaded; initial reads it from preferences only while it is
	 * negative and sID is 0.
	 */
	private volatile int actionLogIndex = -1;
	private volatile String dataValue = null;
	private volatile Date lastDate = null;
	private volatile String workingDir = null;
	private volatile String devID = null;
	private volatile int sID = 0;
	private volatile String maniVer = null;
	private volatile int idxO = 1;
	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

	private NewHeader() {
	}

	public synchronized int getIdxO() {
		// Pre-increments, so after setIdxO(1) the first call returns 2, then 3.
		return ++idxO;
	}

	private static final String toIntString(int in, int totLen) {
		String result = "";
		// Counts the zeros to prepend: toIntString(42, 6) gives "000042"; when the number has more
		// digits than totLen, len is negative and the digits come back unpadded.
		int len = totLen - String.valueOf(in).length();
		for (int i = 0; i < len; i++) {
			result += "0";
		}
		return result + in;
	}

	public synchronized String getSequenceID() {
		String tmp = null;
		try {
			Date tmpDate = new Date();
			// On the first call of a new day the index restarts at 1 and the stamp is redone;
			// before initial runs lastDate is null, the exception is swallowed and null is
			// returned.
			if (tmpDate.getYear() != lastDate.getYear() || tmpDate.getMonth() != lastDate.getMonth() || tmpDate.getDate() != lastDate.getDate()) {
				lastDate = tmpDate;
				actionLogIndex = 1;
				dataValue = format.format(tmpDate);
			}
			// Eight-digit day stamp followed by the six-digit index, such as the stamp plus
			// "000001"; the index then moves on to 2.
			tmp = dataValue + toIntString(actionLogIndex++, 6);
		} catch (Exception ex) {
		}
		return tmp;
	}

	public synchronized void setIdxO(int idxO) {
		this.idxO = idxO;
	}

	public int getsID() {
		return this.sID;
	}

	public synchronized void indexsID() {
		sID++;
	}

	public String getDevID() {
		return this.devID;
	}

	public String getManiVer() {
		return this.maniVer;
	}

	public static NewHeader getInstance() {
		return header;
	}

	public String getWorkingDir() {
		return this.workingDir;
	}

	public synchronized void initial(Activity activity) {
		// Runs once; a failure leaves isAlready false so the next call retries, and values already
		// set are kept because each is filled only while null.
		if (activity != null && (!this.isAlready)) {
			try {
				if (this.devID == null) {
					this.devID = Build.SERIAL;
				}
				com.cn.teltario.vibe.net.BaseInfo.log("devID", this.devID);

				com.cn.teltario.vibe.net.BaseInfo.log("devosSet", DEV_OS_SET);

				if (this.lastDate == null)
					this.lastDate = new Date();
				if (this.dataValue == null)
					this.dataValue = format.format(this.lastDate);
				if (this.sID == 0 && this.actionLogIndex < 0) {
					SharedPreferences settings = activity.getSharedPreferences(PRE_NAME, 0);
					this.sID = settings.getInt(SID_NAME, 0);
					// A missing stored date defaults to today's stamp, so it matches and the
					// stored index, or 1, is used; a stamp from another day restarts at 1.
					String tmpData = settings.getString(DATE_VALUE, this.dataValue);

					if (tmpData != null && tmpData.equalsIgnoreCase(dataValue)) {
						// getLogIndex
						this.actionLogIndex = settings.getInt(ACTION_LOG_INDEX, 1);

					} else {

						this.actionLogIndex = 1;

					}
				}
				com.cn.teltario.vibe.net.BaseInfo.log("sID", String.valueOf(sID));
				com.cn.teltario.vibe.net.BaseInfo.log("datavalue", this.dataValue);
				com.cn.teltario.vibe.net.BaseInfo.log("actionlogindex", String.valueOf(this.actionLogIndex));

				if (this.maniVer == null)
					this.maniVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
				com.cn.teltario.vibe.net.BaseInfo.log("maniVer", this.maniVer);

				if (this.workingDir == null)
					this.workingDir = "/data/data/" + activity.getPackageName() + "/";
				com.cn.teltario.vibe.net.BaseInfo.log("workingDir", this.workingDir);
				this.isAlready = true;
			} catch (Exception ex) {
				this.isAlready = false;
				com.cn.teltario.vibe.net.BaseInfo.log(ex);
			}
		}
	}

	/**
	 * Writes under the same keys initial reads; commit saves synchronously.
	 */
	public void saveSID(Activity activity) {
		try {
			SharedPreferences settings = activity.getSharedPreferences(PRE_NAME, 0);

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(SID_NAME, sID);

			editor.putInt(ACTION_LOG_INDEX, this.actionLogIndex);

			editor.putString(DATE_VALUE, dataValue);

			editor.commit();
		} catch (Exception ex) {
			com.cn.teltario.vibe.net.BaseInfo.log(ex);
		}
	}
}
