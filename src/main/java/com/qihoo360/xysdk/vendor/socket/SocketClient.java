/*
 * Runs one TCP connection at a time. connect(), or the accepting constructor, sets running. A
 * connecting thread opens the socket and hands it to runConnection. There a writer thread drains
 * sendQueue and adds heartbeats, while the calling thread reads packets in whatever read strategy
 * the packet helper names. Both loops end by closing the socket, and closed() then reports
 * onDisconnected once for that socket and clears any queued packets. Every delegate call is posted
 * to the main looper, so for each packet begin is seen before end or cancel.
 */
package com.qihoo360.xysdk.vendor.socket;

import android.os.Handler;
import android.os.Looper;

import com.qihoo360.xysdk.vendor.socket.helper.SocketClientAddress;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientReceivingDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientSendingDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketHeartBeatHelper;
import com.qihoo360.xysdk.vendor.socket.helper.SocketPacket;
import com.qihoo360.xysdk.vendor.socket.helper.SocketPacketHelper;
import com.qihoo360.xysdk.vendor.socket.helper.SocketResponsePacket;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A TCP connection that sends and receives packets framed by its SocketPacketHelper and sends
 * heartbeats as its SocketHeartBeatHelper says. Connecting, reading and writing run on their own
 * threads; every delegate is called on the main thread.
 */
public class SocketClient {
	/**
	 * Returned by next() when a read timed out; it can't be confused with -1 at end of stream or
	 * with a byte value 0..255.
	 */
	private static final int TIMEOUT = -2;

	private final SocketClientAddress address;
	private SocketPacketHelper socketPacketHelper = new SocketPacketHelper();
	private SocketHeartBeatHelper heartBeatHelper = new SocketHeartBeatHelper();
	private String charsetName;
	private final List<SocketClientDelegate> delegates = new CopyOnWriteArrayList<>();
	private final List<SocketClientSendingDelegate> sendingDelegates = new CopyOnWriteArrayList<>();
	private final List<SocketClientReceivingDelegate> receivingDelegates = new CopyOnWriteArrayList<>();
	/**
	 * An unbounded queue, filled by sendString and drained only by the writer thread; closed()
	 * empties it so queued packets are not sent on a later connection.
	 */
	private final LinkedBlockingQueue<SocketPacket> sendQueue = new LinkedBlockingQueue<>();
	/**
	 * Every post() runs on the main thread, whichever connection thread posts it, and in the order
	 * posted.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** True from connect() (or accept) until the connection is closed. */
	private volatile boolean running;
	/**
	 * closed() compares against this field to ignore a socket that a newer connect() has replaced.
	 */
	private volatile Socket socket;
	/** The SO_TIMEOUT last set on the socket by the reading thread. */
	private int readTimeout;

	/**
	 * The address starts empty. The IP and port must be set before connect(), or parsing the null
	 * port fails on the connecting thread and only onDisconnected is reported.
	 */
	public SocketClient() {
		address = new SocketClientAddress();
	}

	/** An accepted connection that uses the given settings. */
	protected SocketClient(Socket accepted, String charsetName, SocketPacketHelper packetHelper,
			SocketHeartBeatHelper heartBeatHelper) {
		address = new SocketClientAddress().setRemoteIP(accepted.getInetAddress().getHostAddress())
				.setRemotePortWithInteger(accepted.getPort());
		this.charsetName = charsetName;
		this.socketPacketHelper = packetHelper;
		this.heartBeatHelper = heartBeatHelper;
		socket = accepted;
		// The socket is already connected, so connect() on this instance returns at once.
		running = true;
	}

