/*
 * Tests for the interactive editor of ra.xml config properties, driven through RATrace.getValues.
 * Each test copies a fixture descriptor into a temporary META-INF folder and feeds scripted
 * answers through System.in. It captures System.out and then reads the rewritten file back to
 * check both the prompts and the saved values. The console streams are swapped per run and
 * restored after every test, so tests do not leak redirected streams into each other.
 */
package main.java.com.microfocus.RATrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RATraceTest {
	/**
	 * JUnit creates a fresh temporary folder for every test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Saved at construction, before any test swaps the streams, so the After method can put them
	 * back.
	 */
	private final InputStream originalIn = System.in;
	private final PrintStream originalOut = System.out;
	private File raXml;

	@Before
	public void copyStubDescriptor() throws Exception {
		// RATrace is given the folder root and must find ra.xml under META-INF inside it.
		raXml = new File(folder.newFolder("META-INF"), "ra.xml");
		// Each test edits its own copy of the fixture.
		Files.copy(new File("stubs/META-INF/ra.xml").toPath(), raXml.toPath());
	}

	@After
	public void restoreConsole() {
		System.setIn(originalIn);
		System.setOut(originalOut);
	}

	// Answers the prompts with the given lines and returns what the program printed.
	private String run(File dir, String... answers) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Answers are joined without a trailing newline; once they run out, the program sees end
		// of input.
		System.setIn(new ByteArrayInputStream(String.join("\n", answers).getBytes(StandardCharsets.UTF_8)));
		// Autoflush makes every println reach the buffer before toString reads it.
		System.setOut(new PrintStream(out, true));
		RATrace.getValues(dir);
		return out.toString();
	}

	// Reads the value of the named property back from ra.xml on disk.
	private String value(String name) throws Exception {
		// The file is parsed again on each call, so it reflects what RATrace last wrote.
		NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(raXml).getElementsByTagName("config-property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			if (property.getElementsByTagName("config-property-name").item(0).getTextContent().equals(name))
				return property.getElementsByTagName("config-property-value").item(0).getTextContent();
		}
		// Null means no config-property with that name exists.
		return null;
	}

	@Test
	public void showsEachOfferedPropertyWithValueAndDefault() throws Exception {
		// Six "n" answers, one per offered property, keep every value.
		String out = run(folder.getRoot(), "n", "n", "n", "n", "n", "n");
		assertTrue(out.contains("ServerHost is currently set to: esserver (Default: localhost)"));
		assertTrue(out.contains("ServerPort is currently set to: 9010 (Default: 9003)"));
		assertTrue(out.contains("Trace is currently set to: true (Default: false)"));
		assertTrue(out.contains("SecureGUID is currently set to: true (Default: false)"));
		assertTrue(out.contains("ReadTimeoutInSeconds is currently set to: 30 (Default: 0)"));
		assertTrue(out.contains("EnterpriseServerSocketCloseDueToInactivity is currently set to: 60 (Default: 72)"));
		assertTrue(out.contains("Would you like to change the value of ServerPort?  (y/n/reset to default x to exit)"));
		assertFalse(out.contains("LogHost"));
		assertFalse(out.contains("LogPort"));

		// Windows line separators are stripped; the empty folder has no META-INF/ra.xml.
		assertEquals("ra.xml was not found in the rar file\n", run(folder.newFolder("empty")).replace("\r", ""));
	}

	@Test
	public void changesAreCheckedAndWrittenToRaXml() throws Exception {
		// The ServerPort answer "abc" and the Trace answer "maybe" are rejected and asked again;
		// "x" then "y" confirms exit and saves.
		String out = run(folder.getRoot(), "y", "newhost", "y", "abc", "9100", "y", "maybe", "false", "x", "y");
		assertTrue(out.contains("Invalid entry. Please enter a numeric value for: ServerPort"));
		assertTrue(out.contains("Invalid entry. Please enter either true or false for: Trace"));
		assertEquals("newhost", value("ServerHost"));
		assertEquals("9100", value("ServerPort"));
		assertEquals("false", value("Trace"));

		// a property without a value element must not shift the other values onto the wrong names
		Files.writeString(raXml.toPath(), Files.readString(new File("stubs/META-INF/ra.xml").toPath()).replace("<config-property-value>esserver</config-property-value>", ""));
		// ServerHost now has no value element, so its current value prints as empty.
		out = run(folder.getRoot(), "y", "h3", "y", "9200", "x", "y");
		assertTrue(out.contains("ServerHost is currently set to:  (Default: localhost)"));
		assertTrue(out.contains("ServerPort is currently set to: 9010 (Default: 9003)"));
		assertEquals("h3", value("ServerHost"));
		assertEquals("9200", value("ServerPort"));
		assertEquals("true", value("Trace"));
	}

	@Test
	public void resetWritesTheDefault() throws Exception {
		// ServerHost is kept, ServerPort is reset to its default of 9003, and then the user exits.
		run(folder.getRoot(), "n", "reset to default", "x", "y");
		assertEquals("9003", value("ServerPort"));
		assertEquals("esserver", value("ServerHost"));
	}

	@Test
	public void keepLeavesTheValueAndInvalidAnswersAskAgain() throws Exception {
		// "what" is rejected; the retry answer "n" keeps ServerPort at 9010, and Trace is still
		// asked afterwards.
		String out = run(folder.getRoot(), "y", "newhost", "what", "n", "x", "y");
		assertTrue(out.contains("Invalid entry. Please enter either y, n, reset to default, or x:"));
		assertEquals("newhost", value("ServerHost"));
		// a change to the property before must not be written over a property kept with n
		assertEquals("9010", value("ServerPort"));
		assertTrue(out.contains("Would you like to change the value of Trace?"));
	}

	@Test
	public void exitEndsThePromptsOnlyWhenConfirmed() throws Exception {
		// Declining the first exit re-asks ServerHost; the second exit is confirmed before Trace
		// is reached.
		String out = run(folder.getRoot(), "x", "n", "y", "h2", "x", "y");
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one equals the number of
		// ServerHost prompts.
		assertEquals(2, out.split("Would you like to change the value of ServerHost\\?", -1).length - 1);
		assertEquals("h2", value("ServerHost"));
		assertFalse(out.contains("Trace is currently set to"));
		assertEquals("true", value("Trace"));
	}
}
