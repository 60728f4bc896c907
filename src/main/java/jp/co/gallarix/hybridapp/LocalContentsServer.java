/*
 * Serves files from a document root, plus optional extra absolute directories, over HTTP on the
 * loopback interface. start binds a socket and launches one accept thread for that socket. Each
 * accepted connection runs handle on a bounded pool, which turns connections away when every
 * worker is busy. handle reads one request line, tries the redirect rules first, then maps the
 * path through resolve to a file and writes a single response before closing. suspend and resume
 * close the socket but keep the port for rebinding, and the server's public methods are all
 * synchronized on the instance.
 */
package jp.co.gallarix.hybridapp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 展開済みコンテンツをlocalhostでHTTP配信するサーバ。<br>
 * GETとHEADに応答し、リダイレクト規則と追加パスを扱う。
 */
public final class LocalContentsServer {

	public static final class Builder {
		/** ドキュメントルートの絶対パス。 */
		public String rootPath;
		/** 接続の読み込みタイムアウト (ミリ秒)。 */
		public int timeout;
		/** 同時に処理する接続の最大数。 */
		public int maxConnections;
		/** パスの正規表現と転送先の組 {pattern, destination} のリスト。 */
		public final ArrayList<String[]> redirectRules = new ArrayList<>();
		/** ドキュメントルートの他に、絶対パスのURLで配信するディレクトリ。 */
		public final ArrayList<String> extraPaths = new ArrayList<>();

		public final LocalContentsServer build() {
			return new LocalContentsServer(this);
		}
	}

	private final File root;
	private final int timeout;
	private final ArrayList<String[]> redirectRules;
	private final ArrayList<String> extraPaths;
	private final ThreadPoolExecutor executor;

	private ServerSocket serverSocket;
	/**
	 * Kept after close so resume can rebind the same port; it is 0 until the first successful
	 * start.
	 */
	private int port = 0;
	private boolean suspended = false;

	private LocalContentsServer(Builder builder) {
		root = new File(builder.rootPath);
		timeout = builder.timeout;
		redirectRules = new ArrayList<>(builder.redirectRules);
		extraPaths = new ArrayList<>(builder.extraPaths);
		// Core size 0 with a SynchronousQueue means nothing waits in a queue: each task needs an
		// idle or new thread up to maxConnections, idle threads end after 10 seconds, and an extra
		// task is rejected.
		executor = new ThreadPoolExecutor(0, builder.maxConnections, 10, TimeUnit.SECONDS, new SynchronousQueue<>());
	}

	/**
	 * @param port 待ち受けるポート。0の場合は空いているポート。
	 * @return 待ち受けを始めたポート。
	 */
	public final synchronized int start(int port) throws IOException {
		final ServerSocket socket = new ServerSocket();
		// Must be set before bind so that a port closed moments earlier by suspend can be bound
		// again.
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		serverSocket = socket;
		this.port = socket.getLocalPort();
		suspended = false;
		// The thread gets this socket rather than the field, so its loop ends when this particular
		// socket closes, even if a later start has replaced the field.
		new Thread(() -> accept(socket), "LocalContentsServer").start();
		return this.port;
	}

	public final synchronized void stop() {
		close();
		// Unlike suspend, stop clears the flag, so isSuspended reports false afterwards.
		suspended = false;
	}

	/**
	 * 待ち受けを止める。ポートは{@link #resume()}のために保持する。
	 */
	public final synchronized void suspend() {
		// A server that was never started or is already closed is left alone, so suspended is set
		// only when a live socket was actually closed.
		if (isRunning()) {
			close();
			suspended = true;
		}
	}

	/**
	 * 保持していたポートで待ち受けを再開する。使えない場合は空いているポートを用いる。
	 *
	 * @return 待ち受けを再開したポート。再開できない場合は0。
	 */
	public final synchronized int resume() {
		// The remembered port is tried first, then 0 for any free port; e.g. if 8080 is now taken,
		// start(8080) throws and start(0) returns the port the system picked. Before any start,
		// port is 0, so both tries ask for a free port.
		for (int candidate : new int[] {port, 0}) {
			try {
				return start(candidate);
			} catch (IOException e) {
				// 次の候補を試す
			}
		}
		return 0;
	}

	public final synchronized boolean isRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	public final synchronized boolean isSuspended() {
		return suspended;
	}

