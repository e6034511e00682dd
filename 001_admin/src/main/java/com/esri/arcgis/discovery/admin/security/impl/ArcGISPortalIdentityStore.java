/*
 * Serves users and roles from a portal for the admin security layer. initialize builds the portal
 * object from the store properties, and each portal-backed method then forwards to it, so
 * initialize must run first. Role lookups for a user read the request properties of the current
 * admin operation context. Those properties decide between an admin-credential lookup of the named
 * user and a lookup for the caller. authorize combines a relational catalog check, a role shortcut
 * and a federated service lookup to decide access, and constant keys come from a table decoded
 * once when the class loads.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcGISPortalIdentityStore implements UserStore, RoleStore{
	
	/**
	 * Set by initialize and shared by every portal-backed method; it stays null until then, and
	 * testConnection skips the check while it is null.
	 */
	ArcGISPortal portal = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	@Override
	public void initialize(Map<String, String> props)
			throws AGSSecurityException {
		// A null property map is rejected before any portal is built, so the existing portal field
		// is left as it was.
		if(props == null){
			throw new AGSSecurityException(strings[7]);
		}
		
		// The portal is built before the connection test so the test has something to check; a
		// failed test is only logged, so initialize still returns normally when the portal cannot
		// be reached.
		portal = ArcGISPortal.getArcGISPortal(props);
		testConnection(props);
		
	}

	@Override
	public boolean getUsersWithinRole(String role, List<String> usernames,
			String pattern, int maxCount) throws IllegalArgumentException,
			AGSSecurityException {
		return false;
	}

	@Override
	public boolean getRolesForUser(String username, List<String> rolenames,
			String pattern, int maxCount) throws IllegalArgumentException,
			AGSSecurityException {
		// Without an admin operation context there are no request properties to read, so no roles
		// are added and the caller's list is left as passed in.
		AdminOperationContext context = AdminOperationContextManager.getContext();
		if (context == null ){
			return false;
		}
		
		 Map<String, String> requestProperties = context.getAllRequestProperties();
		 // The flag arrives as text in the request properties; a missing or empty value is
		 // replaced by the default from the string table before it is parsed.
		 String authorizeUsingFederation = requestProperties.get(strings[5]);
		 
		 if ( authorizeUsingFederation == null || authorizeUsingFederation.isEmpty() ){
			 authorizeUsingFederation = strings[4];
		 }
		 // The REST URL and referer travel with the request and reach the portal in both branches;
		 // either is null when the request does not carry it.
		 String restUrl = requestProperties.get( strings[3] );
		 String referer = requestProperties.get( strings[6] );
		 
		 //If authorize using federation is true, look up the user's roles with admin credentials
		 if ( Boolean.parseBoolean(authorizeUsingFederation) == true ){
			 // Boolean.parseBoolean yields true only for the text true in any case, so every other
			 // value takes the caller's-own-roles branch; in both branches roles are appended to
			 // what the list already holds, without removing duplicates.
			 rolenames.addAll( portal.getRolesForOtherUserUsingAdminCredentials(username, restUrl, referer));
		 }else{
			rolenames.addAll( portal.getRolesForUser( restUrl, referer ) );
		 }
		return false;
	}

	@Override
	public void addRole(Role role) throws AGSSecurityException {
		
	}

	@Override
	public void updateRole(Role role) throws AGSSecurityException {
		
	}

	@Override
	public void deleteRole(String role) throws AGSSecurityException {
		
	}

	@Override
	public void assignRoles(String username, List<String> rolenames)
			throws AGSSecurityException {
		
	}

	@Override
	public void removeRoles(String username, List<String> rolenames)
			throws AGSSecurityException {
		
	}

	@Override
	public void addUsersToRole(String rolename, List<String> usernames)
			throws AGSSecurityException {
		
	}

	@Override
	public void removeUsersFromRole(String rolename, List<String> usernames)
			throws AGSSecurityException {
		
	}

	@Override
	public boolean validateUser(String username, String password)
			throws AGSSecurityException {
		return false;
	}

	@Override
	public void addUser(User user) throws AGSSecurityException {
		
	}

	@Override
	public void updateUser(User user) throws AGSSecurityException {
		
	}

	@Override
	public void deleteUser(String username) throws AGSSecurityException {
		
	}

	@Override
	public void changePassword(String username, String oldPassword,
			String newPassword) throws AGSSecurityException {
		
	}

	@Override
	public String resetPassword(String username, String answer)
			throws AGSSecurityException {
		return null;
	}

	@Override
	public void changeSecretQuestion(String username, String password,
			String question, String answer) throws AGSSecurityException {
		
	}

	@Override
	public boolean getAllUsers(List<User> users, String pattern, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		return false;
	}

	@Override
	public User getUser(String username) throws AGSSecurityException {
		return new User("");
	}

	@Override
	public boolean testConnection(Map<String, String> props)
			throws AGSSecurityException {
		// Ordinary exceptions from the portal check are logged as a failed portal connection,
		// while any other Throwable is swallowed without logging; either way the method returns
		// true, including when no portal is set.
		try{
			if (portal != null){
				portal.testConnection(null, null);
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CONNECT_TO_PORTAL_SERVER, new String[0]);
		}catch (Throwable t) {
			// a failed connection test never fails the store
		}
		return true;
	}

	@Override
	public Map<String, String> encrypt(Map<String, String> props)
			throws AGSSecurityException {
		// The same map object is handed back unmodified, and decrypt below does likewise.
		return props;
	}

	@Override
	public Map<String, String> decrypt(Map<String, String> props)
			throws AGSSecurityException {
		return props;
	}

	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		return true;
	}

	@Override
	public boolean getAllRoles(List<Role> allRoles, String pattern, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		// The portal fills the caller's list directly, with pattern and maxCount passed through
		// unchanged.
		portal.getAllRoles(allRoles, pattern, maxCount);
		return false;
	}

	@Override
	public boolean getAllUsers(List<User> users, int startIndex, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		return false;
	}

	@Override
	public boolean getAllRoles(List<Role> roles, int startIndex, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		// startIndex and maxCount pass straight through to the portal's paged role lookup.
		portal.getAllRoles(roles, startIndex, maxCount);
		return false;
	}

	@Override
	public Role getRole(String roleName) throws AGSSecurityException {
		return portal.getRole(roleName);
	}

	@Override
	public long getTotalUsers() throws AGSSecurityException {
		return 0L;
	}

	@Override
	public long getTotalRoles() throws AGSSecurityException {
		return portal.getTotalRoles();
	}
	
	public TokenParams validateToken( String token, String backendUrl ) throws IllegalArgumentException, AGSSecurityException {
		// The token and backend URL are handed to the portal as given, and its result is returned
		// directly.
		return portal.validateToken(token, backendUrl);
	}
	
	/**
	 * Checks whether the resource may be accessed through the portal.
	 * 
	 * For a relational feature service the source catalog must be accessible, otherwise the
	 * service is reported as unavailable. When federation is not used for authorization and the
	 * given roles contain the matching entry, access is granted right away. Otherwise the service
	 * is looked up in federated mode with the token and referrer, and access is granted when it
	 * is found.
	 * 
	 * @throws Exception 
	 */
	public boolean authorize(String encryptedTokenString, 
			String origin, 
			String authResource, 
			List<String> roles,
			Resource resource, 
			String accessRight,
			boolean relationalService) 
					throws Exception {
		
		try{
			// Both the relational catalog check and the federated lookup go through the site's
			// service manager.
			SiteManager site = SiteManager.getInstance();
			ServiceManager serviceManager = site.getServiceManager();
			
			// The catalog check runs only for relational services, and only when a feature service
			// exists under the resource's folder and name; when none is found the method moves on
			// to the role test.
			if ( relationalService){
				String serviceFolder = resource.getFolderName();
				String serviceName   = resource.getServiceName();
				Service featureService = serviceManager.getService( serviceFolder, serviceName, GISServiceTypes.FeatureServer.toString());
				try {
					if (featureService != null ){
						boolean sourceRelationalCatalogAccesible = serviceManager.isSourceRelationalCatalogAccesible(featureService, 
								portal, 
								encryptedTokenString, 
								origin);
						// An inaccessible catalog is logged at SEVERE and then thrown as a
						// security exception carrying the same service-unavailable message, built
						// from the full service name, so the caller gets an error rather than
						// false.
						if(!sourceRelationalCatalogAccesible){
							String serviceFQUrl = ServiceNameBuilder.buildClassicFQServiceName( serviceFolder, serviceName, GISServiceTypes.FeatureServer.toString());
							logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_UNAVAILABLE.params(serviceFQUrl), new String[0]);
							throw new AGSSecurityException(AgsadminLogCode.SERVICE_UNAVAILABLE.params(serviceFQUrl).message());
						}
					}
				} catch (AdminException e) {
					throw e;
				}
			}
			
			//fast exit path when federation is not used for authorization
			if ( roles.contains( strings[2] ) ) {
				// The shortcut needs both the table's role entry in roles and federation-based
				// authorization switched off; with federation on, even that role goes through the
				// service lookup.
				if ( portal.isAuthorizeUsingFederation() == false ){
					return true;
				}
			}
			
			Map<String,String> properties = null;

			// Properties are built only when a token is given; with a null token the lookup
			// receives null and the origin is not passed on.
			if (encryptedTokenString != null ){
				properties = new HashMap<String,String>();
				properties.put( strings[1], encryptedTokenString);
				properties.put( strings[0], origin);
			}
			
			// The ACCESS privilege is requested on the resource's own service type, which may
			// differ from the FeatureServer type used in the catalog check.
			Service accessibleServiceBasedOnProperties = serviceManager
			.getServiceInFederatedMode(resource.getFolderName(), 
											   resource.getServiceName(), 
											   resource.getServiceType(),
											   Privilege.ACCESS,
											   properties,
											   false);
			return accessibleServiceBasedOnProperties != null ? true: false;
		}catch(AdminException ex){
			// AdminException from the service manager, including the one rethrown from the catalog
			// check, reaches the caller wrapped in AGSSecurityException.
			throw new AGSSecurityException(ex);
		}
	}

	/**
	 * This and the accessors below forward to the portal and so depend on initialize having run.
	 */
	public String getTokenServiceUrl() {
		return portal.getTokenServiceUrl();
	}

	public String getOwningSystemUrl() {
		return portal.getOwningSystemUrl();
	}
	
	public ArcGISPortalMode getPortalMode(){
		return portal.getPortalMode();
	}
	public boolean isAuthorizeUsingFederation() {
		return portal.isAuthorizeUsingFederation();
	}

	/**
	 * Holds the constant keys and values used above by position; the entries are decoded once,
	 * when the class loads.
	 */
	private static final String[] strings;
	static{
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] strs = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			strs[n] = decode(encoded[n]);
		}
		strings = strs;
	}

	// each character is xored with a key that repeats every five characters
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int c;
			switch (k % 5)
			{
			case 0:
				c = 52;
				break;
			case 1:
				c = 71;
				break;
			case 2:
				c = 84;
				break;
			case 3:
				c = 75;
				break;
			default:
				c = 75;
			}
			chars[k] = ((char)(chars[k] ^ c));
		}
		// Interning makes each decoded constant the canonical instance of that string.
		return new String(chars).intern();
	}
}
