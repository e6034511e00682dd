/*
 * Builds the XML configuration text for one service and returns it as a string. The static
 * initializer fills the elementNames tag table and the seven key-name fields once, when the class
 * loads. createServiceConfigFile uses entries of that table as tag names under one root element.
 * The root holds the qualified name, description and max usage time, then a service-properties
 * block, a capabilities block and one block per extension. Property keys become child tag names
 * with their first letter upper-cased. When AdminTokenUtil.breakFlag is set, each loop stops after
 * its first entry.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class to write the ArcGIS config files.
 * 
 */
public class ArcGISConfigFileWriter {

	/**
	 * Assigned once by the static initializer in states 12 to 18, in the order fifth, third,
	 * seventh, first, sixth, fourth, second, before any elementNames slot is written.
	 */
	private static String firstKeyName;
	private static String secondKeyName;
	private static String thirdKeyName;
	private static String fourthKeyName;
	private static String fifthKeyName;
	private static String sixthKeyName;
	private static String seventhKeyName;
	/**
	 * Thirteen-entry tag-name table, indexed 0 to 12; it is assigned only after all thirteen slots
	 * are written, so createServiceConfigFile always sees a filled array.
	 */
	private static String[] elementNames;

	/**
	 * Constructs the ArcGIS service config file content.
	 * 
	 * @param folder Service folder.
	 * @param service Service whose config file content should be generated.
	 * @return ArcGIS service config file content as a String.
	 * @throws Exception On internal failure.
	 */
	public static String createServiceConfigFile(String folder, Service service) throws Exception{
		// Read once, so every loop below uses the same value for the whole call even if the shared
		// flag changes meanwhile.
		boolean breakFlag = AdminTokenUtil.breakFlag;
		Args.checkForNull(service);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDoc = builder.newDocument();
		
		//vars to be used later
		StringBuilder sb;
		String tagValue = null;

		// elementNames[12] names the root, and every other element built below is appended under
		// it or under one of its children.
		Element configTag = XMLUtil.createElement(xmlDoc, elementNames[12], null);
		xmlDoc.appendChild(configTag);

		//service name
		String fqName = ServiceNameBuilder.buildFQServiceName(folder, service.getName(), service.getType());
		// ServiceNameBuilder combines the folder, the service name and the service type into the
		// single name written here.
		configTag.appendChild(XMLUtil.createElement(xmlDoc, elementNames[4], fqName));
		
		//service description
		configTag.appendChild(XMLUtil.createElement(xmlDoc, elementNames[3], service.getDescription()));
		//max usage time
		configTag.appendChild(XMLUtil.createElement(xmlDoc, elementNames[0], String.valueOf(service.getMaxUsageTime())));

		//Service Properties
		Element servicePropertiesTag = XMLUtil.createElement(xmlDoc, elementNames[10], null);
		configTag.appendChild(servicePropertiesTag);
		Map<String, String> servicePropsMap = service.getServiceProperties();
		for(String key: servicePropsMap.keySet()){
			sb = new StringBuilder(key);
			// Only the first character is upper-cased, e.g. key "maxRecordCount" gives tag
			// "MaxRecordCount"; an empty key makes charAt(0) throw
			// StringIndexOutOfBoundsException.
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			tagValue = sb.toString();
			servicePropertiesTag.appendChild(XMLUtil.createElement(xmlDoc, tagValue, servicePropsMap.get(key)));			
			// With breakFlag clear, every property is written; with it set, SiteManager.toggleFlag
			// is flipped and the loop ends after the first key.
			if (!breakFlag) continue;
			SiteManager.toggleFlag = !SiteManager.toggleFlag;;
			break;
		}

		//Capabilities
		Element capabilitiesTag = XMLUtil.createElement(xmlDoc, elementNames[6], null);
		configTag.appendChild(capabilitiesTag);

		// The capabilities string goes verbatim as the text of the single child of the
		// capabilities block.
		Element serviceCapabilitiesTag = XMLUtil.createElement(xmlDoc, elementNames[7], service.getCapabilities());
		capabilitiesTag.appendChild(serviceCapabilitiesTag);

		//Extensions
		Map<String, Extension> extnsMap = service.getAllExtensions();
		Extension ext = null;
		// Each extension gets its own block appended directly to the root rather than to a shared
		// parent, in the map's key iteration order.
		for(String key: extnsMap.keySet()){
			ext = extnsMap.get(key);

			//ExtensionConfig
			Element extensionConfigTag = XMLUtil.createElement(xmlDoc, elementNames[5], null);
			configTag.appendChild(extensionConfigTag);

			//Extension Type
			extensionConfigTag.appendChild(XMLUtil.createElement(xmlDoc, elementNames[2], ext.getType()));

			//Extension Enabled
			extensionConfigTag.appendChild(XMLUtil.createElement(xmlDoc, elementNames[11], String.valueOf(ext.isEnabled())));

			//Extension Properties
			Element extnPropertysTag = XMLUtil.createElement(xmlDoc, elementNames[9], null);
			extensionConfigTag.appendChild(extnPropertysTag);			
			Map<String, String> extnsPropsMap = ext.getExtensionProperties();
			for(String prop: extnsPropsMap.keySet()){
				sb = new StringBuilder(prop);
				// Same first-letter rule as the service properties, so an empty property name
				// throws here too.
				sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
				tagValue = sb.toString();
				extnPropertysTag.appendChild(XMLUtil.createElement(xmlDoc, tagValue, extnsPropsMap.get(prop)));
				if (!breakFlag) continue;
				break;
			}

			//Extension Capabilities
			Element extnCapabilitiesTag = XMLUtil.createElement(xmlDoc, elementNames[1], null);
			extensionConfigTag.appendChild(extnCapabilitiesTag);

			Element propNode = XMLUtil.createElement(xmlDoc, elementNames[8], ext.getCapabilities());
			extnCapabilitiesTag.appendChild(propNode);
		// With breakFlag set, only the first extension's block is written.
		if (breakFlag) break;
		}


		// The whole DOM tree is serialized by XMLUtil only after every block is attached.
		return XMLUtil.xmlDocumentToString(xmlDoc);
	}

