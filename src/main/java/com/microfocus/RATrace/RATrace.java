package main.java.com.microfocus.RATrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.InputMismatchException;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RATrace {
	private static Document doc;
	private static NodeList RANames;
	private static String filepath;
	
	public static void main( String[] args )
    {
		File dir = new File(System.getProperty("user.dir"));
		getValues(dir);
		
	}
	
	@SuppressWarnings("resource")
	public static void getValues(File dir) {
		try {
			boolean toggle = false; // set when the current property should be written back to ra.xml
			// The file is resolved against the working directory, e.g. a user.dir of /app gives
			// /app/META-INF/ra.xml.
			filepath = new StringBuilder(dir.toString()).append(File.separatorChar).append("META-INF").append(File.separatorChar).append("ra.xml").toString();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading ra.xml
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setXIncludeAware(false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(filepath);
			
			// Builds out node list for the config-property-name tags which contain the attribute names
			RANames = doc.getElementsByTagName("config-property-name");
			
			String newValue = ""; //temp variable to store newly added values so they can be appended to ra.xml accordingly
			boolean exit = false; //variable to store whether to exit the program
			Scanner sc = new Scanner(System.in); //scanner object for user input
			// A config-property may have no config-property-value, so each name is paired with the
			// value inside its own config-property, not with the value at the same index.
			for (int i = 0; i < RANames.getLength(); i++) { //iterate through the config properties
				newValue = "";
				
				boolean cont = true; //whether to keep prompting the user for the current property
				Node nameNode = RANames.item(i);
				// LogHost and LogPort are never prompted for, so they are only written back if set
				// elsewhere.
				if (nameNode.getFirstChild().getTextContent().equalsIgnoreCase("LogHost") || nameNode.getFirstChild().getTextContent().equalsIgnoreCase("LogPort"))
					cont = false;
				// Once exit is set, the remaining properties are passed over without any prompt.
				if (cont && !exit) { // only prompt if the user has not chosen to exit the program
					Node valueNode = valueNode(nameNode, false);
					System.out.println(new StringBuilder(nameNode.getFirstChild().getTextContent()).append(" is currently set to: ")
						.append(valueNode == null ? "" : valueNode.getTextContent()).append(" (Default: ").append(getDefault(nameNode.getFirstChild().getTextContent()))
						.append(")").toString());
					System.out.println(new StringBuilder("Would you like to change the value of ").append(nameNode.getFirstChild().getTextContent())
						.append("?  (y/n/reset to default x to exit)").toString());
				}
				while (cont && sc.hasNextLine() && !exit) {
					String input = sc.next();
					if (input.toUpperCase().equals("RESET")) {
						// sc.next() has consumed only "reset", so the rest of the line still
						// begins with a space, and the whole entry must be exactly "reset to
						// default", case aside.
						String line = sc.nextLine();
						if (line.equalsIgnoreCase(" to default")) {
							cont = false;
							newValue = getDefault(nameNode.getFirstChild().getTextContent());
							// A property without a known default keeps its value.
							toggle = !newValue.equals("No default value");
						}
					} else {
						if (input.toUpperCase().equals("Y")) {
							toggle = true;
							System.out.println("Please enter the new value: ");
							while (sc.hasNextLine() && cont) {
								if (nameNode.getFirstChild().getTextContent().equals("ServerPort") || nameNode.getFirstChild().getTextContent().equals("ReadTimeoutInSeconds") || nameNode.getFirstChild().getTextContent().equals("EnterpriseServerSocketCloseDueToInactivity")) {
									//use a nested try-catch to ensure numeric values are entered
									try {
										// This is cleared before reading so that a valid integer
										// ends the loop, and the catch sets it again to ask once
										// more.
										cont = false;
										newValue = Integer.toString(sc.nextInt());
									} catch (InputMismatchException exception) {
										cont = true;
										// The rejected token is discarded, or nextInt would fail
										// on the same input forever.
										sc.next();
										System.out.println(new StringBuilder("Invalid entry. Please enter a numeric value for: ").append(nameNode.getFirstChild().getTextContent()).toString());
									}
								} else if (nameNode.getFirstChild().getTextContent().equals("Trace") || nameNode.getFirstChild().getTextContent().equals("SecureGUID")) {
									newValue = sc.next().toLowerCase();
									if (newValue.equals("true") || newValue.equals("false"))
										cont = false;
									else
										System.out.println(new StringBuilder("Invalid entry. Please enter either true or false for: ").append(nameNode.getFirstChild().getTextContent()).toString());
								} else {
									newValue = sc.next();
									cont = false;
								}
							}
							// This ends the outer prompt loop for this property even if input ran
							// out before a valid value was read.
							cont = false;
						} else if (input.toUpperCase().equals("N")) {
							cont = false;
						} else if (input.toUpperCase().equals("X")) {
							// Each change is written to disk as soon as it is made, so exiting
							// loses nothing already confirmed.
							System.out.println("Any changes have already been saved. Are you sure you want to exit? Please enter y to confirm:");
							input = sc.next();
							if (input.toUpperCase().equals("Y")) 
								exit = true;
							else
								System.out.println(new StringBuilder("Would you like to change the value of ").append(nameNode.getFirstChild().getTextContent()).append("?  (y/n/reset to default x to exit)").toString());
						} else {
							System.out.println("Invalid entry. Please enter either y, n, reset to default, or x:");
						}
					}
				}
				//update ra.xml if the user chose to change or reset the property
				if (toggle) {
					updateRAXML(newValue, i);
					// The flag is cleared after each write so that a later property answered "n"
					// does not write back a stale value.
					toggle = false;
				}
			}
			// Closing the scanner also closes System.in.
			sc.close();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (FileNotFoundException fnf) {
			System.out.println("ra.xml was not found in the rar file");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (SAXException sae) {
			sae.printStackTrace();
		}
	}
	
	public static String getDefault (String attribute) {
		//return default attributes as needed
		if (attribute.equalsIgnoreCase("ServerHost")) {
			return "localhost";
		} else if (attribute.equalsIgnoreCase("ServerPort")) {
			return "9003";
		} else if (attribute.equalsIgnoreCase("Trace")) {
			return "false";
		} else if (attribute.equalsIgnoreCase("SecureGUID")) {
			return "false";
		} else if (attribute.equalsIgnoreCase("ReadTimeoutInSeconds")) {
			return "0";
		} else if (attribute.equalsIgnoreCase("EnterpriseServerSocketCloseDueToInactivity")) {
			return "72";
		} else { //just to handle if an attribute isn't one of those specified above
			// Unknown attributes get this text, which is shown as the default; a reset stores nothing.
			return "No default value";
		}
	}
	
	// Returns the config-property-value beside the given name, or null when there is none; with
	// create set, a missing one is added after config-property-type, as the descriptor orders them.
	private static Node valueNode (Node nameNode, boolean create) {
		Node after = nameNode;
		for (Node n = nameNode.getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals("config-property-value"))
				return n;
			if (n.getNodeName().equals("config-property-type"))
				after = n;
		}
		return create ? nameNode.getParentNode().insertBefore(doc.createElement("config-property-value"), after.getNextSibling()) : null;
	}
	
	public static void updateRAXML (String newValue, int index) {
		//update the ra.xml file based on any of the new values from the respective subroutine
		try {
			// The index selects the prompted name, whose value node is found or added in its own
			// config-property, and the whole document is rewritten over ra.xml on every update.
			valueNode(RANames.item(index), true).setTextContent(newValue);
			//Write the changes to the ra.xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(filepath));		
			transformer.transform(source, result);	
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
}
