package de.oblelor.netapps.portfw;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * The root logger's only handler, set by Main: writes each record as one line on standard error,
 * where the program's other messages go.
 */
public class LogHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		if (isLoggable(record)) {
			System.err.println(new StringBuilder(String.valueOf(record.getLoggerName())).append(" ")
					.append(record.getLevel()).append(": ").append(record.getMessage()).toString());
		}
	}

	@Override
	public void flush() {
		System.err.flush();
	}

	@Override
	public void close() {
		/*
		 * nothing to release
		 */
	}

}
