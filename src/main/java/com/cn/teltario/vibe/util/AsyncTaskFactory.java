/*
 * Runs one data request at a time on AsyncTask's thread pool, choosing it by the integer under
 * InitData.TAG_REQUEST_ID in the first Bundle and letting DataCast fill an AsyncResult.
 * addSyncTask cancels a running task before starting the next. A cancelled task clears its result
 * and skips the progress and result callbacks. The optional callbacks run on the UI thread before
 * the request, once with the result as progress, and at the end.
 */
package com.cn.teltario.vibe.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

import com.cn.teltario.vibe.net.BaseInfo;

import java.util.List;

public class AsyncTaskFactory {
	/**
	 * A value of -1 or null means the request did not set it; here only initialisation sets
	 * responseStatus, to 0.
	 */
	public static class AsyncResult {
		public List<? extends Parcelable> items = null;
		public int size = -1;
		public int responseCount = -1;
		public int responseStatus = -1;
	}

	public interface IPreExecuteCallback {
		void preExecuteCallback();
	}

	public interface IProgressCallback {
		void progressCallback(AsyncResult result);
	}

	public interface IResultCallback {
		void resultCallback(AsyncResult result);
	}

	private class AsyncLoaderDataTask extends AsyncTask<Bundle, AsyncResult, AsyncResult> {

		@Override
		protected void onCancelled(AsyncResult result) {
			BaseInfo.log(TAG, "onCancelled");
			if (result != null) {
				result.items = null;
				result.responseCount = -1;
				result.size = -1;
			}
			super.onCancelled(result);
		}

		/**
		 * Only params[0] is read; an id matching no case returns the result with all its defaults.
		 */
		@Override
		protected AsyncResult doInBackground(Bundle... params) {
			BaseInfo.log(TAG, "doInBackground " + "InitData.REQUEST_ID_TAG = "
					+ params[0].getInt(InitData.TAG_REQUEST_ID));

			final AsyncResult result = new AsyncResult();

			int requestId = params[0].getInt(InitData.TAG_REQUEST_ID);
			switch (requestId) {
				case InitData.ID_FEATURED:
				case InitData.ID_ALL: {// 应用商城
					DataCast.itemsForAll(result, params[0]);
					break;
				}
				case InitData.ID_CONTENT: {// 我的资料库
					DataCast.itemForMycontent(result, params[0]);
					break;
				}
				case InitData.DO_RECOMMENDED: {// 推荐下载？
					DataCast.recommendForItem(result, params[0]);
					break;
				}
				case InitData.ID_SHOPLIST: {// 已购买的项目清单
					DataCast.itemForShopping(result, params[0]);
					break;
				}

				case InitData.DO_AUTO_LOGIN: {// 登录
					// Login is tried only when not logged in, and its outcome is not checked
					// before initialisation runs.
					if (!BaseInfo.getInstance().isLogin()) {
						DataCast.autoLogin();
					}
				}
				// login falls through to initialisation
				case InitData.DO_SYS_INIT: {// 初始化
					if (BaseInfo.getInstance().initial()) {
						result.responseStatus = 0;
					}
					break;
				}

			}
			// A cancel arriving during the request discards whatever was filled in.
			if (isCancelled() && result != null) {
				result.items = null;
				result.responseCount = -1;
				result.size = -1;
			}

			// The progress callback gets the same object as the result callback, posted once just
			// before the task finishes.
			publishProgress(result);

			return result;
		}

		@Override
		protected void onPreExecute() {
			BaseInfo.log(TAG, "onPreExecute");
			if (_preCallback != null) {
				try {
					_preCallback.preExecuteCallback();
				} catch (Exception e) {
				}
			}
		}

		@Override
		protected void onProgressUpdate(AsyncResult... result) {
			BaseInfo.log(TAG, "onProgressUpdate");
			if (!isCancelled() && _progressCallback != null) {
				try {
					_progressCallback.progressCallback(result[0]);
				} catch (Exception e) {
				}
			}
		}

		@Override
		protected void onPostExecute(AsyncResult result) {
			BaseInfo.log(TAG, "onPostExecute");
			if (!isCancelled() && _resultCallback != null) {
				try {
					_resultCallback.resultCallback(result);
				} catch (Exception e) {
					BaseInfo.log(e);
				}
			}
		}

		/**
		 * Callbacks are stored first because executeOnExecutor runs onPreExecute at once on the
		 * calling thread. An AsyncTask runs only once, so addSyncTask creates a new one per
		 * request.
		 */
		public final void execute(IPreExecuteCallback preCallBack, IProgressCallback proCallback,
				IResultCallback callback, Bundle... params) {
			this._preCallback = preCallBack;
			this._progressCallback = proCallback;
			this._resultCallback = callback;
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}

		private IPreExecuteCallback _preCallback;
		private IProgressCallback _progressCallback;
		private IResultCallback _resultCallback;
	}

	private static AsyncTaskFactory _instance;

	private static final String TAG = "AsyncTaskFactory";

	public static final AsyncTaskFactory getInstance() {
		if (_instance == null) {
			_instance = new AsyncTaskFactory();
		}
		return _instance;
	}

	private AsyncLoaderDataTask asTask = null;

	/**
	 * Only a RUNNING task is cancelled, with interruption; it then gets onCancelled instead of
	 * onPostExecute.
	 */
	public final void cancelTask() {
		if (asTask != null && asTask.getStatus() == AsyncTask.Status.RUNNING) {
			BaseInfo.log(TAG, "cancelTask");
			asTask.cancel(true);
		}
	}

	public final void addSyncTask(IPreExecuteCallback preCallBack, IProgressCallback proCallback,
			IResultCallback callback, Bundle... params) {
		cancelTask();
		asTask = new AsyncLoaderDataTask();
		asTask.execute(preCallBack, proCallback, callback, params);
	}

}
