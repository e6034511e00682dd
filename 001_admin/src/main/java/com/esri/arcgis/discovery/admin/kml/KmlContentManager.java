package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;

/**
 * This singleton class provides the business logic required to create KMZ.
 */
public class KmlContentManager {
	
	/* Instance variables. */
	ConfigStore configStore		= null;
	Logger logger				= LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
																									PathFinder.getDefaultStatsDir());
	
	/* When non-zero, item loops stop after the first entry and createKmz flips SiteManager.controlToggle. */
	public static int controlFlag;
	
	/* Decoded string table. */
	private static final String[] LITERALS;
	
	static {
		String[] decoded = new String[4];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int state = -1;
		decode: while (true) {
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int skipDecode;
			if (length == 1) {
				skipDecode = 0;
			} else {
				skipDecode = 1;
			}
			while (true) {
				if (skipDecode == 0) {
					char[] work = buffer;
					int at = position;
					while (true) {
						char ch = work[at];
						int key;
						switch (position % 5) {
							case 0:
								key = 118;
								break;
							case 1:
								key = 45;
								break;
							case 2:
								key = 76;
								break;
							case 3:
								key = 50;
								break;
							default:
								key = 35;
								break;
						}
						work[at] = (char) (ch ^ key);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					skipDecode = 1;
					continue;
				}
				if (limit <= position) {
					String value = new String(buffer).intern();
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
							LITERALS = decoded;
							break decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue decode;
					}
				}
				skipDecode = 0;
			}
		}
	}
	
	private static class InstanceHolder {

		private static final KmlContentManager instance = new KmlContentManager();
	}
	
	public static KmlContentManager getInstance() {

    	return InstanceHolder.instance;
    }
	
	public void initialize( ConfigStore configStore) {

		this.configStore = configStore;
	}
	
	/**
	 * Returns an array of items that are currently present in the local kml directory.
	 * 
	 * @return An array of kmz items.
	 * 
	 * @throws AdminException on any problems during this operation.
	 */
	public Item[] getKmzItems() throws AdminException {

		int flag = controlFlag;
		
		/* Set  of kmz items that will be returned to the caller. */
		Collection<Item> kmzItemCollection = new ArrayList<Item>();

		for ( Item configItem : configStore.getAllPkgs()) {
			
			try {
				
				String itemName = configItem.getItemName();
								
				if ( itemName.toLowerCase().lastIndexOf( LITERALS[ 1] ) > 0) {
					
					/* Update the local path of the package and add it to the return collection. */
					configItem.setPathOnServer( getItemDirectory( configItem));
					
					kmzItemCollection.add( configItem);
				}
			} catch( AdminException ae) {
				
				throw ae;
			}
			
			if ( flag != 0) {
				
				break;
			}
		}
		
		return kmzItemCollection.toArray( new Item[ 0]);
	}
	
	/**
	 * Returns a kmz item with the specified item name.
	 * 
	 * @param kmzItemName   Item name of the desired kmz item.
	 * 
	 * @return KmzItem with the specified name.
	 *         null if there is no item with the specified name.
	 *         
	 * @throws AdminException when an error occurs during the operation.
	 */
	public Item getKmzItem( String kmzItemName) throws AdminException {
		
		int flag = controlFlag;
		
		for ( Item item : configStore.getAllPkgs()) {
			
			String configItemName = item.getItemName();
			
			if ( ( configItemName.toLowerCase().lastIndexOf( LITERALS[ 0] ) > 0)   &&   ( configItemName.equalsIgnoreCase( kmzItemName))) {
				
				return item;
			}
			
			if ( flag != 0) {
				
				break;
			}
		}

		return null;
	}
	
	/**
	 * Creates a KMZ package for the item from the given KML document.
	 * 
	 * @param doc   KML document to package.
	 * @param item  Item that receives the new id and is stored as a package.
	 * @return kml item id.
	 * 
	 * @throws AdminException when an error occurs during the operation.
	 * @throws IOException when closing the output fails.
	 */
	public String createKmz( Document doc, Item item) throws AdminException, IOException {

		int flag = controlFlag;
		
		Args.checkForNull(  new Object [] {doc});
		Args.checkForNull(  new Object [] {item});
		
		/* Kml Item ID. */
		String id = null;	
		
		FileOutputStream fos = null;
		String kmzFileName = null;
		
		try {
			/* set the item ID. */
			id = "" + UUID.randomUUID().toString();
			item.setItemID(id);
			
			/* Determine the working directory of KmlContentManager. */
			ServerDirectory serverDirectory = getKmlServerDirectory();
			
			kmzFileName = serverDirectory.getDirectoryPath() + File.separator + item.getItemName();
			
			/* write the kml to the directory. */
			String kmlDocument = XMLUtil.xmlDocumentToString(doc);
			
			ZipUtil.zip(kmzFileName, new String [] {LITERALS[ 2]}, new byte[][] {kmlDocument.getBytes(LITERALS[ 3])});
			
			configStore.putPkg( item);
			
			if( configStore.doBackupServerDirectories()) {
				
				/* Create a task to back up kmz file into grid store. */
				backupKmz(item.getItemName(), kmzFileName);
			}

		}  catch( Exception e) {
			
			logger.log( Level.SEVERE, AgsadminLogCode.KMZ_CREATION_FAILED, e);
			throw new AdminException( AgsadminLogCode.KMZ_CREATION_FAILED, e);
		} finally {

			try {

				if ( fos != null) {

					fos.close();
				}
			} catch( Exception e) {

				throw e;
			}
		}
		
		if ( flag != 0) {
			
			SiteManager.controlToggle = !SiteManager.controlToggle;
		}
				
		return id;
	}
	
	private void backupKmz( String kmzItemName, String pathToKmz) throws Exception {
		
		List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
		tasks.add( new KmzBackupTask( KmlContentManager.this, pathToKmz, kmzItemName));
		CallableUtil.execute( tasks);
	}
	
	/**
	 * returns kml server directory if its configured otherwise throws exception.
	 * 
	 * @return The first configured kml server directory.
	 * @throws AdminException when no kml directory is configured.
	 */
	private ServerDirectory getKmlServerDirectory() throws AdminException {
		
		ServerDirectory[] kmlDirectories = configStore.getAllServerDirs( ServerDirectoryType.KML);
		
		try {
			
			if ( kmlDirectories.length == 0) {

				throw new AdminException( AgsadminLogCode.KML_DIR_NOT_CONFIGURED.message());
			}
		} catch( AdminException ae) {
			
			throw ae;
		}
		
		return kmlDirectories[ 0];
	}
	
	/**
	 * Returns physical directory of the uploaded kmz
	 * 
	 * @return Absolute path of the uploaded kmz.
	 * @throws AdminException when the item or its file cannot be found.
	 */
	public String getItemDirectory( Item kmzItem ) throws AdminException {
		
		Args.checkForNull( new Object [] {kmzItem});
		
		String directory = "";
		try{
		
			String itemId = kmzItem.getItemID();
			
			if ( !configStore.existsPkg( itemId)){
				
				throw new Exception( AgsadminLogCode.INVALID_ITEM_ID.params( itemId).message());
			}
		
			ServerDirectory kmlServerDirectoy = getKmlServerDirectory();
			directory = kmlServerDirectoy.getDirectoryPath() + File.separator + kmzItem.getItemName();
			
			File dir = new File( directory);
			
			if ( !dir.exists()){
				
				throw new Exception( AgsadminLogCode.UPLOADED_ITEM_MISSING.params( itemId).message());
			}
			
			return dir.getAbsolutePath();
			
		} catch( Exception e){
			
			LogCode msgCode = AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND.params( directory);
			logger.log( Level.SEVERE, msgCode, e);
			throw new AdminException( msgCode, e);
		}
	}
}
