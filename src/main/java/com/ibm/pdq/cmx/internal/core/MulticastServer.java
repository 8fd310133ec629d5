/*
 * Answers discovery datagrams on a multicast group by sending back a fixed JSON array that names
 * this controller's service URL. startServer runs the loop on a daemon thread, which opens the
 * socket on the given port, joins the group and answers each multicastclient request whose key is
 * absent or registered with the controller. shutDown closes the socket, which makes the blocked
 * receive fail and ends the thread; startServer may then start a new one.
 */
package com.ibm.pdq.cmx.internal.core;

import com.ibm.pdq.cmx.internal.controller.ControllerServerImpl;
import com.ibm.pdq.cmx.internal.json4j.JSONArray;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastServer
{
	// tracing support
	private DataLogger logger_ = Log.getGlobalLogger();
		
	String slpServiceURL_;
	
	// SLP multicast address
	final String ADDRESS="239.255.255.253";
	
	// the multicast socket
	MulticastSocket socket_;
	
	// the SLP port number
	int port_;
	
	// time to live for multicast datagrams
	int ttl_;
				
	private String jsonURL_;
	
	// the parent controller server
	private ControllerServerImpl controller_;
		
	Thread thread_;
	private Runnable runnable_=new MulticastServerRunnable();	
	
	public MulticastServer(String slpServiceURL, int port, ControllerServerImpl controller)
	{		
		slpServiceURL_=slpServiceURL;
		port_=port;		
		controller_=controller;
		
		initializeMulticastTtl();
		
		// The reply is built once, as ["multicastserver", url]; the URL is placed between quotes
		// without escaping, so it must not itself contain quotes or backslashes.
		jsonURL_="[\"multicastserver\",\""+slpServiceURL_+"\"]"; 
	}//MulticastServer
	
	private void initializeMulticastTtl()
	{
		// Read once at construction and applied to the socket when the listener thread starts.
		ttl_=DataProperties.getPropertyInteger(null, "pdq.cmx.multicastTimeToLive");
	}
	
	public void startServer()
	{
		if(logger_!=null)
			logger_.enter(this, "startServer", port_);
		// A new thread is created only when none exists or the last one has ended, so repeated
		// calls do not start a second listener.
		if(thread_==null||!thread_.isAlive())
		{
			thread_=new Thread(runnable_);
			thread_.setDaemon(true);
			thread_.setName("multicastserver:"+DataLogger.getShortName(this));
			thread_.start();
		}//if		
		if(logger_!=null)
			logger_.exit(this, "startServer", null);
	}//startServer
	
	public void shutDown()
	{
		if(logger_!=null)
			logger_.enter(this, "shutDown");
		if(socket_!=null)
			socket_.close();
		// Clearing the thread lets the next startServer start a fresh listener.
		thread_=null;
		if(logger_!=null)
			logger_.exit(this, "shutDown", null);
	}//shutDown
	
	public boolean isMulticastServiceActive()
	{
		// False before the thread has opened the socket and after shutDown has closed it.
		return socket_!=null ? !socket_.isClosed() : false;
	}//isMulticastServiceActive
	
	protected void finalize() throws Throwable
	{
		super.finalize();
		shutDown();
	}//finalize
	
	class MulticastServerRunnable implements Runnable
	{
		public void run()
		{			
			if(logger_!=null)
				logger_.logConfigHighVis(this, "run", "pureQuery controller SLP service started on port: "+port_+" advertising: "+jsonURL_);
			
			try
			{
		          // If the socket cannot be opened, the thread ends with a runtime exception and
		          // no discovery requests are answered.
		          socket_ = new MulticastSocket(port_);
			}//try
			catch (IOException e1)
			{
				throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, e1.getMessage(), e1, 10642);
			}//catch
			
	        try
	        {
				socket_.setTimeToLive(ttl_);
	            InetAddress group = InetAddress.getByName(ADDRESS);	            
	            socket_.joinGroup(group);
	      
	            // receive request messages
	            for (;;)
	            {
	                // Datagrams longer than 300 bytes are cut to the buffer size on receive.
	                byte[] buf = new byte[300];
	                DatagramPacket recv = new DatagramPacket(buf, buf.length);
	                socket_.receive(recv);
	                String s=new String(recv.getData(),recv.getOffset(),recv.getLength(),"UTF-8");
	                if(s!=null)
	                {
	                	try
	                	{
		                	// Any parse or format error in one datagram is caught below and
		                	// logged, so one bad request does not stop the loop.
		                	JSONArray json=(JSONArray)JSONArray.parse(s);
		                	String type=json.get(0).toString();
		                	if(type.equals("multicastclient"))
		                	{
		                		if(logger_!=null)
		                			logger_.logConfigHighVis(this, "run", "pureQuery SLP service received a discovery request from client: "+recv.getAddress().getHostAddress()+" message: "+s);
	                		                		
		                		// only reply when no key is given or the key is registered here
		                		String lookupKey=json.get(1)==null ? null : json.get(1).toString();
		                		// For example, a request of ["multicastclient", null] always gets
		                		// a reply, while one naming a key missing from the controller's
		                		// registry gets none.
		                		if(lookupKey==null||controller_.processor_.registry_.containsKey(lookupKey))
		                		{	                		                		
		                			String msg = jsonURL_;
			        				byte[] bytes = msg.getBytes("UTF-8");
			                		// The reply goes to the whole group on the same port rather
			                		// than to the sender alone, so this socket may receive it too;
			                		// its loop skips it because the type is not multicastclient.
			                		DatagramPacket sent = new DatagramPacket(bytes, bytes.length,group,port_);
		                		
			                		if(logger_!=null)
			                			logger_.logConfigHighVis(this, "run", "pureQuery SLP service is replying to a discovery request with message: "+jsonURL_);
		                		                		
			                		socket_.send(sent);	               
		                		}//if
		                	}//if
	                	}//try
	                	catch (Exception ex)
	                	{
	                		if(logger_!=null)
	                			logger_.logTrappedMonitoringException(this, "run", ex, "error processing discovery request");
	                	}//catch
	                }//if
	            }//for
	        }//try        
	        catch (Throwable e)
	        {
	        	// Reached when shutDown closes the socket and receive fails, or on any other
	        	// failure; the thread then ends.
	        	if(logger_!=null)
	        		logger_.logTrappedMonitoringException(this, "run", e, "error running multicast server");
	        }//catch
		}//run
	}//MulticastServerRunnable
}//MulticastServer
