/*
 * Appends "tag: message" lines to a log file, opening it in append mode on first use under a
 * shared lock. A failed open disables logging for the rest of the process. Close flushes and drops
 * the writer, so the next Log reopens the file.
 */
package com.talmezo.renta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class SimpleLogger {
	
	private static final Object lock = new Object();
	private static BufferedWriter writer;
	private static boolean enable = true;

	public static void Close() {
		try {
			synchronized (lock) {
				if(writer != null) {
					writer.flush();
					writer.close();
				}
				writer = null;
			}
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void Log(final String tag, final String msg0) {
		if(!enable)
			return;
		if(msg0 == null)
			return;
		
		synchronized (lock) {
			if(writer == null) {
				try {
					String log_path = logger.getLogReportBugPath("renta_log_simp_");
					File logFile = new File(log_path);
					writer = new BufferedWriter(new FileWriter(logFile, true));
				} catch (IOException e) {
					e.printStackTrace();
					enable = false;
					return;
				}
			}
			String msg = tag + ": " + msg0;
			try {
				// Lines are buffered and reach the file only on Close or when the buffer fills.
				writer.write(msg);
				writer.newLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
