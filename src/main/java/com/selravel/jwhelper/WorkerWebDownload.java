package com.selravel.jwhelper;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * If active:
 * Will execute job list.
 * Name of job is url (full url incl. http://)
 * List will be processed as long as there are jobs left,
 * new jobs can be added any time,
 * but only by calling addJob();
 */
public class WorkerWebDownload {

	DownloadWorker downloadWorker;
	public List<downloadJob> jobList = Collections.synchronizedList(new ArrayList<downloadJob>());

	WorkerWebDownload() {
		// The .nomedia file keeps the Android media scanner from indexing the downloaded images.
		if (!ReaderWriterRoutines.fileExists(ReaderWriterRoutines.getBasePath() + ".nomedia")) {
			BufferedWriter nomedia = ReaderWriterRoutines.getBufferedWriter(ReaderWriterRoutines.getBasePath() + ".nomedia", false);
			try {
				nomedia.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void addJob(String SourceURL, String TargetPath) {

		// The worker ends its loop under the list's lock, so a job added here is either still seen
		// by that loop or finds the loop ended.
		synchronized (jobList) {
			jobList.add(new downloadJob(SourceURL, TargetPath));
			System.out.println("WorkerWebDownload job added " + TargetPath);
	        if (downloadWorker != null) {
			    System.out.println("status " + downloadWorker.getStatus());
	        }
			// Only one worker runs at a time. A new one starts only when none exists or the last one
			// has left its loop, since that one has already drained the list.
			if (downloadWorker == null || downloadWorker.getStatus() == AsyncTask.Status.FINISHED || downloadWorker.loopEnded) {
				downloadWorker = (DownloadWorker) new DownloadWorker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			}
		}
	}

	class downloadJob {

		public String URL = "";
		public String TargetFile = "";

		public downloadJob(String SourceURL, String TargetPath) {
			this.URL = SourceURL;
			this.TargetFile = TargetPath;

		}
	}

	class DownloadWorker extends AsyncTask<Integer, Void, Object> {
		boolean loopEnded = false;

		@Override
		protected Object doInBackground(Integer... params) {
			System.out.println("WorkerWebDownload executing...");
			// Jobs added while this loop runs are picked up here, because the loop rechecks the
			// shared list.
			while (true) {
				synchronized (jobList) {
					if (jobList.size() == 0) {
						loopEnded = true;
						break;
					}
				}
				try {
					// Index 0 is the current job; addJob only appends, so it stays the same until
					// it is removed.
					URL url = new URL(jobList.get(0).URL);
					try (InputStream input = url.openStream()) {

						String FileName = jobList.get(0).TargetFile;
						// TargetFile must contain a '/'; everything before the last one is created as
						// a directory.
						File myFileDir = new File(FileName.substring(0, FileName.lastIndexOf("/")));
						myFileDir.mkdirs();
						try (OutputStream output = new FileOutputStream(jobList.get(0).TargetFile)) {
							byte[] buffer = new byte[1024];
							while (true) {
								int bytesRead = input.read(buffer, 0, buffer.length);
								if (bytesRead < 0) {
									break;
								}
								output.write(buffer, 0, bytesRead);
							}
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A job is removed even when its download failed, so failed jobs are never
				// retried.
				jobList.remove(0);
			}
			return null;
		}
	}

}
