/*
 * Downloads one URL per queued intent into a file while holding a Wi-Fi lock, and reports each
 * stage through local broadcasts that echo the request's extras. onHandleIntent runs on the worker
 * thread: it copies the request into the shared volatile fields, then calls download(), which
 * opens the connection through HttpDownloader and streams into the file with a DownloadCallback.
 * onStartCommand runs on the main thread and catches cancel intents before they are queued. It
 * sets the cancelled flag on the service and on the current callback, and reportProgress hands
 * that flag back to HttpDownloader. After download() returns, a cancelled, success or error
 * broadcast follows.
 */
package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
	 * thread, which is why these three fields are volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				boolean goOn = true;
				// A cancel older than the running download is ignored: a cancel stamped 100
				// against a running download stamped 200 sets goOn to false. A zero on either side
				// skips this check.
				if (ts != 0L && this.timestamp != 0L && ts < this.timestamp) {
					goOn = false;
				}
				// A cancel with no URI matches whatever is running. Otherwise its URI must be
				// non-empty and equal the running one. A cancel while idle is harmless because
				// onHandleIntent clears the flag for the next request.
				if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && goOn)) {
					cancelled = true;
					// callback is null until the first download starts; setting its flag makes
					// reportProgress return true.
					if (callback != null) {
						callback.cancelled = true;
					}
					// Reports the running download's URI, not the one carried by the cancel
					// intent.
					broadcastCancelled(this.fromUri, intent);
					// The cancel is handled here; an empty request takes its place in the queue,
					// so downloads already waiting still run and the service stops after them.
					return super.onStartCommand(null, flags, startId);
				}
			}
		}
		// A cancel that matches no running download still reaches super, so it is queued and
		// later reaches onHandleIntent, which has no check for the cancel action and reports it
		// as invalid parameters.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Assigned in onCreate; every broadcast method dereferences it, so none may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags the running transfer so that its next progress report returns true.
		cancelled = true;
		if (callback != null) {
			callback.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Broadcasts download progress and carries the cancellation flag for the running download.
	 */
	private final class DownloadCallback implements HttpDownloader.DownloadListener2 {
		/**
		 * Stays 0 until setTotalBytes is called.
		 */
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		/**
		 * Written from the main thread by onStartCommand and onDestroy.
		 */
		boolean cancelled;
		
		DownloadCallback(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total size, but never below 2,097,152 bytes. For example,
			// 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes or an unknown total of 0
			// gives 2,097,152.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}
		
		@Override
		public final boolean reportProgress(long downloadedBytes) {
			// Once cancelled, no further progress broadcasts are sent, and the true return value
			// tells the caller to stop.
			if (!cancelled) {
				broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * Replaced for each download so that onStartCommand and onDestroy can reach the one in
	 * progress.
	 */
	DownloadCallback callback;
	
	/**
	 * Returns the target file, or null for null arguments or any IOException (after an error
	 * broadcast). The IllegalArgumentException for an unguessable file name is not caught here.
	 */
	private File download(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File finalFile = new File(toPath);
		// When the path is a directory, the file name is guessed from the path string itself and
		// appended to it.
		if (finalFile.isDirectory()) {
			String actualFileName = URLUtil.guessFileName(toPath, null, null);
			if (actualFileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			finalFile = new File(finalFile, actualFileName);
		}
		// If overwrite is false and the file exists, no network work happens and the existing file
		// is returned, so onHandleIntent reports it as downloaded.
		if (overwrite || !finalFile.exists()) {
			final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees it however
					// many acquires happened.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}
				broadcastDownloading(fromUri, finalFile.getAbsolutePath(), originalIntent);
				// The callback gets its own copy of the request intent for its progress
				// broadcasts.
				callback = new DownloadCallback(fromUri, new Intent(originalIntent));
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, CONNECTION_TIMEOUT, READ_TIMEOUT);
				if (connection != null) {
					if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
						// Thrown as an IOException so that the catch below turns it into an error
						// broadcast.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpDownloader.saveToFile(connection, finalFile, callback);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				broadcastError(fromUri, ioe.getMessage(), originalIntent);
				return null;
			} finally {
				// Runs on every exit path, including returns and exceptions.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
			return finalFile;
		} else {
			return finalFile;
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Cleared for each request so that a cancel aimed at an earlier download does not stop
		// this one.
		this.cancelled = false;
		this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// With no extra set, existing files are overwritten.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		final File downloadedFile = download(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
		// Cancellation is checked first, so a cancelled download is reported as cancelled even
		// when a file came back.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (downloadedFile != null) {
			broadcastSuccess(fromUri, downloadedFile.getAbsolutePath(), intent);
		}
	}
	
	public static final String ACTION_CANCEL = "net.mivorio.dev710560.app831901.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "net.mivorio.dev710560.app831901.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "net.mivorio.dev710560.app831901.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev710560.app831901.extra.ACCEPT_HEADER";
	public static final String EXTRA_TIMESTAMP = "net.mivorio.dev710560.app831901.extra.TIMESTAMP";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev710560.app831901.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "net.mivorio.dev710560.app831901.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev710560.app831901.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev710560.app831901.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev710560.app831901.extra.TOTAL_BYTES";
	
	/**
	 * Both values are milliseconds, passed to HttpDownloader.openConnection.
	 */
	public static final int CONNECTION_TIMEOUT = 30000; // 30 seconds
	public static final int READ_TIMEOUT = 60000; // 1 minute
	
	public static final String ACTION_DOWNLOADING = "net.mivorio.dev710560.app831901.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_CANCELLED = "net.mivorio.dev710560.app831901.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_DOWNLOADED = "net.mivorio.dev710560.app831901.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_ERROR = "net.mivorio.dev710560.app831901.FileDownloader.broadcast.ERROR";
	public static final String ACTION_PROGRESS = "net.mivorio.dev710560.app831901.FileDownloader.broadcast.PROGRESS";
	
	public static final String WIFI_LOCK_TAG = "Mivorio-FileDownloader";

	private void broadcastDownloading(final String fromUri, final String toPath, final Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_DOWNLOADING);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// echo back any extras
		if (originalIntent != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		// These are put after the echoed extras, so they replace the request's values.
		// EXTRA_TO_PATH becomes the resolved absolute path, which may include a guessed file name.
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// echo back any extras
		if (originalIntent != null && originalIntent.getExtras() != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastSuccess(final String fromUri, final String toPath, final Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// echo back any extras
		if (originalIntent != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// echo back any extras
		if (originalIntent != null && originalIntent.getExtras() != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PROGRESS);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// echo back any extras
		if (originalIntent != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(localIntent);
	}
}
