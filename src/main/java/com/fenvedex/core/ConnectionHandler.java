/*
 * Serves one client socket on its own thread. run reads a message, records activity, dispatches it
 * through handleRequest and sends the reply. The loop ends on a goodbye, an I/O failure, or a
 * closed or lost session. Other errors are logged and returned to the client as an error reply,
 * and the loop carries on. This base class handles only login and goodbye. Login checks the name
 * and password against the user store or the server's handler user, then checks the client's IP
 * address. On exit the handler runs onClose, unregisters from the server and closes the
 * connection, in that order.
 */
package com.fenvedex.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class ConnectionHandler
                                                    extends
                                                        NetworkSession
                                                    implements
                                                        Runnable {

   ConnectionHandler( DatabaseServer s, Socket socket, InputStream is, OutputStream os )
                                                                                        throws IOException
   {
      super( s.getConfig() );
      server = s;
      this.socket = socket;
      // Replies go out without Nagle delay, close does not linger, and reads block for at most
      // 2000 ms before timing out.
      this.socket.setTcpNoDelay( true );
      this.socket.setSoLinger( false, 0 );
      this.socket.setSoTimeout( 2000 ); // read timeout in milliseconds
      input = new BufferedInputStream( socket.getInputStream(), 65536 );
      output = new BufferedOutputStream( socket.getOutputStream(), 65536 );
      touch();
   }

   public void setContext( Config conf, UserStore users )
   {
      this.config = conf;
      this.userStore = users;
      // A user already logged in is swapped for the new store's entry of the same name if the
      // store has one; otherwise the old object stays.
      if (user != null) {
         DbUser knownUser = users.findUser( user.getUsername() );
         if (knownUser != null) {
            user = knownUser;
         }
      }
   }

   public final UserStore getUserStore()
   {
      return userStore;
   }

   @Override
   public final void run()
   {
      try {
         for (;;) {
            int type = 0;
            try {
               type = readMessage();
               touch();
               if (!handleRequest( type )) {
                  break;
               }
               // Each pass sends the pending reply, if the request has one.
               endMessage();
            }
            catch (IOException e) {
               break;
            }
            catch (Throwable t) {
               // These two errors mean the session is gone, so no error reply is attempted.
               if (Messages.SESSION_CLOSED.matches( t ) || Messages.CONNECTION_LOST.matches( t )) {
                  break;
               }
               // handleError runs inside this catch; if it throws, the exception leaves the loop
               // and the finally block closes the session.
               handleError( type, t );
            }
         }
      }
      finally {
         onClose();
         server.removeHandler( this );
         closeConnection();
      }
   }

   protected boolean handleRequest( int type )
   {
      if (type == 2) { // login
         String username = reader.readString();
         String password = reader.readString();
         if (username == null || username.length() == 0) {
            // An empty or missing name logs in as anonymous, whatever password was sent.
            username = "anonymous";
            password = "anonymous";
         }
         // "$code" is reserved and checked against the server's handler user. Any other name
         // starting with "$" is refused. The session takes the user only once every check passed.
         DbUser found;
         if ("$code".equals( username )) {
            DbUser codeUser = server.getUserHandler();
            if (codeUser == null || password == null || !password.equals( codeUser.getPassword() )) {
               throw Messages.LOGIN_FAILED.create().append(
                     " (bad username '" + username + "' or password)" );
            }
            found = codeUser;
         }
         else if (username.startsWith( "$" )) {
            throw Messages.LOGIN_FAILED.create().append( " (username '" + username + "' is virtual)" );
         }
         else {
            found = userStore.findUser( username );
            if (found == null || password == null || !password.equals( found.getPassword() )) {
               throw Messages.LOGIN_FAILED.create().append(
                     " (bad username '" + username + "' or password)" );
            }
         }
         // allowsAddress receives the raw address bytes: 4 for IPv4 and 16 for IPv6.
         byte[] ip_address = socket.getInetAddress().getAddress();
         if (!found.allowsAddress( ip_address )) {
            throw Messages.LOGIN_FAILED.create().append(
                  " (unauthorized IP address " + socket.getInetAddress().getHostAddress()
                  + " for user '" + username + "')" );
         }
         user = found;
         // A successful login is acknowledged with status 0 and request type 2.
         sendMessage( 0, 2 );
      }
      else if (type == 3) { // goodbye
         sendGoodbye();
         return false;
      }
      else {
         // Unknown types reach run's catch, which sends an error reply and keeps the session open.
         throw new RuntimeException( "Unsupported Request" );
      }
      return true;
   }

   void sendGoodbye()
   {
      sendMessage( 0, 3 );
   }

   final void handleError( int type, Throwable t )
   {
      LogChannel logger = getLogger( "server" );
      logger.error( t );
      // The error reply carries status -1 and the failed request type, followed by the exception.
      beginMessage( -1, type );
      try {
         writeException( t );
      }
      catch (UserException e) {
         throw e;
      }
      try {
         endMessage();
      }
      catch (   UserException e) { // CONNECTION_LOST: the next read ends the session
      }
   }

   public final void start( String titlePrefix )
   {
      thread = new Thread( this );
      thread.setName( titlePrefix + "-" + thread.getId() );
      thread.start();
   }

   public final void waitForExit()
   {
      try {
         // Waits at most 2000 ms; an interrupt ends the wait early and is ignored.
         thread.join( 2000L );
      }
      catch (InterruptedException e) {
         // continue...
      }
   }

   public final void resetIfIdle( long timeLimit )
   {
      // timeLimit uses the same units as lastActivityTime; a session whose last activity came
      // before it is disconnected.
      if (lastActivityTime < timeLimit) {
         disconnect();
      }
   }

   /***
    * For overriding.
    */
   public void onClose()
   {
   }

   @Override
   public String toString()
   {
      StringBuilder buffer = new StringBuilder( 256 );
      buffer.append( "by " ).append( user != null ? user.getUsername() : "(no login yet)" );
      buffer.append( super.toString() );
      return buffer.toString();
   }

   DatabaseServer server;

   UserStore userStore;

   DbUser user;

   Thread thread;

}
