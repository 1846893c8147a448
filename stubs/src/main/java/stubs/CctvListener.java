package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import oblafen.framework.Consts;

/**
 * Small replacement for the CCTV recorder (a device that can't be had here): a TCP listener on
 * 127.0.0.1 that accepts connections, reads each until the sender closes it, decodes the bytes with
 * Consts.KR_CHARSET and keeps (and prints) every line of it as one message.
 */
public class CctvListener {
	private final ServerSocket socket;
	private final List<String> messages = new ArrayList<>();
	private int connections;

	/** Port 0 = a free port. */
	public static CctvListener start(int port) throws IOException {
		return new CctvListener(port);
	}

	private CctvListener(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::accept, "cctv-listener");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** The messages received so far, oldest first. */
	public synchronized List<String> messages() {
		return new ArrayList<>(messages);
	}

	/** The number of connections that have been read to their end. */
	public synchronized int connections() {
		return connections;
	}

	/** Waits until at least n messages have arrived; false after timeoutMillis. */
	public synchronized boolean await(int n, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (messages.size() < n) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) return false;
			wait(left);
		}
		return true;
	}

	public synchronized void clear() {
		messages.clear();
		connections = 0;
	}

	/** Closes the listener (the recorder is then down: connections are refused). */
	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// closed
		}
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				Thread reader = new Thread(() -> read(client), "cctv-connection");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void read(Socket client) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (client; InputStream in = client.getInputStream()) {
			client.setSoTimeout(10000);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) >= 0; ) data.write(buffer, 0, n);
		} catch (SocketTimeoutException e) {
			// keep what arrived
		} catch (IOException e) {
			// keep what arrived
		}
		try {
			received(data.toString(Consts.KR_CHARSET));
		} catch (IOException e) {
			received(data.toString());
		}
	}

	private synchronized void received(String text) {
		connections++;
		for (String message : text.split("\r\n|\n|\r")) {
			if (message.isEmpty()) continue;
			messages.add(message);
			System.out.println("[CCTV] " + message);
		}
		notifyAll();
	}
}
