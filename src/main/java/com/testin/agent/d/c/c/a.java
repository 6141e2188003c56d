/*
 * Wraps an existing SSLSocket so that one HTTPS request on it can be timed and reported. The
 * overridden socket and SSL methods forward to the wrapped socket, except the two stream getters,
 * which hand out wrapper streams built from the real stream, this socket, the host name and the
 * shared tracker, and getSession, which also restarts the clock. b() marks the start of a request
 * and clears the reported flag. a() then reports once, taking header maps from the two stream
 * wrappers and a raw data list from the tracker, and passes the derived values to
 * com.testin.agent.d.c.d.a().
 */
package com.testin.agent.d.c.c;

import android.annotation.SuppressLint;

import com.testin.agent.d.c.a_2;
import com.testin.agent.d.c.b_2;
import com.testin.agent.d.c.c_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public final class a extends SSLSocket {

	/**
	 * The real socket that all I/O and settings go through; only the constructor sets it.
	 */
	private SSLSocket socket;
	private final c_2 tracker;
	/**
	 * Stays NA until the first report sets it to HTTPS; no other shown code changes it, so every
	 * report sends HTTPS.
	 */
	private String protocolType = "NA";
	/**
	 * Request start in epoch milliseconds, set by b() and by getSession(); report() sends it as
	 * the start time, and for a 302 it is the only time sent.
	 */
	private long startTime;
	/**
	 * Keeps a() from reporting a request more than once; b() clears it for the next request on the
	 * same socket.
	 */
	private boolean finished = false;
	private String host;
	/**
	 * Built lazily by the stream getters and kept for the socket's life; a() reports only when
	 * both exist, so a caller that never asked for both streams gets no report.
	 */
	private com.testin.agent.d.c.b.d _outputWrapper = null;
	private com.testin.agent.d.c.b.c _inputWrapper = null;
	/**
	 * Takes the socket to wrap and the tracker that both stream wrappers receive and that a()
	 * queries by host.
	 */
	public a(SSLSocket socket, c_2 tracker) {
		this.socket = socket;
		this.tracker = tracker;
   }


   // report data/elapsed times if the socket is complete
   private void report(ArrayList<b_2> rawdata, HashMap requestHeaders, HashMap responseHeaders, long endTime) {
      // Both start at zero, so a missing raw entry and a missing Content-Length header give a
      // count of 0.
      long sbytes = 0, rbytes = 0;
	   // take the byte counts recorded in the raw data
      for (Iterator<b_2> i = rawdata.iterator(); i.hasNext();) {
         // Entries that are not a_2 are skipped, and a later match overwrites an earlier one, so
         // the last -bytes-out and -bytes-in values win.
         b_2 next = i.next();
         if (next instanceof a_2) {
        	String sval = ((a_2)next).d();
            if (sval.endsWith("-bytes-out")) {
               // The value from c() must be a Long, since this loop has no catch and a failed cast
               // leaves report().
               sbytes = (Long) next.c();
            } else if (sval.endsWith("-bytes-in"))
               rbytes = (Long) next.c();
         }
      }

      // attempt to parse out type and URL
      String type = "NA";
      // Header values are Lists whose first element is used; a missing key, wrong type or empty
      // list throws, and the catch keeps whatever was set before it.
      String url = "";
      if (requestHeaders != null) {
         try {
        	 List hostnames = (List)requestHeaders.get("Host");
        	 if(hostnames != null){
        		 url = (String)hostnames.get(0);
        	 }
        	 else{
        		 url = "";
        	 }
        	 List types = (List)requestHeaders.get("Type");
        	 if(types != null) type = (String)types.get(0);
        	 List urls = (List)requestHeaders.get("splk-host2");
        	 if(urls != null) {
        		 String fullUrl = (String)urls.get(0);
        		 if(!fullUrl.contains(url)){
        			 fullUrl = "Https" + "://" + url + fullUrl;
        		 }
        		 url = fullUrl;
        	 }
         } catch (Exception ignored) { }
      }
      
      int statuscode = 0;
      String sredirUrl = "";
      String rtype = "NA";
      // attempt to parse out bytes received
      if (responseHeaders != null) {
        	   try {
				// statuscode stays 0 if splk-statuscode is missing or not a number. Location is
				// read only for 302 and inside the same try, so a 302 without Location keeps an
				// empty redirect URL but still takes the redirect branch.
				statuscode = Integer.valueOf((String)((List)responseHeaders.get("splk-statuscode")).get(0));
				if (statuscode == 302)
					sredirUrl = (String)((List)responseHeaders.get("Location")).get(0);
			} catch (Exception e) {
			}
        	   
              
              try {
				// A numeric response Content-Length replaces the raw -bytes-in count; otherwise
				// the raw count stands.
				rbytes = Long.valueOf((String)((List)responseHeaders.get("Content-Length")).get(0));
			} catch (Exception e) {
			}
        	   
        	   try  {
					// Response content type, sent as rtype; it stays NA when absent.
					rtype = (String)((List)responseHeaders.get("Content-Type")).get(0);
				} catch (Exception ignored){
	
				}
      }
      try {
    	  // The same rule applies to the request side, where Content-Length replaces the
    	  // -bytes-out count.
    	  if(requestHeaders != null)
		sbytes = Long.valueOf((String)((List)requestHeaders.get("Content-Length")).get(0));
	} catch (Exception e) {
	}
	   
      if(protocolType.equals("NA")){
    	  protocolType = "HTTPS";
      }
      // A 302 sends only the URL, redirect target and start time. Every other status, including 0
      // when none was parsed, goes through the full call with end time and byte counts.
      if(statuscode == 302){
    	  com.testin.agent.d.c.d.a().a(url, sredirUrl, startTime);
      }
      else{
    	  com.testin.agent.d.c.d.a().a(url, type, rtype, protocolType, startTime, endTime, statuscode, sbytes, rbytes);
      }

   }

   // report the completed request once
   public void a() {
	  // The flag is set before reporting, so a repeat call, or a report that throws, is not
	  // reported again.
	  if(finished)
		  return;
      finished = true;
      // The host name of the wrapped socket's address picks this host's raw data from the tracker;
      // output wrapper headers go in as request headers and input wrapper headers as response
      // headers.
      host = this.socket.getInetAddress().getHostName();
      // report data, if appropriate
      if (( _inputWrapper != null) && ( _outputWrapper != null))
         report(tracker.a(host),
        		  _outputWrapper.a(), _inputWrapper.a(),
               System.currentTimeMillis());

   }


public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
	this.socket.addHandshakeCompletedListener(listener);
	
}


