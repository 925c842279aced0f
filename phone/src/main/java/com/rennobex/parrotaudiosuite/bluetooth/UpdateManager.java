/*
 * Runs a firmware update for a Bluetooth-connected device in three stages: it downloads the file
 * with Android's DownloadManager, streams it to the device in numbered packets, and then shows a
 * timed installation progress bar. startNewUpdate is the entry point. If a valid file for the
 * version is already on disk, it sends the size to the device through the connector and arms a
 * 15-second watchdog; otherwise DownloadFirmware fetches the file and calls startNewUpdate again
 * on success. uploadFirmwareOnDevice takes a resume offset and a first packet id, and a finished
 * upload starts TimerZikUpdate, whose end triggers notifyZikUpdateState. Each stage reports to the
 * UI through ACTION_FIRMWARE_* broadcasts that carry "size" as a percentage or "state" as one of
 * the ACTION_ codes, and the flags pause, isFirmwareDownloading and isFirmwareUpdatingToZik are
 * shared between callers and the background tasks.
 */
package com.rennobex.parrotaudiosuite.bluetooth;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.ParrotFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UpdateManager {
	private static final String TAG = "UpdateManager";
	public static final boolean DEBUG = true;
	/**
	 * Set only when the device reconnects while the install timer is running; notifyZikUpdateState
	 * uses it to choose between ACTION_SUCCESSFUL and ACTION_SUCCESSFUL_BUT_NOT_RECONNECT.
	 */
	private boolean isWasReconnectAfterInstall = false;
	/**
	 * Volatile because setPause runs on caller threads while the upload loop reads it in the
	 * background; while it is true, the loop keeps spinning without sending.
	 */
	private volatile boolean pause = false;
	
	Context mContext;
	public static final int ACTION_ERROR = 1;
	public static final int ACTION_SUCCESSFUL = 2;
	public static final int ACTION_SUCCESSFUL_BUT_NOT_RECONNECT = 3;
	public static final int ACTION_UNEXPECTED_ERROR = 4;

	public static final String ACTION_FIRMWARE_MES = "com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_MES";
	public static final String ACTION_FIRMWARE_TRANSFER_PROGRESS = "com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_TRANSFER_PROGRESS";
	public static final String ACTION_FIRMWARE_INSTALLATION_PROGRESS = "com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_INSTALLATION_PROGRESS";
	public static final String ACTION_FIRMWARE_DOWNLOAD_PROGRESS = "com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_DOWNLOAD_PROGRESS";

	public static final String PARROT_EXTRA_SIZE = "size";

	/**
	 * DownloadManager id of the current download; it is replaced on each retry and used to remove
	 * the download on cancel or failure.
	 */
	private long reference;

	Connector mConnector;

	private boolean isFirmwareDownloading;
	private boolean isFirmwareUpdatingToZik;
	ZikOptions zikOptions;
	BTManager mBt;

	private TimerZikUpdate timerZikUpdate;

	boolean isInstallingStep;

	/**
	 * Firmware size in bytes as set by startNewUpdate; DownloadFirmware overwrites it with
	 * DownloadManager's total size, which is -1 while that total is unknown.
	 */
	int size;
	
	String versionUpdate;
	String url;

	private DownloadFirmware downloadFirmware;

	private TimeDonloadSizeSetThread mTimeThread;

	public UpdateManager(Context context, Connector connector, BTManager bt) {
		mContext = context;
		mConnector = connector;
		zikOptions = ZikOptions.getInstance(mContext);
		mBt = bt;
	}

	private UploadFirmwareOnDevice uploadFirmwareOnDeviceTask;

	/**
	 * Marks the task as restarted before cancelling, so onCancelled skips its error broadcast;
	 * stopUploading ends the send loop because cancel(true) only interrupts the thread. Requires
	 * uploadFirmwareOnDevice to have run first, otherwise the task field is null.
	 */
	public boolean restartUploadFirmwareOnDeviceTask() {
		uploadFirmwareOnDeviceTask.stopUploading();
		uploadFirmwareOnDeviceTask.setRestarted();
		boolean cancel = uploadFirmwareOnDeviceTask.cancel(true);
		
		DLog.e(TAG, "restartUploadFirmwareOnDeviceTask  cancel" + cancel);
		return cancel;
	}

	public void stopZikInstallationTimer() {
		if (timerZikUpdate != null) {
			timerZikUpdate.stop = true;
			timerZikUpdate = null;
		}
	}

	/**
	 * Records the reconnect before reporting, so notifyZikUpdateState sends ACTION_SUCCESSFUL if
	 * Bluetooth is still connected; the stop flag keeps the timer thread from reporting a second
	 * time.
	 */
	public void stopZikInstallationTimerOnConnect() {
		if (timerZikUpdate != null) {
			isWasReconnectAfterInstall = true;
			timerZikUpdate.stop = true;
			timerZikUpdate = null;
			notifyZikUpdateState();
		}
	}

	/**
	 * storedByte is the number of bytes the device already holds, which are skipped in the file;
	 * lastPkt is the id of the first packet to send. Each call creates a new task and replaces the
	 * field.
	 */
	public void uploadFirmwareOnDevice(int storedByte, int lastPkt) {
		uploadFirmwareOnDeviceTask = new UploadFirmwareOnDevice();
		uploadFirmwareOnDeviceTask.execute(storedByte, lastPkt);
	}

	/**
	 * Starts the progress thread only when none is alive, so repeated calls never run two progress
	 * streams at once.
	 */
	public void startVoyagerInstall() {
		if (timerZikUpdate == null || !timerZikUpdate.isAlive()) {
			timerZikUpdate = new TimerZikUpdate();
			timerZikUpdate.start();
		}
	}
	
	void startNewUpdate(long firmwareSize, String version, String url) {
		size = (int) firmwareSize;
		versionUpdate = version;
		this.url = url;
		File uploadFile = null;
		try {
			uploadFile = ParrotFile.getFileZikFirmware(mContext, version);
		} catch (Exception e) {
			DLog.e(TAG, "UpdateManager", e);
		}
		if (uploadFile != null
				&& ParrotFile.validateFile(uploadFile, size)) {
			DLog.d(TAG,
					"start firmware update, size saved" + version
							+ " file length = " + uploadFile.length());
			DLog.d(TAG,
					"validate firmware success, send http request and set timer");
			// Watchdog: stopDownloadThread must be called within 15 s, otherwise an error is
			// broadcast, the files are deleted and the connector disconnects.
			mTimeThread = new TimeDonloadSizeSetThread();
			mTimeThread.start();
			Intent intent = new Intent();
			// The file is already on disk, so download progress is reported as complete.
			intent.putExtra("size", 100);
			intent.setAction(ACTION_FIRMWARE_DOWNLOAD_PROGRESS);
			mContext.sendBroadcast(intent);
			// For example, a firmwareSize of 1048576 sends "?arg=1048576" to the device.
			mConnector.sendData("/api/software/download_size/set", "?arg="
							+ firmwareSize);
		} else {
			DLog.d(TAG,
					"validate firmware file failed, start downloading");
			downloadFirmware = new DownloadFirmware();
			downloadFirmware.execute(url);
		}
	}

	public void abortDownloadingFwOrTts() {
		DLog.e(TAG, "abortDownloadingFwOrTts");
		if (downloadFirmware != null)
			downloadFirmware.cancel(true);
	}
	
	public void abortTransferFwOrTts() {
		DLog.e(TAG, "abortTransferFwOrTts");
		if (uploadFirmwareOnDeviceTask != null) {
			// Clears pause first so a paused loop can see the stop flag; the connector flag is
			// cleared even when no upload task exists.
			setPause(false);
			uploadFirmwareOnDeviceTask.cancel(true);
			uploadFirmwareOnDeviceTask.stopUploading();
		}
		mConnector.setFirmwareUpdating(false);
	}

	public boolean isInstallingStep() {
		return isInstallingStep;
	}

	public void setInstallingStep(boolean installingStep) {
		isInstallingStep = installingStep;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public void clearFirmwareFile() {
		ParrotFile.deleteFiles(mContext);
	}

	void stopDownloadThread() {
		if (mTimeThread != null) {
			mTimeThread.interrupt();
			mTimeThread = null;
		}
	}

	void sendNotifyError() {
		Intent intent = new Intent();
		intent.putExtra("state", ACTION_ERROR);
		intent.setAction(ACTION_FIRMWARE_MES);
		mContext.sendBroadcast(intent);
	}
	
	void sendNotifyUnexpectedError() {
		Intent intent = new Intent();
		intent.putExtra("state", ACTION_UNEXPECTED_ERROR);
		intent.setAction(ACTION_FIRMWARE_MES);
		mContext.sendBroadcast(intent);
	}

	// Reports an error and disconnects unless interrupted within the delay
	private class TimeDonloadSizeSetThread extends Thread {
		private long delayTime = 15000;
		/**
		 * Captured when the thread is constructed, so the 15 s delay counts from creation.
		 */
		private long startTime = System.currentTimeMillis();

		@Override
		public void run() {
			// Polls the clock without sleeping until interrupt from stopDownloadThread ends the
			// loop or the delay passes.
			while (!interrupted()) {
				if (System.currentTimeMillis() > startTime + delayTime) {
					sendNotifyError();
					clearFirmwareFile();
					mConnector.disconnect();
					break;
				}
			}
		}
	}

	private class TimerZikUpdate extends Thread {
		private volatile boolean stop = false;

		@Override
		public void run() {
			// 450 ms per step over 100 steps gives about 45 s of simulated installation progress.
			int interval = 15 * 30;
			for (int i = 1; i <= 100; i++) {
				if (stop)
					break;
				Intent intent = new Intent();
				intent.putExtra("size", i);
				intent.setAction(ACTION_FIRMWARE_INSTALLATION_PROGRESS);
				mContext.sendBroadcast(intent);
				try {
					// At step 100 the outcome is reported before the final sleep; the stop flag
					// lets stopZikInstallationTimerOnConnect end the loop early, since that method
					// reports the outcome itself.
					if (i == 100)
						notifyZikUpdateState();
					Thread.sleep(interval);
				} catch (Exception e) {
					DLog.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	public void notifyZikUpdateState() {
		Intent intent = new Intent();
		// Any result other than "still connected after a reconnect" also disconnects the
		// connector.
		if (!mBt.isConnected() || !isWasReconnectAfterInstall) {
			intent.putExtra("state", ACTION_SUCCESSFUL_BUT_NOT_RECONNECT);
			mConnector.disconnect();
		} else
			intent.putExtra("state", ACTION_SUCCESSFUL);
		intent.setAction(ACTION_FIRMWARE_MES);
		mContext.sendBroadcast(intent);
	}

	private class UploadFirmwareOnDevice extends
			AsyncTask<Integer, Integer, Integer> {

		boolean isRestarted = false;
		volatile boolean stop = false;

		int progres;

		@Override
		protected void onPreExecute() {
			isFirmwareUpdatingToZik = true;
			pause = false;
			super.onPreExecute();
		}


		@Override
		protected Integer doInBackground(Integer... nbSstoredBytes) {
			int countBytesTransfer = 0;
			int res = -1;
			FileInputStream fis = null;
			try {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					DLog.e(TAG, "UpdateManager", e1);
				}

				int bytesSended = nbSstoredBytes[0];
				DLog.w(TAG, "doInBackground nbSstoredBytes" + bytesSended);
				File uploadFile = ParrotFile.getFileZikFirmware(mContext, versionUpdate);
				fis = new FileInputStream(uploadFile);
				// Each packet carries at most 990 bytes of the file.
				byte buffer[] = new byte[990];
				int id = nbSstoredBytes[1];
				DLog.w(TAG, "doInBackground id" + id);
				if (bytesSended > 0) {
					// skip may skip fewer bytes than asked, so the loop repeats until the resume
					// offset is reached.
					while (bytesSended > 0) {
						int skipedBytes = (int) fis.skip(bytesSended);
						DLog.d(TAG, "doInBackground " + skipedBytes);
						bytesSended -= skipedBytes;
					}
				}
				DLog.d(TAG, "doInBackground nbSstoredBytes" + bytesSended);

				long size = uploadFile.length();
				int nbBytesRead = fis.read(buffer);
				while (nbBytesRead > 0 && !stop) {
					if (!pause) {
						countBytesTransfer += nbBytesRead;
						// Copying to an exact-length array trims the last short chunk, so a packet
						// holds only the bytes actually read.
						byte[] arrBytes = new byte[nbBytesRead];
						System.arraycopy(buffer, 0, arrBytes, 0, nbBytesRead);
						long start = System.currentTimeMillis();
						if (!sendFirmwareOnDevice(arrBytes, id)) {
							DLog.d(TAG,
									"upload firmware, task was canceled");
							res = -1;
							fis.close();
							return res;
						} else {
							long end = System.currentTimeMillis()
									- start;
							// A send slower than 500 ms triggers the Bluetooth workaround.
							if (end > 500) {
								DLog.d(TAG, "fixIssuesOnHtcDevices");
								fixIssuesOnHtcDevices();
							}
						}
						// Measured against the whole file length; for example, 99000 bytes sent of
						// a 990000-byte file gives 10, and progress is published only when the
						// value rises.
						int shift = (int) ((float) countBytesTransfer / size * 100);
						if (shift > progres) {
							progres = shift;
							publishProgress(progres);
						}
						// The packet id rises by one per chunk, continuing from the id passed in.
						id++;
						nbBytesRead = fis.read(buffer);
					}
				}
				// Any value other than -1, including 0 when the skip reached the end of the file,
				// is treated as success by onPostExecute.
				res = countBytesTransfer;
			} catch (Exception e2) {
				DLog.e(TAG, e2.getMessage(), e2);
				res = -1;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						DLog.e(TAG, e.getMessage(), e);
					}
				}
			}
			return res;
		}

		public void stopUploading() {
			stop = true;
		}

		public void setRestarted() {
			isRestarted = true;
		}

		/**
		 * Returns false when the connector is disconnected or the Bluetooth send throws, and the
		 * upload loop then aborts with -1.
		 */
		public boolean sendFirmwareOnDevice(byte[] arrByte, int id) {
			if (mConnector.isConnected()) {
				byte[] sndBuffer;
				sndBuffer = Protocol.getUploadPacket(arrByte, id);
				long start = System.currentTimeMillis();
				try {
					mBt.send(sndBuffer);
				} catch (Exception e) {
					DLog.e(TAG, "UpdateManager", e);
					return false;
				}
				long end = System.currentTimeMillis();
				if (end < start + 10000)
					fixIssuesOnHtcDevices();
			} else {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progres = values[0];
			Intent intent = new Intent();
			intent.putExtra("size", values[0]);
			intent.setAction(ACTION_FIRMWARE_TRANSFER_PROGRESS);
			mContext.sendBroadcast(intent);
			DLog.d(TAG, "progres=" + progres);
		}

		@Override
		protected void onCancelled() {
			isFirmwareUpdatingToZik = false;
			DLog.w(TAG,
					"onCancelled !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			super.onCancelled();
			// A restart-driven cancel only resets the flag, so that a restart is not reported as a
			// failure.
			if (!this.isRestarted) {
				Intent intent = new Intent();
				intent.setAction(ACTION_FIRMWARE_MES);
				intent.putExtra("state", ACTION_ERROR);
				mContext.sendBroadcast(intent);
			} else {
				this.isRestarted = false;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			isFirmwareUpdatingToZik = false;
			DLog.v(TAG, "upload firmware result = " + result);
			 if (result != null && result == -1) {
					Intent intent = new Intent();
					intent.putExtra("state", ACTION_ERROR);
					intent.setAction(ACTION_FIRMWARE_MES);
					mContext.sendBroadcast(intent);
			 } else {
					// A successful upload moves on to the installation step and its progress
					// timer.
					isInstallingStep = true;
					startVoyagerInstall();
			 }
		}
	}

	public void fixIssuesOnHtcDevices() {
		mBt.fixIssuesOnHtcDevices();
	}

	public boolean isFirmwareDownloading() {
		return isFirmwareDownloading;
	}
	
	public boolean isFirmwareUpdatingToZik()	{
		return isFirmwareUpdatingToZik;
	}

	/**
	 * Downloads from the url field and ignores the execute argument; it returns the number of
	 * bytes downloaded, or 0 on any failure.
	 */
	private class DownloadFirmware extends AsyncTask<String, Integer, Integer> {

		private int progres;
		private DownloadManager downloadManager;

		public DownloadFirmware() {
			downloadManager = (DownloadManager) mContext
					.getSystemService(Context.DOWNLOAD_SERVICE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			int downloaded = 0;
			try {
				Uri Download_Uri = Uri.parse(url);
				DownloadManager.Request request = new DownloadManager.Request(
						Download_Uri);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
						| DownloadManager.Request.NETWORK_MOBILE);
				request.setAllowedOverRoaming(false);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				request.setVisibleInDownloadsUi(false);
				String path = ParrotFile.getPath(mContext, versionUpdate);
				// A null path ends with 0, which onPostExecute reports as an error.
				if (path == null)
					return 0;
				request.setDestinationUri(Uri.fromFile(new File(ParrotFile
						.getPath(mContext, versionUpdate))));
				reference = downloadManager.enqueue(request);

				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(reference);
				// get download size
				int lastDownloaded = 0;
				int timeoutCount = 0;
				int tryCount = 0;
				// Polls once a second while isFirmwareDownloading is true, which onPreExecute
				// sets; clearing the flag stops the loop, and the download is then removed.
				while (isFirmwareDownloading) {
					Thread.sleep(1000);
					Cursor cursor = downloadManager.query(query);
					if (cursor.moveToFirst()) {
						int sizeIndex = cursor
								.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						int downloadedIndex = cursor
								.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						try {
							size = cursor.getInt(sizeIndex);
							downloaded = cursor.getInt(downloadedIndex);
						} finally {
							cursor.close();
						}
						
						DLog.d(TAG, "size " + size
								+ "total downlaoded " + downloaded);
						// count polls without any new bytes
						if (lastDownloaded == downloaded)
							timeoutCount++;
						else
							timeoutCount = 0;
						DLog.d(TAG, "timeoutCount " + timeoutCount);
						// Twenty polls without new bytes is about 20 s of stall. With tryCount at
						// 0, 1 or 2 the download is removed and queued again; at 3 it is removed
						// and the loop gives up.
						if (timeoutCount == 20) {
							DLog.d(TAG, "TIMEOUT!!! ");
							if (tryCount == 3) {
								DLog.d(TAG, "attempt 3 BREAK PROCESS");
								downloadManager.remove(reference);
								break;
							} else {
								downloadManager.remove(reference);
								reference = downloadManager.enqueue(request);
								query = new DownloadManager.Query();
								query.setFilterById(reference);
								timeoutCount = 0;
								downloaded = 0;
								tryCount++;
							}
						}
						lastDownloaded = downloaded;
						int progres = 0;
						// While the total size is unknown (-1), progress stays at 0.
						if (size != -1) {
							progres = (int) ((double) downloaded * 100.0 / size);
						}
						if (progres != this.progres) {
							this.progres = progres;
							publishProgress(this.progres);
						}
						DLog.d(TAG, "progress " + progres);
						if (downloaded == size) {
							break;
						}
					} else {
						cursor.close();
						break;
					}
				}
				if (!isFirmwareDownloading) {
					downloadManager.remove(reference);
				}
				// A give-up, a missing row or a stop before completion all leave downloaded
				// different from size and return 0.
				if (downloaded != size) {
					DLog.d(TAG, "total != size!!!! ");
					return 0;
				}
			} catch (Exception e) {
				DLog.e(TAG, "error download firmware", e);
				return 0;
			}
			return downloaded;
		}

		@Override
		protected void onPreExecute() {
			isFirmwareDownloading = true;
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Intent intent = new Intent();
			intent.putExtra("size", values[0]);
			intent.setAction(ACTION_FIRMWARE_DOWNLOAD_PROGRESS);
			mContext.sendBroadcast(intent);
		}

		@Override
		protected void onPostExecute(Integer res) {
			DLog.d(TAG, "download firmware result = " + res);
			isFirmwareDownloading = false;
			if (res > 0) {
				// Runs startNewUpdate again, which now validates the downloaded file; if
				// validation fails there, a new download starts.
				startNewUpdate(size, versionUpdate, url);
			} else if (res == 0) {
				sendNotifyError();
			}
		}

		@Override
		protected void onCancelled() {
			DLog.e(TAG,
					"onCancelled !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			super.onCancelled();
			isFirmwareDownloading = false;
			// Removes the queued download so DownloadManager stops fetching it after the task is
			// cancelled.
			downloadManager.remove(reference);
		}
	}
}
