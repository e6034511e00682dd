/*
 * Caches roles per user, string attributes, a combined role list and a domain. User and attribute
 * keys are trimmed and lower-cased, so lookups ignore case and surrounding spaces. Role lists only
 * grow, because adding appends entries not already present, and clear is the only way to drop
 * them.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IdentityCache {
	private Map<String, List<String>> rolesByUser = null;
	private Map<String, String> stringsByKey = null;
	private List<String> allRoles = null;
	private String domain = null;

	/**
	 * The constructor relies on clear to create the collections, so a new cache never holds null
	 * maps or lists.
	 */
	IdentityCache() {
		clear();
	}

	/**
	 * New collections replace the old ones rather than being emptied, so lists handed out earlier
	 * by getRoles or getRolesForUser keep their old contents.
	 */
	public void clear() {
		rolesByUser = new HashMap();
		stringsByKey = new HashMap();
		allRoles = new ArrayList();
		domain = null;
	}

	void addRolesForUser(String username, List<String> roles) {
		addRolesToMap(username, roles, rolesByUser);
	}

	List<String> getRolesForUser(String username) {
		Args.checkForNull(new Object[] { username });
		// Returns null for a user never added, not an empty list, and the returned list is the
		// cached one, so changing it changes the cache.
		return rolesByUser.get(normalizeKey(username));
	}

	void putAttribute(String key, String value) {
		Args.checkForNull(new Object[] { key });
		Args.checkForNull(new Object[] { value });
		// A later put under a key that normalizes to the same text, such as " Name" and "name",
		// overwrites the earlier value.
		stringsByKey.put(normalizeKey(key), value);
	}

	String getAttribute(String key) {
		Args.checkForNull(new Object[] { key });
		return stringsByKey.get(normalizeKey(key));
	}

	void addRoles(List<String> roles) {
		Args.checkForNull(new Object[] { roles });
		appendMissing(allRoles, roles);
	}

	List<String> getRoles() {
		// The live list is returned, so callers see later additions.
		return allRoles;
	}

	void setDomain(String domain) {
		Args.checkForNull(new Object[] { domain });
		// The domain is trimmed but keeps its case, unlike the map keys.
		this.domain = domain.trim();
	}

	String getDomain() {
		return domain;
	}

	private void addRolesToMap(String username, List<String> roles, Map<String, List<String>> map) {
		Args.checkForNull(new Object[] { username });
		Args.checkForNull(new Object[] { roles });

		String key = normalizeKey(username);

		// The list is created on the first add for a user so later adds under the same normalized
		// name merge into it.
		if (map.get(key) == null) {
			map.put(key, new ArrayList());
		}

		appendMissing(map.get(key), roles);
	}

	@Override
	public String toString() {
		return 
				labels[0] + 
				rolesByUser + 
				labels[1] + 
				stringsByKey + 
				labels[2] + 
				allRoles + 
				labels[3] + 
				domain + 
				'}';
	}

	private String normalizeKey(String username) {
		return username.trim().toLowerCase();
	}

	private void appendMissing(List<String> target, List<String> source) { if (target == null)
		return;

	if (source == null) {
		return;
	}

	// Membership uses equals, so roles that differ only in case are both kept, while a repeat
	// within source is skipped once its first copy is added.
	for (String item : source)
		if (!target.contains(item))
			target.add(item);
	}

	// each entry holds a user name and that user's roles; other entries are skipped
	void addRolesFromString(String value) {
		for (String entry : StringUtil.tokenize(value, "")) {
			List<String> parts = StringUtil.tokenize(entry, "");
			if (parts.size() != 2) {
				continue;
			}
			// Each accepted entry goes through addRolesForUser, so the user name is normalized and
			// its roles merge with any already cached.
			addRolesForUser(parts.get(0), StringUtil.tokenize(parts.get(1), ""));
		}
	}

	/**
	 * Prefixes placed between the fields in toString, decoded once when the class loads.
	 */
	private static final String[] labels;

	static
	{
		String[] encoded = { "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			decoded[n] = decode(encoded[n]);
		}
		labels = decoded;
	}

	// each character is xored with a key that repeats every five characters
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int c;
			switch (k % 5)
			{
			case 0:
				c = 28;
				break;
			case 1:
				c = 88;
				break;
			case 2:
				c = 39;
				break;
			case 3:
				c = 23;
				break;
			default:
				c = 116;
			}
			chars[k] = ((char)(chars[k] ^ c));
		}
		return new String(chars).intern();
	}
}
