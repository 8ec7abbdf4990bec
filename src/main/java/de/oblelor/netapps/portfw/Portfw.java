/*
 * Listens on one local port and, for each accepted client, creates a Connection to the fixed
 * remote host and port and starts its relay threads. Dump streams and log level set before start
 * are passed to every Connection, so all connections of one listener write to the same dump
 * streams. run loops on accept until the server socket cannot be opened or accepts fail too often
 * in a row. finalize closes the server socket and the dump streams.
 */
package de.oblelor.netapps.portfw;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Portfw extends Thread {

  private final int localPort;
  private final int remotePort;
  private final String remoteHost;
  private final Logger logger = Logger.getLogger("LSTN");
  private OutputStream dumpFromOriginator;
  private OutputStream dumpFromTarget;
  private ServerSocket sock = null;

  /**
   * Consecutive accept failures tolerated; any successful accept resets the count, so the 101st
   * failure in a row ends run.
   */
  final static int MAX_CONSECUTIVE_SOCKET_ERRORS = 100;

  public Portfw(int localPort, String remoteHost, int remotePort) {
    this.localPort = localPort;
    this.remotePort = remotePort;
    this.remoteHost = remoteHost;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void run() {
    try {
      // A bind failure, such as the port being in use, jumps to the outer catch and ends only this
      // listener.
      sock = new ServerSocket(localPort); // open server socket
      logger.info("Opened " + sock);

      int errorCounter = 0;
      while(true) {
        Socket clientSock = null;
        try {
          clientSock = sock.accept();
          logger.info("Accepted " + clientSock);
          errorCounter = 0;
        } catch (IOException e) {
          ++errorCounter;
          System.err.println("Error accepting socket connection");
          if(errorCounter > MAX_CONSECUTIVE_SOCKET_ERRORS) {
            System.err.println("Too many errors, bailing out");
            return;
          }
          // no client socket to forward, wait for the next one
          continue;
        }
        try {
          Connection conn = new Connection(clientSock, remoteHost, remotePort);
          // Gives the CONN logger the same level as this listener's LSTN logger.
          conn.setLogLevel(logger.getLevel());
          conn.setDumpFromOriginatorTo(dumpFromOriginator);
          conn.setDumpFromTargetTo(dumpFromTarget);
          conn.spawn();
        } catch (IOException e) {
          // Connection's constructor has already closed the client socket, so the listener only
          // reports and goes back to accepting.
          System.err.println(new StringBuilder("Error forwarding connection or connection closed (was: ").append(e.getMessage()).append(")").toString());
        }
      }
    } catch (IOException e) {
      System.err.println("Error opening socket");
    }
  }

  @Override
  public void finalize() {
    logger.info("Closing listener");
    if(null != sock) {
      try {
        sock.close();
      } catch (IOException e) {
        System.err.println("Error closing server socket");
      }
    }
    try {
      // These streams are shared by every connection this listener created, so closing them also
      // ends dumping for any connection still running.
      if(null != dumpFromOriginator)
        dumpFromOriginator.close();
    } catch (IOException e) {
      /*
       * ignore
       */
    }
    try {
      if(null != dumpFromTarget)
        dumpFromTarget.close();
    } catch (IOException e) {
      /*
       * ignore
       */
    }
  }

  public void setDumpFromOriginator(OutputStream dumpFromOriginator) {
    this.dumpFromOriginator = dumpFromOriginator;
  }

  public void setDumpFromTarget(OutputStream dumpFromTarget) {
    this.dumpFromTarget = dumpFromTarget;
  }

  public void setLogLevel(Level logLevel) {
    logger.setLevel(logLevel);
  }

}
