/*
 * Drives the admin console in HtmlUnit against the servers from Servers. Each test uses its own
 * domain uid, seeds it with PUT requests under /api/ai/, opens /console/ for that domain, then
 * edits, clicks and reads the page. Results are checked on the page or read back through GET. The
 * helpers find elements by position: four selects, one per action in page order (reformulation,
 * summarization, proofreading, prompt masking), and four inputs per endpoint row (label, URL,
 * model, API key).
 */
package net.ixralia.ui.adminconsole;

import static net.ixralia.Servers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.htmlunit.CollectingAlertHandler;
import org.htmlunit.WebClient;
import org.htmlunit.html.*;
import org.junit.jupiter.api.Test;

import io.vertx.core.json.JsonArray;

class AdminConsoleTest {

	/**
	 * JUnit makes a new instance per test method, so each test gets its own client, though all
	 * share the error list in Servers.
	 */
	private final WebClient browser = browser();
	private HtmlPage page;

	/**
	 * The body is sent as is; for an action assignment it is just the endpoint uid, e.g. "e1".
	 */
	private static void put(String path, String body) {
		http("PUT", "/api/ai/" + path, body);
	}

	/**
	 * Values are spliced into the JSON unescaped, so they must not hold quotes or backslashes; the
	 * uid doubles as the label, e.g. ("load", "e1", url) becomes PUT /api/ai/load/endpoints/e1
	 * with label "e1", model "m", apiKey "k".
	 */
	private static void putEndpoint(String domain, String uid, String url) {
		put(domain + "/endpoints/" + uid, "{\"uid\":\"" + uid + "\",\"label\":\"" + uid + "\",\"url\":\"" + url
				+ "\",\"model\":\"m\",\"apiKey\":\"k\"}");
	}

	/**
	 * The response body must be a JSON array, e.g. for "save/actions" or "save/endpoints".
	 */
	private static JsonArray list(String domainAndKind) {
		return new JsonArray(http("GET", "/api/ai/" + domainAndKind, null).body());
	}

	private void open(String domain, int rows) throws Exception {
		page = browser.getPage(url("/console/?domainUid=" + domain));
		// Waits until the page has rendered the four action selects and four inputs per expected
		// row; with rows 0 this waits for no inputs at all.
		waitFor(() -> selects().size() == 4 && inputs().size() == 4 * rows);
	}

	private List<HtmlSelect> selects() {
		return page.getByXPath("//select");
	}

	private List<HtmlInput> inputs() {
		return page.getByXPath("//input");
	}

	private List<String> options(int select) {
		return selects().get(select).getOptions().stream().map(o -> o.getText()).collect(Collectors.toList());
	}

	/**
	 * Returns the value attribute, so the "None" option reads as "", as the asserts below rely on.
	 */
	private String selected(int select) {
		return selects().get(select).getSelectedOptions().get(0).getValueAttribute();
	}

	private void click(String text, int index) throws Exception {
		// Matches any element whose normalized text equals text, in document order, so index picks
		// among equal buttons, e.g. the second "Delete"; text must not contain an apostrophe since
		// it sits in an XPath literal.
		page.<HtmlElement>getByXPath("//*[normalize-space()='" + text + "']").get(index).click();
	}

	private String notification(String kind) {
		HtmlElement n = page.querySelector(".notification-" + kind);
		// Null when no notification of that kind is shown, which is what waitFor conditions test
		// against.
		return n == null ? null : n.getTextContent();
	}

	@Test
	void backupButtonAlerts() throws Exception {
		List<String> alerts = new ArrayList<>();
		browser.setAlertHandler(new CollectingAlertHandler(alerts));
		open("backup", 0);
		click("click click", 0);
		assertEquals(List.of("yeah yeah"), alerts);
	}

	@Test
	void loadShowsEndpointsAndActions() throws Exception {
		putEndpoint("load", "e1", "http://localhost/v1");
		put("load/actions/summarization", "e1");
		open("load", 1);
		// Only one row exists, so the four inputs read label, URL, model, API key.
		assertEquals(List.of("e1", "http://localhost/v1", "m", "k"),
				inputs().stream().map(HtmlInput::getValue).collect(Collectors.toList()));
		assertTrue(page.querySelector("h3 + div").isDisplayed());
		assertTrue(page.asNormalizedText()
				.matches("(?s).*Reformulation.*Summarization.*Proofreading.*Prompt masking\\s+None\\s+Masks personal.*"));
		// The masking select lists "None" plus every endpoint; reformulation stays unassigned,
		// hence "", and summarization holds e1.
		assertEquals(List.of("None", "e1"), options(3));
		assertEquals(List.of("", "e1"), List.of(selected(0), selected(1)));

		assertEquals(3, page.getByXPath("//a[.='Show the system prompt']").size());
		// The first link is the first "Show the system prompt", and its next sibling is the prompt
		// block it toggles.
		DomNode prompt = page.<DomNode>getFirstByXPath("//a").getNextSibling();
		assertFalse(prompt.isDisplayed());
		click("Show the system prompt", 0);
		assertTrue(prompt.isDisplayed());
		click("Hide the system prompt", 0);
		assertFalse(prompt.isDisplayed());
	}