	public final synchronized int getPort() {
		return port;
	}

	/**
	 * serverSocket and port are left as they are, so isRunning turns false while resume can still
	 * read the old port.
	 */
	private void close() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// 既に閉じている
		}
	}

	private void accept(ServerSocket socket) {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				if (socket.isClosed()) {
					// 閉じる間際に届いた接続には応答しない
					client.close();
					return;
				}
				try {
					executor.execute(() -> handle(client));
				} catch (RejectedExecutionException e) {
					client.close();
				}
			} catch (IOException e) {
				// accept throws once the socket has been closed, and this is how stop and suspend
				// end the thread.
				return;
			}
		}
	}

	private void handle(Socket client) {
		try (Socket socket = client) {
			// This bounds each blocking read of the request; a value of 0 lets reads wait without
			// limit.
			socket.setSoTimeout(timeout);
			// ISO-8859-1 maps each byte to one char, so reading the request line never fails on
			// decoding.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			// A connection closed before sending a line gives null, which String.valueOf turns
			// into "null"; that splits into one element and ends in the 405 branch.
			String[] request = String.valueOf(in.readLine()).split(" ");
			String header;
			// Headers are read up to the blank line or end of stream and then dropped; none of
			// them affect the response.
			do {
				header = in.readLine();
			} while (header != null && !header.isEmpty());

			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			boolean head = "HEAD".equals(request[0]);
			// Only GET or HEAD with a target passes; e.g. "POST /a HTTP/1.1" gets 405.
			if (request.length < 2 || !(head || "GET".equals(request[0]))) {
				respond(out, "405 Method Not Allowed", "", null, head);
			} else {
				// Only the decoded path is used, so the query and fragment are dropped; a
				// malformed target throws URISyntaxException and the connection closes with no
				// response.
				String path = String.valueOf(new URI(request[1]).getPath());
				String location = redirect(path);
				// Redirect rules win over files: resolve runs only when no rule matches.
				File file = location == null ? resolve(path) : null;
				if (location != null) {
					respond(out, "302 Found", "Location: " + location + "\r\n", null, head);
				} else if (file == null) {
					respond(out, "404 Not Found", "", null, head);
				} else {
					String type = URLConnection.guessContentTypeFromName(file.getName());
					respond(out, "200 OK", "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n", file, head);
				}
			}
			out.flush();
		} catch (IOException | URISyntaxException e) {
			// 接続を閉じる
		}
	}

	private String redirect(String path) {
		for (String[] rule : redirectRules) {
			try {
				// Rules are tried in list order and the first pattern found anywhere in the path
				// wins; find is used rather than matches, so "^/old" matches "/old/page". Each
				// pattern is compiled again on every request.
				if (Pattern.compile(rule[0]).matcher(path).find()) {
					return rule[1];
				}
			} catch (PatternSyntaxException e) {
				// 不正なパターンは無視する
			}
		}
		return null;
	}

	/**
	 * @return パスに対応するファイル。無い場合や配信するディレクトリの外を指す場合はnull。
	 */
	private File resolve(String path) throws IOException {
		File base = root;
		// The first extra directory that prefixes the path becomes the base and its prefix is cut
		// off; e.g. extra path /data/x with request /data/x/a.png gives base /data/x and path
		// /a.png. The added slash keeps /data/xy from matching.
		for (String extraPath : extraPaths) {
			if (path.startsWith(extraPath + "/")) {
				base = new File(extraPath);
				path = path.substring(extraPath.length());
				break;
			}
		}
		File file = new File(base, path);
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		// Canonical paths resolve "..", so a result outside the base fails this check; the base
		// itself fails too, because a separator must follow it.
		boolean inside = file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
		return inside && file.isFile() ? file : null;
	}

	private static void respond(OutputStream out, String status, String headers, File body, boolean head) throws IOException {
		// Bodiless responses send length 0, while HEAD still reports the real file length but
		// writes no bytes.
		long length = body != null ? body.length() : 0;
		// Connection: close matches handle, which closes the socket after this single response.
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		if (body != null && !head) {
			try (InputStream in = new FileInputStream(body)) {
				byte[] buffer = new byte[8192];
				int size;
				while ((size = in.read(buffer)) > 0) {
					out.write(buffer, 0, size);
				}
			}
		}
	}
}
