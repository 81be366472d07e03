/*
 * Runs Kds2xServer_v1 end to end over HTTP on the loopback address. A demo database is built once
 * per class and copied for each test. Each test also starts a small HttpServer playing KDXchange,
 * which records the query parameters of each request by path. Setup starts the server on a free
 * port and waits until it announces itself with /start. It then sends /connect to that KDXchange
 * server to get the serial that every later request must carry. Tests call the server's routes
 * with HttpURLConnection or a raw socket and check the replies and the database state.
 */
package com.evlarix.kdsmart.kdxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.settings.KDSmartPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server over a demo database, started on 127.0.0.1 as a program does, with a stand-in for
 * KDXchange that takes /start and /connect; the test is the KDXchange client.
 */
public class Kds2xServerTest {

	/**
	 * A node name per process, removed in stopServer, so concurrent JVMs and later runs start
	 * without a lockdown passcode.
	 */
	private static final String PREFS_NODE = "kds2xServerTest-" + ProcessHandle.current().pid();

	@ClassRule
	public static TemporaryFolder demoFolder = new TemporaryFolder();

	private static File demoDatabase;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Written by the HttpServer handler threads and read by the test thread, hence a concurrent
	 * map. A later request to the same path replaces the earlier parameters.
	 */
	private final Map<String, Map<String, String>> kdxchangeGot = new ConcurrentHashMap<>();
	/**
	 * Holds every KDXchange server started, including the second one in the localhost test, so
	 * stopServer can stop them all.
	 */
	private final Set<HttpServer> standIns = new HashSet<>();
	/**
	 * Set by the disconnect listener on the server's thread and read by the test thread.
	 */
	private volatile String disconnectedWhy;
	private SqliteKDSmartDatabase db;
	private KDSmartPreferences preferences;
	private Kds2xServer_v1 server;
	private String url;
	private String serial;

	@BeforeClass
	public static void makeDemoDatabase() throws Exception {
		demoDatabase = new File(demoFolder.getRoot(), "demo.db");
		SqliteKDSmartDatabase demo = new SqliteKDSmartDatabase("demo", demoDatabase, demoFolder.newFolder("media"));
		demo.initialise();
		// Shut down after populating so the file is complete before startServer copies it. Each
		// test then changes only its own copy.
		demo.populateWithDemoData(false, new ProgressUpdater() {
			public void setMax(int count) { }
			public void setProgress(int count) { }
			public void startProgressSection(String msg) { }
			public boolean isCancelRequested() { return false; }
		});
		demo.shutdown();
	}

	@Before
	public void startServer() throws Exception {
		File dbFile = new File(folder.getRoot(), "kdsmart.db");
		Files.copy(demoDatabase.toPath(), dbFile.toPath());
		db = new SqliteKDSmartDatabase("test", dbFile, folder.newFolder("media"));
		db.initialise();
		preferences = new KDSmartPreferences(new Context() {
			@Override
			public String getPackageName() {
				return PREFS_NODE;
			}
		});
		HttpServer kdxchange = standIn(InetAddress.getByName("127.0.0.1"));
		url = start("127.0.0.1", kdxchange);

		// KDSmart announces its serial to KDXchange, which then calls the server with it
		new URL("http://127.0.0.1:" + kdxchange.getAddress().getPort() + new Kds2xServer_v1.ConnectRequest(db.getDeviceIdentifier(),
				"desktop", "10", "tester").asRequestString()).openStream().close();
		// The map is keyed by request path, so this lookup works because ConnectRequest.BASE_URL
		// matches the path "/connect" the handler records. The serial comes back decoded from that
		// query.
		serial = new Kds2xServer_v1.ConnectRequest(kdxchangeGot.get(Kds2xServer_v1.ConnectRequest.BASE_URL)).serial;
	}

	@After
	public void stopServer() throws Exception {
		// The server is stopped before the KDXchange servers and before the database it serves.
		server.stopServer();
		for (HttpServer standIn : standIns) {
			standIn.stop(0);
		}
		db.shutdown();
		Preferences.userRoot().node(PREFS_NODE).removeNode();
		Preferences.userRoot().flush();
	}