	@Test
	void rowsEditTheActionOptions() throws Exception {
		putEndpoint("rows", "e1", "http://localhost/v1");
		put("rows/actions/reformulation", "e1");
		open("rows", 1);
		click("Add a model", 0);
		assertEquals(List.of("None", "e1", "Unnamed model"), options(3));
		// Input 4 is the new row's label, and typing updates the option lists at once.
		inputs().get(4).type("Fast");
		assertEquals(List.of("None", "e1", "Fast"), options(2));

		click("Delete", 0);
		assertEquals(4, inputs().size());
		// Deleting e1 removes it from every list and resets reformulation, which pointed at it, to
		// "".
		assertEquals(List.of("None", "Fast"), options(0));
		assertEquals("", selected(0));
	}

	@Test
	void testingAnEndpointReportsItsOutcome() throws Exception {
		putEndpoint("test", "up", url("/console/index.html"));
		// "up" points at a page on the web server itself; "down" points at port 18091, where
		// Servers starts nothing.
		putEndpoint("test", "down", "http://localhost:18091/");
		open("test", 2);
		click("Test", 0);
		waitFor(() -> "The model answered.".equals(notification("info")));
		click("Test", 1);
		waitFor(() -> notification("error") != null);
		assertTrue(notification("error").startsWith("The model test failed: "));
		// Both Test buttons are enabled again once their checks have finished.
		assertEquals(2, page.getByXPath("//button[not(@disabled)][.='Test']").size());

		page.<HtmlElement>querySelector(".notification-error").click();
		click("Add a model", 0);
		click("Test", 2);
		// Read without waitFor, since the empty new row is reported without a server round trip.
		assertEquals("Fill in the URL and the model name before testing.", notification("error"));
	}

	@Test
	void saveWritesRowsThenAssignments() throws Exception {
		putEndpoint("save", "kept", "http://localhost/v1");
		putEndpoint("save", "gone", "http://localhost/v2");
		put("save/actions/summarization", "gone");
		open("save", 2);
		inputs().get(2).setValue("m2");
		click("Delete", 1);
		click("Add a model", 0);
		inputs().get(4).type("New");
		inputs().get(5).type("http://localhost/v3");
		inputs().get(6).type("m3");
		// After the deletion the options are None, kept, New, so index 2 assigns reformulation to
		// the unsaved New row.
		selects().get(0).setSelectedAttribute(selects().get(0).getOption(2), true);
		click("Save", 0);

		// Waits for the action list rather than the endpoints, since assignments are written after
		// the rows.
		waitFor(() -> list("save/actions").getJsonObject(0).getString("llmEndpointUid") != null);
		JsonArray endpoints = list("save/endpoints");
		assertEquals(2, endpoints.size());
		assertEquals("m2", endpoints.getJsonObject(0).getString("model"));
		assertEquals("New", endpoints.getJsonObject(1).getString("label"));
		assertEquals(endpoints.getJsonObject(1).getString("uid"),
				list("save/actions").getJsonObject(0).getString("llmEndpointUid"));
		// Summarization pointed at the deleted "gone" endpoint and comes back unassigned.
		assertNull(list("save/actions").getJsonObject(1).getString("llmEndpointUid"));
	}

	@Test
	void saveReportsRefusalsAndRejections() throws Exception {
		putEndpoint("refuse", "e1", "http://localhost/v1");
		open("refuse", 1);
		selects().get(0).setSelectedAttribute("e1", true);
		selects().get(3).setSelectedAttribute("e1", true);
		click("Save", 0);
		assertEquals("The prompt masking model may not serve another action.", notification("error"));

		page.<HtmlElement>querySelector(".notification-error").click();
		selects().get(3).setSelectedAttribute("", true);
		click("Add a model", 0);
		inputs().get(4).type("Half");
		click("Save", 0);
		assertEquals("Each model needs a URL and a model name.", notification("error"));
		// A fixed pause gives any stray save request time to land before checking that nothing was
		// stored.
		Thread.sleep(500);
		assertNull(list("refuse/actions").getJsonObject(0).getString("llmEndpointUid"));

		inputs().get(4).setValue("");
		// Clearing the label and choosing option 2 assigns reformulation to the new row before
		// saving again.
		selects().get(0).setSelectedAttribute(selects().get(0).getOption(2), true);
		page.<HtmlElement>querySelector(".notification-error").click();
		click("Save", 0);
		waitFor(() -> "Saving failed: Not Found".equals(notification("error")));
	}
}