	public SocketClientAddress getAddress() {
		return address;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public SocketPacketHelper getSocketPacketHelper() {
		return socketPacketHelper;
	}

	public SocketHeartBeatHelper getHeartBeatHelper() {
		return heartBeatHelper;
	}

	public void registerSocketClientDelegate(SocketClientDelegate delegate) {
		delegates.add(delegate);
	}

	public void registerSocketClientSendingDelegate(SocketClientSendingDelegate delegate) {
		sendingDelegates.add(delegate);
	}

	public void registerSocketClientReceiveDelegate(SocketClientReceivingDelegate delegate) {
		receivingDelegates.add(delegate);
	}

	/**
	 * Connects to the address in the background; onConnected follows, or onDisconnected when it fails.
	 * Does nothing while connecting or connected. With the property host.local set, the socket is bound
	 * to that local address first.
	 */
	public synchronized void connect() {
		// The check sits inside the synchronized method, so two concurrent calls can't both start
		// a thread.
		if (running) {
			return;
		}
		// Set before connecting, so sendString already accepts packets; they wait in the queue
		// until the writer thread starts.
		running = true;
		final Socket s = new Socket();
		// Stored before connecting so disconnect() can close this socket and end a pending
		// connect.
		socket = s;
		new Thread("SocketClient-" + address.getRemoteIP()) {
			@Override
			public void run() {
				try {
					String local = System.getProperty("host.local");
					if (local != null) {
						s.bind(new InetSocketAddress(local, 0));
					}
					s.connect(address.getInetSocketAddress(), address.getConnectionTimeout());
				} catch (Exception e) {
					// A failed connect never reports onConnected, only the onDisconnected posted
					// by closed().
					closed(s);
					return;
				}
				// Posted before reading starts, so onConnected reaches the main thread ahead of
				// any packet from this connection.
				post(() -> {
					for (SocketClientDelegate d : delegates) {
						d.onConnected(SocketClient.this);
					}
				});
				runConnection(s);
			}
		}.start();
	}

	/** Closes the connection; onDisconnected follows. */
	public void disconnect() {
		// A local copy, because socket can change on another thread between the check and the
		// close.
		Socket s = socket;
		if (running && s != null) {
			try {
				// Closing makes the blocked read throw, so runConnection ends and its closed()
				// call reports the disconnect; this method reports nothing itself.
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Queues the text, encoded with the charset, as one packet. Ignored when not connected. */
	public void sendString(String message) {
		if (running && message != null) {
			// offer never blocks on the unbounded queue; a null charset falls back to UTF-8.
			sendQueue.offer(new SocketPacket(CharsetUtil.stringToData(message, charsetName != null ? charsetName : "UTF-8"), false));
		}
	}

	/** Called once on the reading thread after the connection is closed and the delegates are told. */
	protected void onClosed() {
	}

	/** Runs the connection: writes from a second thread, reads in this one until the connection ends. */
	protected void runConnection(final Socket s) {
		// A new socket has no SO_TIMEOUT, so the cached value is reset to match before next()
		// compares against it.
		readTimeout = 0;
		Thread writer = new Thread("SocketClient-writer") {
			@Override
			public void run() {
				writeLoop(s);
			}
		};
		writer.start();
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			while (true) {
				// The strategy is read again for every packet, so a change to the helper takes
				// effect at the next packet.
				switch (socketPacketHelper.getReadStrategy()) {
				case AutoReadToTrailer:
					readToTrailer(s, in);
					break;
				case AutoReadByLength:
					readByLength(s, in);
					break;
				default:
					readChunk(s, in);
					break;
				}
			}
		} catch (IOException e) {
			// connection closed, lost or timed out
		} finally {
			// Wakes the writer from its poll wait so it stops promptly; closed() then clears
			// running, which also ends the writer's loop.
			writer.interrupt();
			closed(s);
		}
	}

	private void closed(Socket s) {
		synchronized (this) {
			// Only the first call for the current socket goes on. A call for a socket already
			// replaced by a newer connect() leaves the new connection alone.
			if (!running || socket != s) {
				return;
			}
			running = false;
		}
		try {
			s.close();
		} catch (IOException ignored) {
		}
		sendQueue.clear();
		post(() -> {
			for (SocketClientDelegate d : delegates) {
				d.onDisconnected(SocketClient.this);
			}
		});
		onClosed();
	}

	private void writeLoop(Socket s) {
		try {
			OutputStream out = s.getOutputStream();
			// The first heartbeat is due one interval after the writer starts.
			long nextHeartBeat = System.currentTimeMillis() + heartBeatHelper.getHeartBeatInterval();
			while (running) {
				boolean heartBeat = heartBeatHelper.isSendHeartBeatEnabled();
				// With heartbeats off, the 1000 ms wait lets the loop recheck running at least
				// once a second. An overdue heartbeat skips polling. Example: with a 5000 ms
				// interval and an idle queue, poll returns null after 5000 ms and a heartbeat goes
				// out.
				long wait = heartBeat ? nextHeartBeat - System.currentTimeMillis() : 1000;
				SocketPacket packet = wait > 0 ? sendQueue.poll(wait, TimeUnit.MILLISECONDS) : null;
				// A heartbeat is sent only when no packet was taken. If a packet arrived right at
				// the deadline, the next pass has wait <= 0 and sends the heartbeat without
				// polling.
				if (packet == null && heartBeat && System.currentTimeMillis() >= nextHeartBeat) {
					packet = new SocketPacket(heartBeatHelper.getSendData(), true);
					nextHeartBeat = System.currentTimeMillis() + heartBeatHelper.getHeartBeatInterval();
				}
				if (packet != null) {
					write(s, out, packet);
				}
			}
		} catch (InterruptedException | IOException e) {
			// A failed write or an interrupt closes the socket, which ends the reader and leads to
			// the single onDisconnected.
			disconnect();
		}
	}

	private void write(Socket s, OutputStream out, final SocketPacket packet) throws IOException {
		byte[] bytes = socketPacketHelper.frame(packet.getData());
		// Example: 10000 framed bytes with a segment length of 4096 are written as 4096, 4096 and
		// 1808, with progress reported at 4096, 8192 and 10000.
		int segment = socketPacketHelper.isSendSegmentEnabled() ? socketPacketHelper.getSendSegmentLength() : bytes.length;
		long timeout = socketPacketHelper.getActualSendTimeout();
		long start = System.currentTimeMillis();
		notifySending(packet, 0, -1);
		try {
			for (int off = 0; off < bytes.length; off += segment) {
				int n = Math.min(segment, bytes.length - off);
				out.write(bytes, off, n);
				out.flush();
				notifySending(packet, off + n, bytes.length);
				// The timeout is checked only while bytes remain, so a packet whose last segment
				// completes late still ends normally.
				if (timeout > 0 && System.currentTimeMillis() - start > timeout && off + n < bytes.length) {
					throw new SocketTimeoutException("send timeout");
				}
			}
		} catch (IOException e) {
			// The cancel is reported before rethrowing, so writeLoop then drops the connection.
			notifySending(packet, -1, -1);
			throw e;
		}
		notifySending(packet, bytes.length, 0);
	}

	/** sent -1: cancelled; total -1: begin; total 0: end; else progress. Heartbeats are not reported. */
	private void notifySending(final SocketPacket packet, final int sent, final int total) {
		if (packet.isHeartBeat()) {
			return;
		}
		post(() -> {
			for (SocketClientSendingDelegate d : sendingDelegates) {
				if (sent < 0) {
					d.onSendPacketCancel(SocketClient.this, packet);
				} else if (total < 0) {
					d.onSendPacketBegin(SocketClient.this, packet);
				} else if (total == 0) {
					d.onSendPacketEnd(SocketClient.this, packet);
				} else {
					// Example: 4096 of 10000 bytes sent gives progress 0.4096.
					d.onSendingPacketInProgress(SocketClient.this, packet, (float) sent / total, sent);
				}
			}
		});
	}

	private void readToTrailer(Socket s, InputStream in) throws IOException {
		byte[] header = socketPacketHelper.getReceiveHeaderData();
		byte[] trailer = socketPacketHelper.getReceiveTrailerData();
		seekHeader(s, in, header);
		SocketResponsePacket packet = begin();
		Buffer body = new Buffer();
		while (true) {
			// With no trailer, a packet ends after PACKET_GAP_MS of silence; with a trailer, the
			// receive timeout applies instead.
			int b = next(s, in, trailer.length == 0 ? SocketPacketHelper.PACKET_GAP_MS : socketPacketHelper.getActualReceiveTimeout());
			// When there is no trailer, silence delivers what has arrived so far. An empty body
			// keeps waiting, so an idle connection stays open.
			if (b == TIMEOUT && trailer.length == 0) {
				if (body.size() > 0) {
					deliver(packet, body.head(0));
					return;
				}
				continue;
			}
			if (b < 0) {
				cancel(packet, body.head(0));
				// A timeout while waiting for a trailer ends the whole connection, not just this
				// packet.
				throw b == TIMEOUT ? new SocketTimeoutException("receive timeout") : new EOFException();
			}
			body.write(b);
			if (trailer.length > 0 && body.endsWith(trailer)) {
				deliver(packet, body.head(trailer.length));
				return;
			}
			// With no trailer, seeing the header again means the next packet has begun. Example:
			// header "AB" and body "xyzAB" deliver "xyz" and start a new packet. A body that holds
			// only the header is reset without delivering anything.
			if (trailer.length == 0 && header.length > 0 && body.endsWith(header)) {
				// the next packet has begun
				if (body.size() > header.length) {
					deliver(packet, body.head(header.length));
					packet = begin();
				}
				body.reset();
			}
		}
	}

	private void readByLength(Socket s, InputStream in) throws IOException {
		seekHeader(s, in, socketPacketHelper.getReceiveHeaderData());
		SocketResponsePacket packet = begin();
		byte[] lengthData = readFully(s, in, socketPacketHelper.getReceivePacketLengthDataLength(), packet);
		// The converter turns the length field into the number of body bytes to read; any trailer
		// is counted inside that length.
		int length = socketPacketHelper.getReceivePacketDataLengthConvertor().obtainReceivePacketDataLength(socketPacketHelper, lengthData);
		byte[] data = readFully(s, in, length, packet);
		byte[] trailer = socketPacketHelper.getReceiveTrailerData();
		// The trailer is stripped only if the data actually ends with it; otherwise the data is
		// delivered whole.
		if (trailer.length > 0 && data.length >= trailer.length
				&& Arrays.equals(trailer, Arrays.copyOfRange(data, data.length - trailer.length, data.length))) {
			data = Arrays.copyOf(data, data.length - trailer.length);
		}
		deliver(packet, data);
	}

	private void readChunk(Socket s, InputStream in) throws IOException {
		byte[] buf = new byte[4096];
		// With no framing, each read of up to 4096 bytes becomes one packet, so one message may be
		// split or merged across packets; the read waits with no timeout.
		s.setSoTimeout(readTimeout = 0);
		int n = in.read(buf);
		if (n < 0) {
			throw new EOFException();
		}
		deliver(begin(), Arrays.copyOf(buf, n));
	}

	/** Skips bytes until the header has been read (at once when it is empty). */
	private void seekHeader(Socket s, InputStream in, byte[] header) throws IOException {
		// A sliding window of the last header.length bytes. Example: header "AB" and stream "xAB"
		// fill "xA", then shift to "AB" and stop. An empty header ends the loop at once.
		byte[] window = new byte[header.length];
		int n = 0;
		while (n < header.length || !Arrays.equals(window, header)) {
			int b = next(s, in, 0);
			if (b < 0) {
				throw new EOFException();
			}
			if (n < window.length) {
				window[n++] = (byte) b;
			} else {
				System.arraycopy(window, 1, window, 0, window.length - 1);
				window[window.length - 1] = (byte) b;
			}
		}
	}

	private byte[] readFully(Socket s, InputStream in, int length, SocketResponsePacket packet) throws IOException {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			int b = next(s, in, socketPacketHelper.getActualReceiveTimeout());
			if (b < 0) {
				// The cancel carries only the bytes received before the failure.
				cancel(packet, Arrays.copyOf(data, i));
				throw b == TIMEOUT ? new SocketTimeoutException("receive timeout") : new EOFException();
			}
			data[i] = (byte) b;
		}
		return data;
	}

	/** The next byte, -1 at the end of the stream, TIMEOUT when none came within timeout ms (0 = wait). */
	private int next(Socket s, InputStream in, int timeout) throws IOException {
		// setSoTimeout is called only when the value changes, not once per byte.
		if (readTimeout != timeout) {
			s.setSoTimeout(timeout);
			readTimeout = timeout;
		}
		try {
			return in.read();
		} catch (SocketTimeoutException e) {
			return TIMEOUT;
		}
	}

	private SocketResponsePacket begin() {
		// The packet keeps the charset in effect when its header was read.
		final SocketResponsePacket packet = new SocketResponsePacket(charsetName);
		post(() -> {
			for (SocketClientReceivingDelegate d : receivingDelegates) {
				d.onReceivePacketBegin(SocketClient.this, packet);
			}
		});
		return packet;
	}

	private void deliver(final SocketResponsePacket packet, byte[] data) {
		packet.setData(data);
		// Heartbeats are still delivered, but flagged so delegates can tell them apart.
		packet.setHeartBeat(heartBeatHelper.isReceiveHeartBeatPacket(packet));
		post(() -> {
			for (SocketClientReceivingDelegate d : receivingDelegates) {
				d.onReceivePacketEnd(SocketClient.this, packet);
			}
			for (SocketClientDelegate d : delegates) {
				d.onResponse(SocketClient.this, packet);
			}
		});
	}

	private void cancel(final SocketResponsePacket packet, byte[] data) {
		packet.setData(data);
		post(() -> {
			for (SocketClientReceivingDelegate d : receivingDelegates) {
				d.onReceivePacketCancel(SocketClient.this, packet);
			}
		});
	}

	private void post(Runnable r) {
		mainHandler.post(r);
	}

	/** Growing byte buffer that can test its end. */
	private static class Buffer extends ByteArrayOutputStream {
		/**
		 * Reads ByteArrayOutputStream's protected buf and count directly, without copying the
		 * content.
		 */
		boolean endsWith(byte[] tail) {
			if (count < tail.length) {
				return false;
			}
			for (int i = 0; i < tail.length; i++) {
				if (buf[count - tail.length + i] != tail[i]) {
					return false;
				}
			}
			return true;
		}

		/** The content without its last cut bytes. */
		byte[] head(int cut) {
			// head(0) returns a copy of the whole content.
			return Arrays.copyOf(buf, count - cut);
		}
	}
}
