/*
 * Runs either end of a CMX link over a SocketChannel. One reader thread per socket parses
 * envelopes. Replies go into replies_, where the single waiting request polls for them; requests
 * and one-way messages run on the reader thread in the processor they name. All writes pass
 * through the synchronized flush, so replies, requests and queued messages are written one at a
 * time. A reconnect opens a new socket, starts a new reader and renegotiates every processor that
 * had a version.
 */
package com.ibm.pdq.cmx.internal.core;

import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One end of a CMX connection. A reader thread takes the envelopes off the socket: replies go to
 * the waiting request, requests and messages go to the processor they name. The client end opens
 * the socket itself; the server end is given the accepted socket.
 */
public class ConnectionImpl implements CMXConnection
{
	// how long a request waits for its reply
	private static final long REPLY_TIMEOUT_MILLIS = 30000;

	// the processors this end serves, by name; the core processor is always among them
	Map<String, Processor> supportedProcessors_ = new ConcurrentHashMap<String, Processor>();

	// the versions negotiated for the processors, by name
	Map<String, Integer> connectedProcessorVersions_ = new ConcurrentHashMap<String, Integer>();

	/**
	 * Registered in both constructors before the reader starts, so core requests from the far end
	 * can be handled at once.
	 */
	private CoreProcessor coreProcessor_ = new CoreProcessor();
	private String host_;
	private int port_;
	private String uid_ = UUID.randomUUID().toString();
	/**
	 * Volatile because reconnect replaces it while the reader and the senders read it. Each reader
	 * compares its own channel with this one to tell whether it has been superseded.
	 */
	private volatile SocketChannel socketChannel_;
	private volatile boolean closed_ = false;
	private Request request_ = new Request(this);
	private Reply reply_ = new Reply(this);
	// one request at a time waits for a reply
	private Object requestLock_ = new Object();
	/**
	 * Filled by the reader thread and drained by the one request that holds requestLock_.
	 */
	private BlockingQueue<Message> replies_ = new LinkedBlockingQueue<Message>();
	private List<CMXConnectionEventListener> listeners_ = new CopyOnWriteArrayList<CMXConnectionEventListener>();
	private ExecutorService sender_;
	private DataLogger logger_ = Log.getGlobalLogger();

	/**
	 * opens the client end to host:port
	 */
	public ConnectionImpl(String host, int port) throws IOException
	{
		host_ = host;
		port_ = port;
		supportedProcessors_.put(coreProcessor_.getProcessorName(), coreProcessor_);
		open();
	}

	/**
	 * the server end of an accepted socket, serving the given processors
	 */
	public ConnectionImpl(SocketChannel acceptedChannel, Processor... processors)
	{
		InetSocketAddress remote = (InetSocketAddress) acceptedChannel.socket().getRemoteSocketAddress();
		// getHostString gives the name or literal address without a reverse lookup, and getUrl
		// then names the far end.
		host_ = remote.getHostString();
		port_ = remote.getPort();
		supportedProcessors_.put(coreProcessor_.getProcessorName(), coreProcessor_);
		for (Processor processor : processors)
			supportedProcessors_.put(processor.getProcessorName(), processor);
		socketChannel_ = acceptedChannel;
		startReader(acceptedChannel);
	}

