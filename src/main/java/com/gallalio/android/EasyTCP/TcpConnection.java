package com.gallalio.android.EasyTCP;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One TCP session at a time, either accepted on the listening port or opened with connect.
 * Events go to the handler as messages: 1 state (arg1: 0 none, 1 listening, 2 connecting,
 * 3 connected), 2 data received, 3 data sent, 4 peer details, 5 closed by the peer or an error,
 * 6 connect failed, 7 toast text. Every socket has its own thread, which reports only while the
 * socket is still the current one, so a socket dropped from this side stays silent.
 */
class TcpConnection {

	private final Handler handler;
	private ServerSocket server;	// listening socket, only while no session is up or connecting
	private Socket socket;			// session being connected (state 2) or connected (state 3)
	private int state = 0, port = 1234, bytesSent, bytesReceived;
	private boolean autoAccept;

	TcpConnection(Handler handler) {
		this.handler = handler;
	}

	public synchronized int getState() { return state; }
	public synchronized int getPort() { return port; }
	public synchronized int getBytesSent() { return bytesSent; }
	public synchronized int getBytesReceived() { return bytesReceived; }

	/** Takes effect on the next setAutoAccept or when the session ends. */
	public synchronized void setPort(int port) { this.port = port; }

	public synchronized void setAutoAccept(boolean on) {
		autoAccept = on;
		if(on) {
			if(socket == null) listen();
		} else {
			closeServer();
			if(state == 1) setState(0);
		}
	}

	public synchronized void connect(final String host, final int port) {
		final boolean wasConnected = state == 3;
		closeSocket();
		closeServer();
		if(wasConnected) setState(0);
		final Socket s = new Socket();
		socket = s;
		setState(2);
		new Thread(new Runnable() {
			public void run() {
				try {
					s.connect(new InetSocketAddress(host, port), 10000);
				} catch (Exception e) {	// also a bad port or a cancel (socket closed)
					synchronized(TcpConnection.this) {
						if(socket != s) return;
						closeSocket();
						send(6, 0, null);
						goIdle();
					}
					return;
				}
				synchronized(TcpConnection.this) {
					if(socket != s) close(s);
					else connected(s, true);
				}
			}
		}, "TcpConnect").start();
	}

	public synchronized void cancelConnecting() {
		if(state == 2) disconnect();
	}

	/**
	 * Ends the session (or the connect under way) from this side: state 0 but no closed event,
	 * then back to listening.
	 */
	public synchronized void disconnect() {
		if(socket == null) return;
		final boolean wasConnected = state == 3;
		closeSocket();
		if(wasConnected) setState(0);
		goIdle();
	}

	/** Ends everything for good and without further messages. */
	public synchronized void stopAll() {
		autoAccept = false;
		closeSocket();
		closeServer();
		state = 0;
	}

	/** Writes on the calling thread. Returns the bytes written, 0 or -1 when nothing was. */
	public int write(byte[] data) {
		final Socket s;
		synchronized(this) {
			if(state != 3 || socket == null) return 0;
			s = socket;
		}
		try {
			final OutputStream out = s.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException e) {
			return -1;
		}
		synchronized(this) {
			if(socket == s) bytesSent += data.length;
		}
		send(3, data.length, data);
		return data.length;
	}

	// Everything below runs with the lock held, except the thread bodies.

	private void setState(int newState) {
		state = newState;
		send(1, newState, null);
	}

	private void send(int what, int arg1, Object obj) {
		send(handler.obtainMessage(what, arg1, 0, obj), null);
	}

	private void send(Message msg, Bundle data) {
		if(data != null) msg.setData(data);
		msg.sendToTarget();
	}

	private void toast(String text) {
		final Bundle data = new Bundle();
		data.putString("toast", text);
		send(handler.obtainMessage(7), data);
	}

	/** No session: listen again if accepting, otherwise state 0. */
	private void goIdle() {
		if(autoAccept) listen();
		else if(state != 0) setState(0);
	}

	/** Binds the port unless already listening on it, and accepts one peer in a thread. */
	private void listen() {
		if(server != null && server.getLocalPort() == port) {
			if(state != 1) setState(1);
			return;
		}
		closeServer();
		ServerSocket bound = null;
		for(int tries = 1; bound == null; tries++) {
			try {
				bound = new ServerSocket();
				bound.setReuseAddress(true);
				bound.bind(new InetSocketAddress(port));
			} catch (Exception e) {	// port in use, bad port number, ...
				if(bound != null) close(bound);
				bound = null;
				// A listening socket closed while its thread waits in accept holds the port
				// until that thread wakes up, so a port in use is tried again for a while.
				if(!(e instanceof BindException) || tries == 50) {
					toast("Cannot listen on port " + port + ": " + e.getMessage());
					setState(0);
					return;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
				}
			}
		}
		final ServerSocket ss = bound;
		server = ss;
		setState(1);
		new Thread(new Runnable() {
			public void run() {
				Socket s = null;
				try {
					s = ss.accept();
				} catch (IOException e) {
				}
				synchronized(TcpConnection.this) {
					if(server != ss || socket != null) {
						if(s != null) close(s);
						return;
					}
					closeServer();	// one peer at a time
					if(s != null) {
						connected(s, false);
					} else {
						toast("Stopped listening on port " + port);
						setState(0);
					}
				}
			}
		}, "TcpAccept").start();
	}

	/** Reports the peer, enters state 3 and starts reading. */
	private void connected(final Socket s, boolean initiative) {
		socket = s;
		bytesSent = bytesReceived = 0;
		final Bundle data = new Bundle();
		data.putString("remote_addr", s.getInetAddress().getHostAddress());
		data.putString("remote_port", String.valueOf(s.getPort()));
		data.putBoolean("is_initiative", initiative);
		send(handler.obtainMessage(4), data);
		setState(3);
		new Thread(new Runnable() {
			public void run() {
				final byte[] buffer = new byte[4096];
				try {
					final InputStream in = s.getInputStream();
					int n;
					while((n = in.read(buffer)) >= 0) {
						final byte[] chunk = new byte[n];
						System.arraycopy(buffer, 0, chunk, 0, n);
						synchronized(TcpConnection.this) {
							if(socket != s) return;
							bytesReceived += n;
							send(2, n, chunk);
						}
					}
				} catch (IOException e) {
				}
				synchronized(TcpConnection.this) {
					if(socket != s) return;	// dropped from this side
					closeSocket();
					setState(0);
					send(5, 0, null);
					goIdle();
				}
			}
		}, "TcpReader").start();
	}

	private void closeSocket() {
		if(socket != null) close(socket);
		socket = null;
	}

	private void closeServer() {
		if(server != null) close(server);
		server = null;
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