	/** Stand-in for KDXchange: keeps the parameters of each request by path. */
	private HttpServer standIn(InetAddress address) throws IOException {
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		HttpServer standIn = HttpServer.create(new InetSocketAddress(address, 0), 0);
		standIn.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			Map<String, String> params = new ConcurrentHashMap<>();
			// The raw query is split before decoding, so an encoded '&' or '=' inside a value
			// stays in that value.
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			kdxchangeGot.put(uri.getPath(), params);
			// Length -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		standIn.start();
		standIns.add(standIn);
		return standIn;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	private void newServer() {
		// Only the disconnect reason is kept; the other callbacks do nothing.
		server = new Kds2xServer_v1(new Kds2xServer_v1.StateChangeListener() {
			public void stateChanged(Object source, Kds2xServer_v1.ServiceState serviceState) { }
			public void report(String info, Throwable why) { }
			public void disconnected(String why) { disconnectedWhy = why; }
		}, db.getDeviceIdentifier());
		// The server answers requests through a DatabaseKDX2S_Api over this test's database and
		// preferences.
		server.setKdx2sApi(new DatabaseKDX2S_Api(db, preferences));
	}

	/** Starts the server on a free port of 127.0.0.1 and waits until KDXchange is told. */
	private String start(String kdxchangeAddress, HttpServer standIn) throws Exception {
		int port = freePort();
		// Dropping the previous /start record keeps the wait below from passing on an earlier
		// server's announcement.
		kdxchangeGot.remove(Kds2xServer_v1.StartRequest.BASE_URL);
		newServer();
		server.startServer("127.0.0.1", port, kdxchangeAddress, standIn.getAddress().getPort(), "server test");
		// Polls every 20 ms for up to 500 rounds, about 10 seconds, for the /start request to
		// arrive.
		for (int i = 0; i < 500 && ! kdxchangeGot.containsKey(Kds2xServer_v1.StartRequest.BASE_URL); ++i) {
			Thread.sleep(20);
		}
		Kds2xServer_v1.StartRequest started = new Kds2xServer_v1.StartRequest(
				kdxchangeGot.get(Kds2xServer_v1.StartRequest.BASE_URL));
		// The announced port must be the one the server was told to bind.
		assertEquals(port, started.port);
		assertEquals("server test", started.fromWhere);
		return "http://127.0.0.1:" + port;
	}

	private record Reply(int code, String type, byte[] body) {

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		JsonObject json() {
			// The body text is the failure message, so a non-200 reply shows the server's error.
			assertEquals(text(), 200, code);
			return JsonParser.parseString(text()).getAsJsonObject();
		}
	}

	private Reply send(String method, String pathAndQuery, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + pathAndQuery).openConnection();
		c.setRequestMethod(method);
		// Only a request with a body gets output and a Content-Type; the GET and DELETE calls here
		// send none.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body);
			}
		}
		int code = c.getResponseCode();
		// Codes of 400 and above are read from the error stream. getErrorStream can return null,
		// which is read here as an empty body.
		try (InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new Reply(code, c.getContentType(), is == null ? new byte[0] : is.readAllBytes());
		}
	}

	/** GET with this server's serial. */
	private Reply get(String route, String params) throws IOException {
		// The params string is appended after the serial, so it must be empty or start with "&".
		return send("GET", route + "?serial=" + serial + params, null, null);
	}

	private Trial demoTrial() throws IOException {
		return db.findTrialByName("Demo Trial");
	}

	@Test
	public void listsTrialsTraitsAndTags() throws Exception {
		// Names are compared as sets, so the server's order does not matter.
		JsonArray trialInfos = get(Kds2xServer_v1.GET_TRIALS, "").json().getAsJsonArray("trialInfos");
		Set<String> names = new HashSet<>();
		for (int i = 0; i < trialInfos.size(); ++i) {
			names.add(trialInfos.get(i).getAsJsonObject().getAsJsonObject("trial").get("trialName").getAsString());
		}
		Set<String> expected = new HashSet<>();
		for (Trial trial : db.getTrials()) {
			expected.add(trial.getTrialName());
		}
		assertEquals(expected, names);

		JsonObject traits = get(Kds2xServer_v1.GET_TRAITS, "").json();
		assertEquals(db.getTraits().size(), traits.getAsJsonArray("traits").size());
		assertEquals(serial, traits.get("deviceSerial").getAsString());
		assertEquals(db.getAllTags().size(), get(Kds2xServer_v1.GET_TAGS, "").json().getAsJsonArray("tags").size());
	}

	@Test
	public void trialDataIsTheTrialAsKdx() throws Exception {
		Reply reply = get(Kds2xServer_v1.GET_TRIAL_DATA, "&id=" + demoTrial().getTrialId());
		assertEquals(200, reply.code);
		assertEquals("application/zip", reply.type);
		Set<String> entries = new HashSet<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(reply.body))) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
				entries.add(e.getName());
			}
		}
		assertTrue(entries.toString(), entries.contains("Demo Trial/trialInfo.json"));
		assertTrue(entries.toString(), entries.contains("Demo Trial/samples.json"));

		// An unknown id still returns text. Only the message is checked, not the status code.
		assertEquals("No Trial with id=9999", get(Kds2xServer_v1.GET_TRIAL_DATA, "&id=9999").text());
	}

	@Test
	public void postWorkImportsAKdxAndRefusesItTwice() throws Exception {
		int trialId = demoTrial().getTrialId();
		// Exporting the trial and then deleting it lets the same .kdx import cleanly.
		byte[] kdx = get(Kds2xServer_v1.GET_TRIAL_DATA, "&id=" + trialId).body;
		db.removeTrials(new int[] { trialId });

		ByteArrayOutputStream form = new ByteArrayOutputStream();
		// The multipart body is built by hand: the part is named KDX2S_Api.IMPORT_WORK_PACKAGE,
		// lines end in CRLF, and the closing boundary "--XyZ--" ends the form.
		form.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + KDX2S_Api.IMPORT_WORK_PACKAGE
				+ "\"; filename=\"trial.kdx\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		form.write(kdx);
		form.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		JsonObject imported = send("POST", Kds2xServer_v1.POST_WORK + "?serial=" + serial,
				"multipart/form-data; boundary=XyZ", form.toByteArray()).json();
		JsonObject trial = imported.getAsJsonArray("trialInfos").get(0).getAsJsonObject().getAsJsonObject("trial");
		assertEquals("Demo Trial", trial.get("trialName").getAsString());
		// The re-imported trial gets whatever id the database now assigns, so it is compared with
		// a fresh lookup rather than with the old id.
		assertEquals(demoTrial().getTrialId(), trial.get("trialId").getAsInt());

		// PUT sends the file as the body
		Reply again = send("PUT", Kds2xServer_v1.POST_WORK + "?serial=" + serial, "application/octet-stream", kdx);
		assertEquals(500, again.code);
		assertTrue(again.text(), again.text().contains("Trial already exists: Demo Trial"));
	}

	@Test
	public void postWorkImportsAJsonWorkPackage() throws Exception {
		String json = "{\"tags\":[{\"label\":\"HAIL\",\"description\":\"Hail damage\"}]}";
		// The JSON is URL-encoded as the workpackage form field, and this package holds only one
		// tag.
		byte[] form = ("workpackage=" + URLEncoder.encode(json, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		Reply reply = send("POST", Kds2xServer_v1.POST_WORK + "?serial=" + serial, "application/x-www-form-urlencoded", form);
		assertEquals(reply.text(), 200, reply.code);
		assertTrue(db.getAllTags().stream().anyMatch(tag -> "HAIL".equals(tag.getLabel())));
	}

	@Test
	public void deleteTrialsRemovesExistingOnes() throws Exception {
		int trialId = demoTrial().getTrialId();
		// Results come back in the order of the ids, so index 0 is the demo trial and index 1 is
		// the unknown 9999.
		JsonArray results = get(Kds2xServer_v1.DELETE_TRIALS, "&id=" + trialId + "&id=9999").json()
				.getAsJsonArray("deleteResults");
		assertTrue(results.get(0).getAsJsonObject().get("success").getAsBoolean());
		assertEquals("No such trial", results.get(1).getAsJsonObject().get("whyNotDeleted").getAsString());
		assertNull(demoTrial());
		// The demo data holds two trials, so one remains.
		assertEquals(1, db.getTrials().size());
	}

	@Test
	public void lockdownFollowsThePreferences() throws Exception {
		assertFalse(get(Kds2xServer_v1.GET_LOCKDOWN, "").json().get("lockdownMode").getAsBoolean());

		// A code that is not four digits is refused with 400 and leaves lockdown off.
		Reply bad = get(Kds2xServer_v1.SET_LOCKDOWN, "&code=12a4");
		assertEquals(400, bad.code);
		assertEquals("Code must be 4 digits", bad.text());
		assertFalse(preferences.isLockdownModeActive());

		assertEquals("Locked", get(Kds2xServer_v1.SET_LOCKDOWN, "&code=1234").text());
		assertTrue(get(Kds2xServer_v1.GET_LOCKDOWN, "").json().get("lockdownMode").getAsBoolean());
		assertEquals("1234", preferences.getLockdownPasscode());

		// The word "unlock" in place of digits turns lockdown off and clears the passcode.
		assertEquals("Unlocked", get(Kds2xServer_v1.SET_LOCKDOWN, "&code=unlock").text());
		assertFalse(preferences.isLockdownModeActive());
		assertNull(preferences.getLockdownPasscode());
	}

	@Test
	public void disconnectEndsTheSession() throws Exception {
		// sent once, as HttpURLConnection would send it again when no reply comes
		try (Socket socket = new Socket("127.0.0.1", new URL(url).getPort())) {
			// readAllBytes returns when the server closes the connection. The 20 s timeout keeps
			// the test from hanging if it never closes.
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(("GET " + Kds2xServer_v1.DISCONNECT + "?serial=" + serial + "&"
					+ Kds2xServer_v1.PARAM_WHY + "=all+done HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			socket.getInputStream().readAllBytes(); // the server stops before its reply goes out
		}
		assertEquals("all done", disconnectedWhy);
		// The state is polled for up to about 10 seconds before it must read NO_SERVICE.
		for (int i = 0; i < 500 && server.getServiceState() != Kds2xServer_v1.ServiceState.NO_SERVICE; ++i) {
			Thread.sleep(20);
		}
		assertEquals(Kds2xServer_v1.ServiceState.NO_SERVICE, server.getServiceState());
		// Nothing listens on the port any more, so the connection itself fails with an
		// IOException.
		try {
			get(Kds2xServer_v1.GET_TRIALS, "");
			fail("server still answers");
		} catch (IOException expected) {
		}
	}

	@Test
	public void stopsWhenKdxchangeDoesNotAnswer() throws Exception {
		// The server from setup is stopped. The new one is told a second free port for KDXchange
		// on which nothing listens, so its /start announcement cannot be delivered.
		server.stopServer();
		newServer();
		server.startServer("127.0.0.1", freePort(), "127.0.0.1", freePort(), "server test");
		for (int i = 0; i < 500 && server.getServiceState() != Kds2xServer_v1.ServiceState.NO_SERVICE; ++i) {
			Thread.sleep(20);
		}
		assertEquals(Kds2xServer_v1.ServiceState.NO_SERVICE, server.getServiceState());
	}

	@Test
	public void refusesOtherSerialsMissingIdsOtherMethodsAndOtherAddresses() throws Exception {
		// Prefixing "x" makes a serial that differs from the real one. The refusal echoes the
		// value received, or "null" when no serial is sent.
		Reply other = send("GET", Kds2xServer_v1.GET_TRIALS + "?serial=x" + serial, null, null);
		assertEquals(400, other.code);
		assertEquals("Invalid serial: x" + serial, other.text());
		assertEquals("Invalid serial: null", send("GET", Kds2xServer_v1.GET_TRIALS, null, null).text());

		// Without any id parameter the request fails with 500 and no trial is deleted.
		Reply noId = get(Kds2xServer_v1.DELETE_TRIALS, "");
		assertEquals(500, noId.code);
		assertEquals("No valid ids", noId.text());
		assertEquals(2, db.getTrials().size());

		Reply delete = send("DELETE", Kds2xServer_v1.GET_TRIALS + "?serial=" + serial, null, null);
		assertEquals(405, delete.code);
		assertEquals("Method Not Allowed: DELETE", delete.text());

		// An unknown route gives 404 even with a valid serial.
		assertEquals(404, get("/get/nothing/", "").code);

		// a server that serves KDXchange at "localhost" refuses requests from 127.0.0.1
		server.stopServer();
		url = start("localhost", standIn(InetAddress.getByName("localhost")));
		Reply notFrom = get(Kds2xServer_v1.GET_TRIALS, "");
		assertEquals(401, notFrom.code);
		assertEquals("Request not from localhost", notFrom.text());
	}
}