	private void open() throws IOException
	{
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(host_, port_));
		socketChannel_ = channel;
		// Drops any reply or end marker left by an earlier socket, so the next request cannot take
		// it as its own.
		replies_.clear();
		startReader(channel);
	}

	private void startReader(final SocketChannel channel)
	{
		Thread reader = new Thread(new Runnable() {
			public void run()
			{
				readLoop(channel);
			}
		});
		reader.setDaemon(true);
		reader.setName("cmxreader:" + getUrl());
		reader.start();
	}

	private void readLoop(SocketChannel channel)
	{
		try
		{
			for (;;)
			{
				// Reads until the socket fails or closes. Requests and messages are handled on
				// this thread, so a slow processor delays every later envelope, replies included.
				Message message = reply_.parseReply();
				if (reply_.type_ == Request.TYPE_REPLY)
					replies_.offer(message);
				else
					dispatch(message, reply_.type_);
			}
		}
		catch (IOException e)
		{
			if (logger_ != null)
				logger_.logMonitorMessage(this, "readLoop", "connection " + getUrl() + " ended: " + e.getMessage());
		}
		// A reader whose socket was already replaced by reconnect leaves quietly, so it neither
		// wakes the new socket's request nor reports a drop.
		if (channel != socketChannel_)
			return;
		// a request still waiting gets an empty reply instead of waiting for the timeout
		replies_.offer(new Message(null, ByteBuffer.allocate(0)));
		// close sets closed_ first, so only a drop that was not caused locally reaches the
		// listeners.
		if (!closed_)
		{
			for (CMXConnectionEventListener listener : listeners_)
				listener.connectionClosed(this);
		}
	}

	private void dispatch(Message message, int type) throws IOException
	{
		Processor processor = supportedProcessors_.get(message.getProcessorName());
		// Every request gets exactly one reply: error code 1 for an unknown processor and 2 for a
		// failed or empty result, so the far end's request does not run into its timeout.
		if (type == Request.TYPE_REQUEST)
		{
			Message reply;
			if (processor == null)
				reply = CoreProcessor.createErrorReply("processor not supported: " + message.getProcessorName(), 1);
			else
			{
				try
				{
					reply = processor.processRequest(message, this);
					if (reply == null)
						reply = CoreProcessor.createErrorReply("no reply from processor: " + message.getProcessorName(), 2);
				}
				catch (RuntimeException e)
				{
					reply = CoreProcessor.createErrorReply(String.valueOf(e.getMessage()), 2);
				}
			}
			flush(reply, Request.TYPE_REPLY);
		}
		else if (processor != null)
		{
			try
			{
				// A one-way message for an unknown processor is dropped. A failure is logged so
				// that the reader keeps running.
				processor.processAsynchronousMessage(message, this);
			}
			catch (Exception e)
			{
				if (logger_ != null)
					logger_.logTrappedMonitoringException(this, "dispatch", e, "message for " + message.getProcessorName() + " failed");
			}
		}
	}

	private synchronized void flush(Message message, byte type) throws IOException
	{
		SocketChannel channel = socketChannel_;
		if (channel == null || !channel.isOpen())
			throw new IOException("connection is closed: " + getUrl());
		request_.flushMessage(message, channel, type);
	}

	/**
	 * sends a request and waits for its reply
	 */
	private Message sendRequest(Message request) throws IOException
	{
		// A lock separate from this object's own, so a request that waits up to 30 seconds for its
		// reply does not hold up flush.
		synchronized (requestLock_)
		{
			return sendRequestLocked(request);
		}
	}

	private Message sendRequestLocked(Message request) throws IOException
	{
		// Discards replies left over from an earlier request that timed out, so this request reads
		// only its own reply.
		replies_.clear();
		flush(request, Request.TYPE_REQUEST);
		Message reply;
		try
		{
			reply = replies_.poll(REPLY_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException("interrupted waiting for a reply");
		}
		// null means the 30 second wait ran out. A null processor name is the empty marker that
		// readLoop adds when the socket ends.
		if (reply == null || reply.getProcessorName() == null)
			throw new IOException("no reply from " + getUrl());
		return reply;
	}

	public int connectToProcessor(Processor processor) throws Exception
	{
		// Registered before the request so the far end can address the processor as soon as it
		// answers. It stays registered even if negotiation fails.
		supportedProcessors_.put(processor.getProcessorName(), processor);
		Message reply = sendRequest(coreProcessor_.createConnectToProcessorRequest(processor));
		coreProcessor_.checkForError(reply);
		int version = coreProcessor_.parseConnectReply(reply);
		// Only positive versions are recorded, so -1 (unsupported) and 0 both read back as -1
		// later and are skipped by reconnect.
		if (version > 0)
			connectedProcessorVersions_.put(processor.getProcessorName(), Integer.valueOf(version));
		return version;
	}

	public int getNegotiatedProcessorVersion(String processorName)
	{
		Integer version = connectedProcessorVersions_.get(processorName);
		return version == null ? -1 : version.intValue();
	}

	public void sendMessage(Message message) throws IOException
	{
		flush(message, Request.TYPE_MESSAGE);
	}

	public synchronized void queueMessage(final Message message)
	{
		// Created under this object's lock, so only one executor exists. Its single thread keeps
		// queued messages in order, and a send failure is logged instead of reported to the
		// caller.
		if (sender_ == null)
		{
			sender_ = Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, "cmxsender:" + getUrl());
				thread.setDaemon(true);
				return thread;
			});
		}
		sender_.execute(new Runnable() {
			public void run()
			{
				try
				{
					sendMessage(message);
				}
				catch (IOException e)
				{
					if (logger_ != null)
						logger_.logTrappedMonitoringException(ConnectionImpl.this, "queueMessage", e, "queued message not sent");
				}
			}
		});
	}

	public boolean isConnected()
	{
		SocketChannel channel = socketChannel_;
		return !closed_ && channel != null && channel.isOpen() && channel.isConnected();
	}

	public synchronized void reconnect() throws IOException
	{
		// Closing the old socket ends its reader. closed_ is cleared so that a later drop of the
		// new socket reaches the listeners again.
		closeChannel();
		closed_ = false;
		open();
		// the far end keeps no state across connections, so the processors are negotiated again
		for (String name : connectedProcessorVersions_.keySet())
		{
			try
			{
				connectToProcessor(supportedProcessors_.get(name));
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	public void close()
	{
		closed_ = true;
		// Called before this object's lock is taken. getSharedConnection holds the factory's lock
		// while calling reconnect, so taking the two locks in the opposite order here could
		// deadlock.
		CMXConnectionFactory.removeSharedConnection(this);
		synchronized (this)
		{
			closeChannel();
			if (sender_ != null)
			{
				// shutdown still lets queued tasks run, but the socket is already closed, so their
				// sends fail and are logged.
				sender_.shutdown();
				sender_ = null;
			}
		}
	}

	private void closeChannel()
	{
		SocketChannel channel = socketChannel_;
		if (channel != null)
		{
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	public SocketChannel getSocketChannel()
	{
		return socketChannel_;
	}

	public String getUrl()
	{
		return host_ + ":" + port_;
	}

	public String getUID()
	{
		return uid_;
	}

	public void addConnectionEventListner(CMXConnectionEventListener listener)
	{
		if (!listeners_.contains(listener))
			listeners_.add(listener);
	}

	public void removeConnectionEventListner(CMXConnectionEventListener listener)
	{
		listeners_.remove(listener);
	}
}