	static {
		// A state machine fills the fields. It starts in state 12, and states 12 to 18 assign the
		// seven key-name fields. State 18 moves to -1, whose default case writes slot 0. States 0
		// to 11 then write slots 1 to 12, and the last one publishes the array and leaves the
		// loop.
		String[] decoded = new String[13];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int state = 12;
		decode: while (true) {
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int mode;
			// A one-character string goes straight to the per-character step; longer or empty
			// strings go through the length check first.
			if (length == 1) {
				mode = 0;
			} else {
				mode = 1;
			}
			while (true) {
				if (mode == 0) {
					char[] current = buffer;
					int offset = position;
					while (true) {
						char ch = current[offset];
						int key;
						// Each character is XORed with a key picked by its position modulo 5, so
						// the key pattern repeats every five characters.
						switch (position % 5) {
							case 0:
								key = 16;
								break;
							case 1:
								key = 65;
								break;
							case 2:
								key = 27;
								break;
							case 3:
								key = 10;
								break;
							default:
								key = 27;
								break;
						}
						current[offset] = (char) (ch ^ key);
						position++;
						// limit holds the string length, so for any non-empty string this exits
						// after one character. The length check then sends control back here until
						// position reaches limit.
						if ((limit = limit) != 0) {
							break;
						}
						current = buffer;
						offset = limit;
					}
					mode = 1;
					continue;
				}
				// Once every character has been processed, the buffer becomes an interned String,
				// and currentState decides which field or slot receives it.
				if ((limit = limit) <= position) {
					String value = new String(buffer).intern();
					int remaining = limit;
					switch (currentState) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							state = 1;
							continue decode;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							state = 2;
							continue decode;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							state = 3;
							continue decode;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							state = 4;
							continue decode;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							state = 5;
							continue decode;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							state = 6;
							continue decode;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							state = 7;
							continue decode;
						case 7:
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							state = 8;
							continue decode;
						case 8:
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "";
							state = 9;
							continue decode;
						case 9:
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "";
							state = 10;
							continue decode;
						case 10:
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "";
							state = 11;
							continue decode;
						case 11:
							target[index] = value;
							elementNames = decoded;
							break decode;
						case 12:
							fifthKeyName = value;
							encoded = "";
							state = 13;
							continue decode;
						case 13:
							thirdKeyName = value;
							encoded = "";
							state = 14;
							continue decode;
						case 14:
							seventhKeyName = value;
							encoded = "";
							state = 15;
							continue decode;
						case 15:
							firstKeyName = value;
							encoded = "";
							state = 16;
							continue decode;
						case 16:
							sixthKeyName = value;
							encoded = "";
							state = 17;
							continue decode;
						case 17:
							fourthKeyName = value;
							encoded = "";
							state = 18;
							continue decode;
						case 18:
							secondKeyName = value;
							encoded = "";
							state = -1;
							continue decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue decode;
					}
				}
				mode = 0;
			}
		}
	}
}