// start timing a new request
public void b(){
	// Reopens reporting for the next request on the same socket and restarts the clock; b() is
	// called on the input wrapper when one exists, but not on the output wrapper.
	finished = false;
	startTime = System.currentTimeMillis();
	if (_inputWrapper != null)
		_inputWrapper.b();
	
}


public void bind(SocketAddress bindpoint) throws IOException {
	this.socket.bind(bindpoint);
	
}

// whether the current request has been reported
public boolean c(){
	return finished;
}

/**
 * Closes only the wrapped socket and does not call a(), so a request not yet reported stays
 * unreported.
 */
public synchronized void close() throws IOException {
	 this.socket.close();
}


public void connect(SocketAddress endpoint) throws IOException {
	this.socket.connect(endpoint);
	
}


public void connect(SocketAddress endpoint, int timeout) throws IOException {
	this.socket.connect(endpoint, timeout);
	
}

public SocketChannel getChannel() {
	return this.socket.getChannel();
}

public boolean getEnableSessionCreation() {
	return this.socket.getEnableSessionCreation();
}

public String[] getEnabledCipherSuites() {
	return this.socket.getEnabledCipherSuites();
}


public String[] getEnabledProtocols() {
	return this.socket.getEnabledProtocols();
}

public InetAddress getInetAddress() {
	return this.socket.getInetAddress();
}
public InputStream getInputStream() throws IOException {
	InputStream inp = this.socket.getInputStream();
	if(inp != null){
		// Only the first non-null stream builds the wrapper. Later calls return that same wrapper
		// and do not pass it the new stream, unlike getOutputStream.
		if(_inputWrapper == null){
			_inputWrapper = new com.testin.agent.d.c.b.c(this, this.socket.getInetAddress().getHostName(), inp, tracker);
		}	
	}
	return _inputWrapper;
}


public boolean getKeepAlive() throws SocketException {
	return this.socket.getKeepAlive();
}


public InetAddress getLocalAddress() {
	return this.socket.getLocalAddress();
}


public int getLocalPort() {
	return this.socket.getLocalPort();
}

public SocketAddress getLocalSocketAddress() {
	return this.socket.getLocalSocketAddress();
}


public boolean getNeedClientAuth() {
	return this.socket.getNeedClientAuth();
}


public boolean getOOBInline() throws SocketException {
	return this.socket.getOOBInline();
}

public OutputStream getOutputStream() throws IOException {
	OutputStream outp = this.socket.getOutputStream();
	if(outp != null){
		if(_outputWrapper == null){
			_outputWrapper = new com.testin.agent.d.c.b.d(this, this.socket.getInetAddress().getHostName(), outp, tracker);
		}
		else{
			// An existing output wrapper is given the current stream through its a method, so a()
			// keeps seeing the same wrapper object.
			_outputWrapper.a(outp);
		}
	}	
	return _outputWrapper;
}


