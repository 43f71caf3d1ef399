package com.mirivo.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in, not a device: the part the plain stand-in devices in stubs/ share. It listens on a
 * loopback TCP port and serves each connection on its own thread. Every device here frames its
 * packets the same way: four header bytes, the last two the data length big-endian, then the data.
 */
public abstract class StandIn implements Closeable {
	private ServerSocket mServer;
	private final List<Socket> mSockets = new ArrayList<Socket>();

	/**
	 * Serves one connection until its stream ends.
	 */
	protected abstract void serve(InputStream in, OutputStream out) throws IOException;

	/**
	 * Listens on the loopback port; 0 takes a free one.
	 */
	public StandIn listen(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		start(new Runnable() {
			@Override
			public void run() {
				try {
					for (;;) {
						final Socket socket = mServer.accept();
						synchronized (mSockets) {
							mSockets.add(socket);
						}
						start(new Runnable() {
							@Override
							public void run() {
								try {
									serve(socket.getInputStream(), socket.getOutputStream());
								} catch (IOException e) {
									// The connection has ended.
								}
							}
						});
					}
				} catch (IOException e) {
					// The stand-in is closed.
				}
			}
		});
		return this;
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		mServer.close();
		synchronized (mSockets) {
			for (Socket socket : mSockets)
				socket.close();
		}
	}

	protected static void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Reads one packet, header and data; null when the stream ends before it starts.
	 */
	protected static byte[] readFrame(InputStream in) throws IOException {
		byte[] header = new byte[4];
		if (!readFully(in, header, 0, 4))
			return null;
		byte[] frame = new byte[4 + ((header[2] & 0xFF) << 8) + (header[3] & 0xFF)];
		System.arraycopy(header, 0, frame, 0, 4);
		if (!readFully(in, frame, 4, frame.length - 4))
			throw new IOException("The packet is cut short");
		return frame;
	}

	private static boolean readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		for (int end = off + len; off < end;) {
			int nbr = in.read(b, off, end - off);
			if (nbr < 0)
				return false;
			off += nbr;
		}
		return true;
	}

	/**
	 * Builds a packet: two header bytes, the data length big-endian, the data.
	 */
	protected static byte[] frame(int b0, int b1, byte[] data) {
		byte[] frame = new byte[4 + data.length];
		frame[0] = (byte) b0;
		frame[1] = (byte) b1;
		frame[2] = (byte) (data.length >> 8);
		frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		return frame;
	}

	/**
	 * Listens on the port given first on the command line and says which it is, so that a caller
	 * that passes 0 learns the free port taken.
	 */
	protected static void run(StandIn standIn, String[] args) throws Exception {
		standIn.listen(Integer.parseInt(args[0]));
		System.out.println("listening on port " + standIn.getPort());
		Thread.currentThread().join();
	}
}
