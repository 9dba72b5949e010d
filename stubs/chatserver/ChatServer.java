// Replacement for the app's chat server (the real one can't be had): HTTP and WebSocket on one port of 127.0.0.1.
// It relays msg: frames between connected users, keeps them for users who are offline and hands them over
// as one bsg: frame on connect, gives each session a user id, stores uploaded voice notes, and serves the
// files of its folder (version.xml, the apk, the uploads).
package chatserver;

import fi.iki.elonen.NanoWSD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer extends NanoWSD {
	private static final Pattern MESSAGE = Pattern.compile("([^-]*)-(.*)-([^-]*)-([^-]*-[^-]*-[^-]*)");
	private final File dir;
	private final Map<String, User> online = new ConcurrentHashMap<>();
	private final Map<String, List<String>> kept = new ConcurrentHashMap<>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger lastId = new AtomicInteger(1000);

	public ChatServer(int port, File dir) {
		super("127.0.0.1", port);
		this.dir = dir;
	}

	public void start() throws IOException {
		start(0, true);
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new User(handshake);
	}

	@Override
	protected Response serveHttp(IHTTPSession session) {
		String uri = session.getUri();
		try {
			if (uri.equals("/govapp/getusrid.php")) {
				String id = session.getCookies().read("usrid");
				if (id != null && sessions.contains(id)) {
					return json("usrid", id);
				}
				id = String.valueOf(lastId.incrementAndGet());
				sessions.add(id);
				Response response = json("usrid", id);
				response.addHeader("Set-Cookie", "usrid=" + id + "; Path=/");
				return response;
			}
			if (uri.equals("/govapp/androidmp3upldsvr.php")) {
				Map<String, String> files = new HashMap<>();
				session.parseBody(files);
				String name = new File(session.getParameters().get("uploadfile").get(0)).getName();
				File stored = new File(dir, "govapp/audio/" + name);
				stored.getParentFile().mkdirs();
				String upload = files.get("uploadfile");
				Files.write(stored.toPath(), upload.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(upload)));
				return json("audiofile", "audio/" + name);
			}
			File file = new File(dir, uri);
			if (file.isFile()) {
				return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
						new FileInputStream(file), file.length());
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
		} catch (IOException | ResponseException ex) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, ex.toString());
		}
	}

	private static Response json(String key, String value) {
		return newFixedLengthResponse(Response.Status.OK, "application/json",
				"{\"" + key + "\": \"" + value + "\"}");
	}

	// sends the frame when the user is connected; false when not
	private boolean deliver(String to, String frame) {
		User user = online.get(to);
		try {
			if (user != null) {
				user.send(frame);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return user != null;
	}

	class User extends WebSocket {
		private final String id;

		User(IHTTPSession handshake) {
			super(handshake);
			id = handshake.getUri().substring(1);
		}

		@Override
		protected void onOpen() {
			online.put(id, this);
			List<String> messages = kept.get(id);
			if (messages != null) {
				synchronized (messages) {
					deliver(id, "bsg:" + String.join("!", messages));
				}
			}
		}

		@Override
		protected void onMessage(WebSocketFrame frame) {
			String text = frame.getTextPayload();
			if (text.startsWith("msg:")) {
				// msg:<from>-<text>-<to>-<yyyy-MM-dd HH:mm:ss>; the text may hold hyphens
				Matcher parts = MESSAGE.matcher(text.substring(4));
				if (parts.matches() && !deliver(parts.group(3), text)) {
					List<String> messages = kept.computeIfAbsent(parts.group(3), k -> new ArrayList<>());
					synchronized (messages) {
						messages.add(parts.group(1) + "_" + parts.group(2) + "_" + parts.group(3) + "_" + parts.group(4));
					}
				}
			} else if (text.startsWith("rsuc:")) {
				// rsuc:<from>-<time> becomes rsuc:<time> for <from>
				String[] parts = text.substring(5).split("-", 2);
				deliver(parts[0], "rsuc:" + parts[1]);
			} else if (text.startsWith("bsuc:")) {
				kept.remove(id);
			}
		}

		@Override
		protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
			online.remove(id, this);
		}

		@Override
		protected void onPong(WebSocketFrame pong) {
		}

		@Override
		protected void onException(IOException exception) {
		}
	}
}
