/*
 * The constructor starts a coordinator thread. Its run sends a HEAD request for the length,
 * presizes the file, then starts threadCount workers that each loop in downloadBlocks. Workers
 * share nextBlockStart and downloadedSize only through the synchronized takeBlock and
 * addDownloaded. Each worker stops when a taken start reaches fileSize or state leaves 1. The
 * coordinator joins every worker, then moves state from 1 to 2 unless a worker has set 3.
 */
package com.tordetix.scryer;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file in the background, from the moment it is constructed. Once the size
 * is known, the threads take blocks of blockSize bytes in turn, fetch each with an HTTP Range
 * request and write it at its offset. No exception leaves its threads: a failure sets state 3 and
 * the error message.
 */
public class FileDownloader implements Runnable {

	protected String url;
	protected String filePath;
	protected int threadCount;
	protected int blockSize;

	// 0 before the transfer starts, 1 while downloading, 2 when done, 3 on failure
	protected volatile int state = 0;
	protected volatile String errorMessage;
	protected volatile int fileSize;
	/**
	 * Guarded by this object's lock rather than volatile, which is why getDownloadedSize is
	 * synchronized.
	 */
	protected int downloadedSize;
	/**
	 * Offset of the next block to hand out; only takeBlock reads or advances it.
	 */
	protected int nextBlockStart;

	public FileDownloader(String url, String filePath, int threadCount, int blockSize) {
		this.url = url;
		this.filePath = filePath;
		this.threadCount = threadCount;
		this.blockSize = blockSize;
		new Thread(this).start();
	}

	public int getState() {
		return state;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getFileSize() {
		return fileSize;
	}

	public synchronized int getDownloadedSize() {
		return downloadedSize;
	}

	/**
	 * Returns 0 until the HEAD response sets fileSize, which avoids dividing by zero; 3000 of
	 * 12000 bytes gives 0.25.
	 */
	public double getProgress() {
		return fileSize == 0 ? 0 : (double) getDownloadedSize() / fileSize;
	}

	public void run() {
		try {
			HttpURLConnection conn = open(null);
			conn.setRequestMethod("HEAD");
			check(conn, HttpURLConnection.HTTP_OK);
			fileSize = conn.getContentLength();
			conn.disconnect();

			// Presizing lets each worker seek straight to its block's offset and write blocks in
			// any order.
			RandomAccessFile file = new RandomAccessFile(filePath, "rw");
			file.setLength(fileSize);
			file.close();

			state = 1;
			Thread threads[] = new Thread[threadCount];
			for (int i = 0; i < threadCount; i++) {
				threads[i] = new Thread(new Runnable() {
					public void run() {
						downloadBlocks();
					}
				});
				threads[i].start();
			}
			for (int i = 0; i < threadCount; i++) {
				threads[i].join();
			}
			// Holding the lock that fail also takes ensures a failure recorded by a worker is
			// never overwritten by 2.
			synchronized (this) {
				if (state == 1) {
					state = 2;
				}
			}
		} catch (Throwable e) {
			fail(e);
		}
	}

	protected void downloadBlocks() {
		try {
			RandomAccessFile file = new RandomAccessFile(filePath, "rw");
			try {
				int start;
				// A block is claimed only while state is 1, so after a failure no new block is
				// taken.
				while (state == 1 && (start = takeBlock()) < fileSize) {
					// end is inclusive and clipped to the file, with the long cast keeping start +
					// blockSize from overflowing. With blockSize 4096 and fileSize 10000, starts
					// 0, 4096 and 8192 give ends 4095, 8191 and 9999.
					int end = (int) Math.min((long) start + blockSize, fileSize) - 1;
					HttpURLConnection conn = open("bytes=" + start + "-" + end);
					// A server that ignores Range answers 200 instead of 206, and check turns that
					// into a failure.
					check(conn, HttpURLConnection.HTTP_PARTIAL);
					InputStream is = conn.getInputStream();
					file.seek(start);
					byte buf[] = new byte[16384];
					int pos = start;
					int len;
					// Each read asks for no more than the bytes left in this block, so extra data
					// from the server never spills past end.
					while (pos <= end && (len = is.read(buf, 0, Math.min(buf.length, end + 1 - pos))) > 0) {
						file.write(buf, 0, len);
						pos += len;
						addDownloaded(len);
					}
					is.close();
					conn.disconnect();
					// A stream that ended early leaves pos at or below end, short of the block's
					// last byte.
					if (pos <= end) {
						throw new IOException("Connection closed at byte " + pos + " of " + fileSize);
					}
				}
			} finally {
				file.close();
			}
		} catch (Throwable e) {
			fail(e);
		}
	}

	protected HttpURLConnection open(String range) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		return conn;
	}

	protected void check(HttpURLConnection conn, int expected) throws IOException {
		int code = conn.getResponseCode();
		if (code != expected) {
			throw new IOException("Download failed: HTTP " + code);
		}
	}

	protected synchronized int takeBlock() {
		int start = nextBlockStart;
		// Clamped at Integer.MAX_VALUE so repeated takes cannot wrap to a negative offset.
		nextBlockStart = (int) Math.min((long) start + blockSize, Integer.MAX_VALUE);
		return start;
	}

	protected synchronized void addDownloaded(int len) {
		downloadedSize += len;
	}

	protected synchronized void fail(Throwable e) {
		// The first failure is kept; the other threads stop at their next block.
		if (state != 3) {
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			state = 3;
		}
	}
}
