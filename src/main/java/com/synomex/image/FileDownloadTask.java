/*
 * Downloads one URL into a file in a chosen directory on a background thread and reports start,
 * progress and completion to an optional listener. The caller sets the URL, directory and options
 * through the setters before executing. onPreExecute then resolves targetFile on the UI thread,
 * doInBackground streams the HTTP body into it, and handleResult deletes a failed file and reports
 * the outcome. targetFile is the only state the three phases share; while it is null, no download
 * happens and no completion is reported.
 */
package com.synomex.image;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.synomex.imagecrop.ImageCropUtils;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<Void, String, Boolean> {

	/**
	 * Callbacks run on the UI thread: onStart from onPreExecute with the absolute target path,
	 * onProgress with a whole-number percentage as text, and onComplete with the result and that
	 * same path.
	 */
	public interface DownloadListener {
		void onStart(String downloadDestinationPath);

		void onProgress(String percentage);

		void onComplete(boolean success, String outputPath);

	}

	private String fileName = "";
	private boolean renameIfExists;
	private boolean openOnFinish;
	private String mimeType = "text/plain";
	private String url = "";
	private String directory = "";
	private int resultCode = 0;
	private boolean allowOverwrite = false;
	private boolean silent = false;
	private boolean reportErrors = false;
	/**
	 * The task holds the listener only weakly, so it does not keep the listener alive. Once the
	 * listener is collected, every callback is skipped.
	 */
	private WeakReference<DownloadListener> listenerRef = null;
	private File targetFile = null;

	/**
	 * Counts directory entries whose FileUtils.getFileName result starts with the given base.
	 * Because it is a prefix match, "report" also counts "reports.txt". It returns 0 when the
	 * directory is null or cannot be listed.
	 */
	private int countSimilarFiles(File parentDir, String fileNameWOExtension) {
		if(parentDir != null) {
			int count = 0;
			File[] files = parentDir.listFiles();
			if(files == null) {
				return 0;
			}
			for(File file : files) {
				String fileWOExtension = FileUtils.getFileName(file.getAbsolutePath());
				if(fileWOExtension.startsWith(fileNameWOExtension)) {
					count ++;
				}
			}
			return count;
		}
		
		return 0;
	}
	
	private void deleteFile(File file) {
		file.delete();
	}

	/**
	 * Resolves both paths canonically, so ".." segments and links are followed, and accepts the
	 * name only if the result lies strictly below the directory. "../x" is rejected, and so is an
	 * empty name, because it resolves to the directory itself.
	 */
	private static boolean isInsideDirectory(File directory, String name) {
		try {
			String basePath = new File(directory, ".").getCanonicalPath();
			String filePath = new File(directory, name).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix) && filePath.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	protected Boolean downloadFile(Void... params) {
		boolean success = false;
		HttpURLConnection httpConn = null;
		InputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		if (targetFile == null) {
			return false;
		}
		try {
			// A non-empty file already at the target counts as a finished download, and no
			// connection is opened.
			if (targetFile.exists() && targetFile.length() > 0) {
				return true;
			}
			
			targetFile.createNewFile();
			URL downloadURL = new URL(url);
			httpConn = (HttpURLConnection) downloadURL.openConnection();
			httpConn.connect();
			fileInputStream = httpConn.getInputStream();
			fileOutputStream = new FileOutputStream(targetFile);
			// getContentLength returns -1 when the server sends no length, so the size check below
			// then suppresses progress updates.
			int totalSize = httpConn.getContentLength();
			byte[] buffer = new byte[4096];
			int totalRead = 0;
			int bytesRead = 0;
			boolean completed = true;
			while ((bytesRead = fileInputStream.read(buffer)) > 0) {
				if (isCancelled()) {
					completed = false;
					break;
				}
				totalRead += bytesRead;
				fileOutputStream.write(buffer, 0, bytesRead);
				if (totalSize > 0) {
					// The long multiply keeps large files from overflowing the int. For example,
					// 2048 of 8192 bytes read publishes "25".
					publishProgress("" + (totalRead * 100L / totalSize));
				}
			}
			
			fileOutputStream.flush();
			fileOutputStream.close();
			fileInputStream.close();
			// After a cancel break, the bytes written so far stay in the file, but the task
			// reports false.
			success = completed;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ImageCropUtils.closeQuietly(fileOutputStream);
			ImageCropUtils.closeQuietly(fileInputStream);
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return success;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return downloadFile(params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The default name is everything after the last "/" in the URL, so ".../files/a.pdf" gives
		// "a.pdf". A non-empty fileName from setFileName replaces it.
		String fileNameFromUrl = url.substring(url.lastIndexOf("/") + 1, url.length());
		if(TextUtils.isEmpty(fileName) == false) {
			fileNameFromUrl = fileName;
		}
		
		if(AppUtils.isPdfDownload() && TextUtils.isEmpty(FileUtils.getExtension(fileNameFromUrl))) {
			fileNameFromUrl += ".pdf";
		}
		File targetDirectory = new File(directory);
		
		if(renameIfExists) {
			String fileNameWOExtension = FileUtils.removeExtension(fileNameFromUrl);
			int numberOfSimilarFiles = countSimilarFiles(targetDirectory, fileNameWOExtension);
			if(numberOfSimilarFiles > 0) {
				String extension = FileUtils.getExtension(fileNameFromUrl);
				// With base "report", two similar entries and the extension returned by
				// FileUtils.getExtension, the name becomes "report(2)" followed by that extension.
				String renameFileName = String.format("%s(%d)%s", fileNameWOExtension, numberOfSimilarFiles, extension);
				fileNameFromUrl = renameFileName;
			}
		}
		
		if(isInsideDirectory(targetDirectory, fileNameFromUrl) == false) {
			// A null targetFile makes downloadFile return false, and handleResult then returns
			// without calling the listener.
			targetFile = null;
			return;
		}
		
		targetFile = new File(targetDirectory, fileNameFromUrl);
		if(listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().onStart(targetFile.getAbsolutePath());
		}
	}

	public void setResultCode(int code) {
		resultCode = code;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		handleProgress(values);
	}

	public void setListener(DownloadListener listener) {
		listenerRef = new WeakReference<FileDownloadTask.DownloadListener>(listener);
	}

	protected void handleResult(Boolean result) {
		super.onPostExecute(result);
		try {
			// If the listener is gone or no target was resolved, nothing is deleted or reported.
			if(listenerRef == null || listenerRef.get() == null || targetFile == null){
				return;
			}
			
			if(result == false){
				deleteFile(targetFile);
			}
			
			listenerRef.get().onComplete(result, targetFile.getAbsolutePath());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setRenameIfExists(boolean renameIfExists) {
		this.renameIfExists = renameIfExists;
	}
	
	protected void handleProgress(String... values) {
		super.onProgressUpdate(values);
		if(listenerRef == null || listenerRef.get() == null){
			return;
		}
		
		listenerRef.get().onProgress(values[0]);
	}

	public boolean getOpenOnFinish() {
		return openOnFinish;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setOpenOnFinish(boolean openOnFinish) {
		this.openOnFinish = openOnFinish;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean getSilent() {
		return silent;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAllowOverwrite(boolean allowOverwrite) {
		this.allowOverwrite = allowOverwrite;
	}

	public boolean getAllowOverwrite() {
		return allowOverwrite;
	}

	public int getResultCode() {
		return this.resultCode;
	}

	public void setReportErrors(boolean show) {
		reportErrors = show;
	}

	public boolean getReportErrors() {
		return reportErrors;
	}
}