public int getPort() {
	return this.socket.getPort();
}

public synchronized int getReceiveBufferSize() throws SocketException {
	return this.socket.getReceiveBufferSize();
	
}


public SocketAddress getRemoteSocketAddress() {
	return this.socket.getRemoteSocketAddress();
}


public boolean getReuseAddress() throws SocketException {
	return this.socket.getReuseAddress();
}


@SuppressLint("NewApi")
public SSLParameters getSSLParameters() {
	return this.socket.getSSLParameters();
}


public synchronized int getSendBufferSize() throws SocketException {
	return this.socket.getSendBufferSize();
}


public SSLSession getSession() {
	// Fetching the session restarts the request clock, so the reported time includes any handshake
	// this call starts.
	startTime = System.currentTimeMillis();
	return this.socket.getSession();
}


public int getSoLinger() throws SocketException {
	return this.socket.getSoLinger();
}


public synchronized int getSoTimeout() throws SocketException {
	return this.socket.getSoTimeout();
}


public String[] getSupportedCipherSuites() {
	return this.socket.getSupportedCipherSuites();
}


public String[] getSupportedProtocols() {
	return this.socket.getSupportedProtocols();
}


public boolean getTcpNoDelay() throws SocketException {
	return this.socket.getTcpNoDelay();
}


public int getTrafficClass() throws SocketException {
	return this.socket.getTrafficClass();
}


public boolean getUseClientMode() {
	return this.socket.getUseClientMode();
}


public boolean getWantClientAuth() {
	return this.socket.getWantClientAuth();
}


public boolean isBound() {
	return this.socket.isBound();
}



public boolean isClosed() {
	return this.socket.isClosed();
}


public boolean isConnected() {
	return this.socket.isConnected();
}


public boolean isInputShutdown() {
	return this.socket.isInputShutdown();
}


public boolean isOutputShutdown() {
	return this.socket.isOutputShutdown();
}


public void removeHandshakeCompletedListener(
		HandshakeCompletedListener listener) {
	this.socket.removeHandshakeCompletedListener(listener);
	
}


public void sendUrgentData(int data) throws IOException {
	this.socket.sendUrgentData(data);
	
}


public void setEnableSessionCreation(boolean flag) {
	this.socket.setEnableSessionCreation(flag);
	
}


public void setEnabledCipherSuites(String[] suites) {
	this.socket.setEnabledCipherSuites(suites);
	
}


public void setEnabledProtocols(String[] protocols) {
	this.socket.setEnabledProtocols(protocols);
	
}


public void setKeepAlive(boolean on) throws SocketException {
	this.socket.setKeepAlive(on);
	
}


public void setNeedClientAuth(boolean need) {
	this.socket.setNeedClientAuth(need);
	
}


public void setOOBInline(boolean on) throws SocketException {
	this.socket.setOOBInline(on);
	
}


public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
	this.socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	
}


public synchronized void setReceiveBufferSize(int size) throws SocketException {
	this.socket.setReceiveBufferSize(size);
	
}


public void setReuseAddress(boolean on) throws SocketException {
	this.socket.setReuseAddress(on);
	
}


@SuppressLint("NewApi")
public void setSSLParameters(SSLParameters params) {
	this.socket.setSSLParameters(params);
	
}


public synchronized void setSendBufferSize(int size) throws SocketException {
	this.socket.setSendBufferSize(size);
	
}


public void setSoLinger(boolean on, int linger) throws SocketException {
	this.socket.setSoLinger(on, linger);
	
}


public synchronized void setSoTimeout(int timeout) throws SocketException {
	this.socket.setSoTimeout(timeout);
	
}


public void setTcpNoDelay(boolean on) throws SocketException {
	this.socket.setTcpNoDelay(on);
	
}


public void setTrafficClass(int tc) throws SocketException {
	this.socket.setTrafficClass(tc);
	
}


public void setUseClientMode(boolean mode) {
	this.socket.setUseClientMode(mode);
	
}


public void setWantClientAuth(boolean want) {
	this.socket.setWantClientAuth(want);
	
}


public void shutdownInput() throws IOException {
	this.socket.shutdownInput();
	
}


public void shutdownOutput() throws IOException {
	this.socket.shutdownOutput();
	
}


public void startHandshake() throws IOException {
	this.socket.startHandshake();
	
}
/**
 * Prints as the wrapped socket.
 */
public String toString(){
	return this.socket.toString();
}
}
