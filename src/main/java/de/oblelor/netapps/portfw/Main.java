/*
 * Turns each colon-separated command-line specification into a running Portfw listener thread. A
 * static initializer first sets LogHandler as the only configured java.util.logging handler. main
 * reads leading options, then hands each following specification to spawnForwarder with the
 * options seen so far. spawnForwarder parses the three fields, builds a Portfw, attaches dump
 * files and a log level, and starts it. The started listener threads keep the process alive after
 * main returns.
 */
package de.oblelor.netapps.portfw;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class Main {
	private static final String VERSION = "0.2";

	static {
		try {
			// readConfiguration replaces the whole logging configuration with this one-line
			// properties text, so only this handler is installed.
			LogManager.getLogManager().readConfiguration(
					new ByteArrayInputStream(new StringBuilder("handlers=").append(LogHandler.class.getName())
							.toString().getBytes()));
		} catch (IOException e) {
			/*
			 * should never happen
			 */
			assert false;
		}
	}

	/**
	 * Entry point of Portfw
	 * 
	 * @param args
	 *            Options followed by one or more specifications, each of three
	 *            elements separated by colons: {server socket
	 *            port}:{target host}:{target port}
	 */
	public static void main(String[] args) {
		// Once a specification is seen, options are refused; a later "-x" stops parsing with an
		// error, but forwarders already started keep running.
		boolean optAllowed = true;
		boolean dump = false;
		boolean log = false;
		boolean logverbose = false;
		int numberOfForwarders = 0;
		for (int i = 0; i < args.length; ++i) {
			String arg = args[i];
			if (arg.startsWith("-")) {
				if (!optAllowed) {
					System.err.println(new StringBuilder("Illegal pattern specification: ").append(arg));
					break;
				}
				if (arg.equals("-dump")) {
					dump = true;
				} else if (arg.equals("-log")) {
					log = true;
				} else if (arg.equals("-logverbose")) {
					logverbose = true;
				} else {
					System.err.println(new StringBuilder("Unknown argument ").append(arg));
					break;
				}
			} else {
				optAllowed = false;
				// -logverbose wins over -log: both give FINE, -log alone gives INFO, neither gives
				// OFF.
				spawnForwarder(arg, dump, logverbose ? Level.FINE : log ? Level.INFO : Level.OFF);
				// Counted even when spawnForwarder fails, so help appears only when no
				// specification was given at all.
				++numberOfForwarders;
			}
		}
		if (0 == numberOfForwarders) {
			printHelp();
			System.exit(1);
		}
	}

	private static void printHelp() {
		System.err.println("Portfw " + VERSION);
		System.err.println("Usage: java -jar Portfw.jar [-dump] [-log|-logverbose]");
		System.err.println("                            (<local_port>:<remote_host>:<remote_port>)+");
	}

	private static void spawnForwarder(String spec, boolean dump, Level logLevel) {
		// "8080:example.org:80" yields 8080, "example.org" and 80; a missing token throws
		// NoSuchElementException and a non-numeric port NumberFormatException, both caught below,
		// while extra tokens are ignored.
		StringTokenizer patternTokenizer = new StringTokenizer(spec, ":");
		try {
			int localPort = Integer.valueOf(patternTokenizer.nextToken());
			String remoteHost = patternTokenizer.nextToken();
			int remotePort = Integer.valueOf(patternTokenizer.nextToken());
			Portfw portfw = new Portfw(localPort, remoteHost, remotePort);
			if (dump) {
				// For that spec the base is "8080_example.org_80", giving
				// 8080_example.org_80_from_target.dump and
				// 8080_example.org_80_from_originator.dump in the working directory.
				String dumpfilebasefn =
						new StringBuilder(String.valueOf(localPort)).append("_").append(remoteHost)
								.append("_").append(remotePort).toString();
				try {
					portfw.setDumpFromTarget(new BufferedOutputStream(new FileOutputStream(new StringBuilder(
							dumpfilebasefn).append("_from_target.dump").toString())));
				} catch (IOException e) {
					// A dump file that cannot be opened leaves that direction undumped; forwarding
					// still starts.
					System.err
							.println(new StringBuilder(
									"Error creating target->originator dump file, continuing anyway (was: ").append(e)
									.append(")").toString());
				}
				try {
					portfw.setDumpFromOriginator(new BufferedOutputStream(new FileOutputStream(new StringBuilder(
							dumpfilebasefn).append("_from_originator.dump").toString())));
				} catch (IOException e) {
					System.err.println(
							new StringBuilder("Error creating originator->target dump file, continuing anyway (was: ")
									.append(e).append(")").toString());
				}
			}
			if (null != logLevel) {
				portfw.setLogLevel(logLevel);
			}
			portfw.start();
		} catch (Exception e) {
			// A bad specification is only reported; main goes on to the next one.
			System.err.println(new StringBuilder("Error processing argument: ").append(spec));
		}
	}

}
