/*
 * Relays bytes in both directions between an accepted client socket (the originator) and a socket
 * it opens to a fixed target host and port. The constructor connects and wraps both sockets in
 * buffered streams. The setters attach optional dump streams and a log level. spawn then starts
 * two threads, each copying one direction through blockingTransfer. Both threads, and a failed
 * constructor, end in closeForwardingSocket, which is synchronized so only one caller at a time
 * tears down the streams and sockets.
 */
package de.oblelor.netapps.portfw;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Connection {

	/**
	 * Shared by the two relay threads started in spawn; closeForwardingSocket closes every one of
	 * them that is not null.
	 */
	private Socket targetSock = null;
	private Socket originatorSock = null;
	private InputStream inOriginator = null;
	private InputStream inTarget = null;
	private OutputStream outOriginator = null;
	private OutputStream outTarget = null;
	/**
	 * Optional copies of each direction's traffic, where null means no dump; Portfw hands the same
	 * dump streams to every connection it creates.
	 */
	private OutputStream dumpFromTarget = null;
	private OutputStream dumpFromOriginator = null;
	private final Logger logger = Logger.getLogger("CONN");

	public Connection(Socket sock, String remoteHost, int remotePort) throws IOException {
		try {
			originatorSock = sock;
			// The connect happens here, so a target that cannot be resolved or refuses the
			// connection throws before any stream exists.
			targetSock = new Socket(remoteHost, remotePort); // open target connection
			inOriginator = new BufferedInputStream(originatorSock.getInputStream());
			outOriginator = new BufferedOutputStream(originatorSock.getOutputStream());
			inTarget = new BufferedInputStream(targetSock.getInputStream());
			outTarget = new BufferedOutputStream(targetSock.getOutputStream());
		} catch (IOException e) {
			// Fields still null are skipped, so a partial setup is undone, including closing the
			// already accepted client socket, before the exception reaches the caller.
			closeForwardingSocket();
			throw e; // cascade
		}
	}

	/**
	 * Either thread ending, at EOF or on error, closes all six resources. That makes the other
	 * thread's blocked read fail, so it ends too. Set the dump streams and the log level before
	 * calling this.
	 */
	public void spawn() {
		logger.info("Opened " + targetSock);
		new Thread() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				try {
					// Originator to target; the label only names the destination in the fine-level
					// log line.
					blockingTransfer(inOriginator, dumpFromOriginator, outTarget, targetSock.getInetAddress() + ":"
							+ targetSock.getPort());
					logger.info("EOF on " + originatorSock);
					closeForwardingSocket();
				} catch (IOException e) {
					closeForwardingSocket();
				}
			}
		}.start();
		new Thread() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				try {
					blockingTransfer(inTarget, dumpFromTarget, outOriginator, originatorSock.getInetAddress() + ":"
							+ originatorSock.getPort());
					logger.info("EOF on " + targetSock);
					closeForwardingSocket();
				} catch (IOException e) {
					closeForwardingSocket();
				}
			}
		}.start();
	}

	@SuppressWarnings("synthetic-access")
	private void blockingTransfer(InputStream in, OutputStream dump, OutputStream out, String destname)
			throws IOException {
		byte[] buf = new byte[8192];
		int len = 0;
		// Each read returns up to 8192 bytes, and the loop ends only when read returns -1, meaning
		// the source closed its side.
		while (-1 != (len = in.read(buf))) {
			if (dump != null) {
				dump.write(buf, 0, len);
				// The dump is written before the forward, so a failing dump write aborts this
				// direction before the chunk is forwarded, and the catch in spawn closes the
				// connection.
				dump.flush();
			}
			out.write(buf, 0, len);
			// Flushing after each chunk keeps the buffered stream from holding back small
			// interactive messages.
			out.flush();
			logger.fine("Forwarded " + len + " bytes to " + destname);
		}
	}

	@SuppressWarnings("synthetic-access")
	synchronized void closeForwardingSocket() {
		try {
			if (inOriginator != null)
				inOriginator.close();
		} catch (IOException e) {
			/*
			 * ignore
			 */
		}
		try {
			if (outOriginator != null)
				outOriginator.close();
		} catch (IOException e) {
			/*
			 * ignore
			 */
		}
		try {
			if (inTarget != null)
				inTarget.close();
		} catch (IOException e) {
			/*
			 * ignore
			 */
		}
		try {
			if (outTarget != null)
				outTarget.close();
		} catch (IOException e) {
			/*
			 * ignore
			 */
		}
		try {
			if (targetSock != null)
				targetSock.close();
		} catch (IOException e) {
			/*
			 * ignore
			 */
		}
		try {
			if (originatorSock != null)
				originatorSock.close();
		} catch (IOException e) {
			/*
			 * ignore
			 */
		}
	}

	@Override
	public void finalize() {
		closeForwardingSocket();
	}

	public void setDumpFromTargetTo(OutputStream o) {
		this.dumpFromTarget = o;
	}

	public void setDumpFromOriginatorTo(OutputStream o) {
		this.dumpFromOriginator = o;
	}

	public void setLogLevel(Level logLevel) {
		logger.setLevel(logLevel);
	}

}
