/*
 * Round-trips ConnectRequest and StartRequest through their query strings. Each request is built,
 * rendered with asRequestString, parsed back by params and rebuilt from the map. It is then broken
 * one parameter at a time to check the exact InvalidRequestException message.
 */
package com.evlarix.kdsmart.kdxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The requests KDSmart sends to KDXchange, as KDXchange reads them back.
 */
public class Kds2xServerRequestTest {

	/** The decoded parameters of "/path?a=1&b=2". */
	private static Map<String, String> params(String request) {
		// Everything after the first '?' is split on '&', then each pair is split at its first
		// '='. Values are URL-decoded, so "SN+1%262" becomes "SN 1&2".
		Map<String, String> result = new HashMap<>();
		for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			result.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return result;
	}

	/**
	 * Passes only when the constructor chosen by connect throws InvalidRequestException with
	 * exactly this message.
	 */
	private static void assertRefused(String message, Map<String, String> params, boolean connect) {
		try {
			if (connect) {
				new Kds2xServer_v1.ConnectRequest(params);
			}
			else {
				new Kds2xServer_v1.StartRequest(params);
			}
			fail("accepted " + params);
		} catch (InvalidRequestException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void connectRequestReadsBackAndNeedsVersionSerialNameAndSize() throws Exception {
		String request = new Kds2xServer_v1.ConnectRequest("SN 1&2", "Tab A", "10in", "Ann Lee").asRequestString();
		// The '&' inside the serial is encoded as %26, so it cannot split the query into an extra
		// pair.
		assertEquals("/connect?version=2&serial=SN+1%262&name=Tab+A&size=10in&opname=Ann+Lee", request);
		Kds2xServer_v1.ConnectRequest read = new Kds2xServer_v1.ConnectRequest(params(request));
		assertEquals(2, read.protocolVersion);
		assertEquals("SN 1&2", read.serial);
		assertEquals("Tab A", read.deviceName);
		assertEquals("10in", read.deviceSize);
		assertEquals("Ann Lee", read.operatorName);

		// A null operator name is left out of the query and reads back as an empty string.
		request = new Kds2xServer_v1.ConnectRequest("SN", "Tab", "7in", null).asRequestString();
		assertEquals("/connect?version=2&serial=SN&name=Tab&size=7in", request);
		assertEquals("", new Kds2xServer_v1.ConnectRequest(params(request)).operatorName);

		Map<String, String> p = params(request);
		p.put("version", "two");
		assertRefused("Invalid version='two'", p, true);
		p.put("version", "2");
		// Parameters are removed one after another and stay removed, and each error names the last
		// one removed. This shows the constructor checks version first, then serial, then name,
		// then size.
		for (String name : new String[] { "size", "name", "serial", "version" }) {
			p.remove(name);
			assertRefused("missing parameter " + name, p, true);
		}
	}

	@Test
	public void startRequestReadsBackAndNeedsAPort() throws Exception {
		String request = new Kds2xServer_v1.StartRequest(11419, "my place").asRequestString();
		assertEquals("/start?port=11419&fromWhere=my+place", request);
		Kds2xServer_v1.StartRequest read = new Kds2xServer_v1.StartRequest(params(request));
		assertEquals(11419, read.port);
		assertEquals("my place", read.fromWhere);

		Map<String, String> p = params(request);
		p.put("port", "eleven");
		assertRefused("Invalid port number: eleven", p, false);
		p.remove("port");
		assertRefused("missing parameter port", p, false);
	}
}
