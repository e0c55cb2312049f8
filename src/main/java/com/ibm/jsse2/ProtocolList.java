/*
 * Builds ordered sets of protocol versions and holds the process-wide default sets. A list is
 * built from names in three steps: parseVersions rejects a null array, normalizeNames expands
 * keyword names into the four concrete protocol names, and toVersions checks each name against the
 * FipsSettings mode and maps it to a ProtocolVersion. The constructor then sorts the result and
 * records its first and last entries. The static initializer reads a system property into
 * protocolNames, keeping any bad entry in initError, and then builds preferredList, allowedList
 * and enabledList; enabledList first passes through filterSupported against protocolNames. A
 * non-null initError is thrown by every constructor call, including the ones the initializer makes
 * for the defaults.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolList {

	/**
	 * Set once in the static initializer and handed out unchanged by getPreferred.
	 */
	private static ProtocolList preferredList;

	/**
	 * Default list built from names filtered through protocolNames; selectDefault(false) and
	 * matchesMode(list, false) use it.
	 */
	private static ProtocolList enabledList;

	/**
	 * Returned by selectDefault(true); in the branch with no FipsSettings restriction it is the
	 * very same object as preferredList.
	 */
	private static ProtocolList allowedList;

	/**
	 * Sorted in place by the constructor; getVersions returns this list itself, so a caller that
	 * changes it changes this object.
	 */
	private final ArrayList<ProtocolVersion> versions;

	/**
	 * First entry after sorting, or NONE for an empty list; lowestVersion always holds the same
	 * value.
	 */
	final ProtocolVersion minVersion;

	final ProtocolVersion maxVersion;

	final ProtocolVersion lowestVersion;

	static final Debug debugLog;

	/**
	 * Becomes true only when the system property is present and non-empty.
	 */
	private static boolean customized;

	/**
	 * Names accepted from the system property, or the default names when it is absent;
	 * filterSupported keeps only input names found here.
	 */
	private static ArrayList<String> protocolNames;

	/**
	 * Holds the last invalid property entry seen at class initialization; the constructor throws
	 * it before doing anything else.
	 */
	private static IllegalArgumentException initError;

	/**
	 * Message and keyword texts decoded once at class initialization; the methods refer to them by
	 * index.
	 */
	private static final String[] strings;

	ProtocolList(String[] names) {
		this(parseVersions(names));
	}

	/**
	 * A list holding only SSL20_HELLO is rejected, but SSL20_HELLO next to other versions is kept.
	 * An empty list is allowed and sets all three bounds to NONE. Sorting reorders the caller's
	 * list, since the field keeps that same list.
	 */
	ProtocolList(ArrayList<ProtocolVersion> versionList) {
		if (initError != null)
			throw initError;
		versions = versionList;
		try {
			if (versions.size() == 1 && versions.contains(ProtocolVersion.SSL20_HELLO)) {
				throw new IllegalArgumentException(strings[0]);
			} else if (versions.size() == 0) {
				minVersion = ProtocolVersion.NONE;
				maxVersion = ProtocolVersion.NONE;
				lowestVersion = ProtocolVersion.NONE;
			} else {
				Collections.sort(versions);
				minVersion = versions.get(0);
				maxVersion = versions.get(versions.size() - 1);
				lowestVersion = versions.get(0);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	// Expands the keywords in the given names into protocol names and rejects unknown ones.
	private static ArrayList<String> normalizeNames(String[] names) {
		// Names are added only if not already present, so the result has no duplicates and keeps
		// the order of first addition.
		ArrayList list = new ArrayList();
		boolean addAllVersions = false;

		// First pass: any null entry fails at once, before anything is added. The keyword
		// strings[7] always asks for all four versions; strings[16], strings[10] and strings[14]
		// do so only while the provider's sslv3Allowed flag is set.
		for (int index = 0; index < names.length; ++index) {
			String name;
			try {
				name = names[index];
				if (name == null) {
					throw new IllegalArgumentException(strings[4]);
				}

				if (name.equalsIgnoreCase(strings[7])) {
					addAllVersions = true;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			try {
				if ((name.equalsIgnoreCase(strings[16])
						|| name.equalsIgnoreCase(strings[10])
						|| name.equalsIgnoreCase(strings[14]))
						&& IBMJSSEProvider2.sslv3Allowed) {
					addAllVersions = true;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
		}

		try {
			// The all-versions expansion runs before the second pass, so those four names come
			// first; the constructor sorts later, so this order does not reach the final list.
			if (addAllVersions) {
				try {
					if (!list.contains(ProtocolVersion.SSL30.name)) {
						list.add(ProtocolVersion.SSL30.name);
					}
				} catch (IllegalArgumentException e) {
					throw e;
				}

				try {
					if (!list.contains(ProtocolVersion.TLS10.name)) {
						list.add(ProtocolVersion.TLS10.name);
					}
				} catch (IllegalArgumentException e) {
					throw e;
				}

				try {
					if (!list.contains(ProtocolVersion.TLS11.name)) {
						list.add(ProtocolVersion.TLS11.name);
					}
				} catch (IllegalArgumentException e) {
					throw e;
				}

				try {
					if (!list.contains(ProtocolVersion.TLS12.name)) {
						list.add(ProtocolVersion.TLS12.name);
					}
				} catch (IllegalArgumentException e) {
					throw e;
				}
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		// Second pass: each concrete protocol name matches regardless of case and is added in the
		// caller's spelling, then the loop moves to the next name.
		for (int index = 0; index < names.length; ++index) {
			String name = names[index];
			try {
				if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name) || name.equalsIgnoreCase(ProtocolVersion.TLS10.name)
						|| name.equalsIgnoreCase(ProtocolVersion.TLS11.name)
						|| name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
					try {
						if (!list.contains(name)) {
							list.add(name);
						}
						continue;
					} catch (IllegalArgumentException e) {
						throw e;
					}
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			try {
				// strings[13] stands for TLS10 alone.
				if (name.equalsIgnoreCase(strings[13])) {
					try {
						if (!list.contains(ProtocolVersion.TLS10.name)) {
							list.add(ProtocolVersion.TLS10.name);
						}
						continue;
					} catch (IllegalArgumentException e) {
						throw e;
					}
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			try {
				// strings[11] adds SSL30 and TLS10.
				if (name.equalsIgnoreCase(strings[11])) {
					try {
						if (!list.contains(ProtocolVersion.SSL30.name)) {
							list.add(ProtocolVersion.SSL30.name);
						}
					} catch (IllegalArgumentException e) {
						throw e;
					}

					try {
						if (!list.contains(ProtocolVersion.TLS10.name)) {
							list.add(ProtocolVersion.TLS10.name);
						}
						continue;
					} catch (IllegalArgumentException e) {
						throw e;
					}
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			try {
				// strings[8] adds all four versions.
				if (name.equalsIgnoreCase(strings[8])) {
					try {
						if (!list.contains(ProtocolVersion.SSL30.name)) {
							list.add(ProtocolVersion.SSL30.name);
						}
					} catch (IllegalArgumentException e) {
						throw e;
					}

					try {
						if (!list.contains(ProtocolVersion.TLS10.name)) {
							list.add(ProtocolVersion.TLS10.name);
						}
					} catch (IllegalArgumentException e) {
						throw e;
					}

					try {
						if (!list.contains(ProtocolVersion.TLS11.name)) {
							list.add(ProtocolVersion.TLS11.name);
						}
					} catch (IllegalArgumentException e) {
						throw e;
					}

					try {
						if (!list.contains(ProtocolVersion.TLS12.name)) {
							list.add(ProtocolVersion.TLS12.name);
						}
						continue;
					} catch (IllegalArgumentException e) {
						throw e;
					}
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			try {
				// strings[6] is accepted but adds nothing; any other name fails with the name put
				// in front of strings[5].
				if (name.equalsIgnoreCase(strings[6])) {
					continue;
				}

				throw new IllegalArgumentException(name + strings[5]);
			} catch (IllegalArgumentException e) {
				throw e;
			}
		}

		try {
			// Without SSL30 in the list, or while the provider's sslv3Disabled flag is clear, the
			// list is returned unchanged; otherwise SSL30 is logged and stripped below.
			if (list.contains(ProtocolVersion.SSL30.name) && IBMJSSEProvider2.sslv3Disabled) {
				if (debugLog != null && Debug.isOn(strings[9])) {
					System.out.println(strings[12]);
				}
			} else {
				return list;
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		boolean removed = list.remove(ProtocolVersion.SSL30.name);

		try {
			// If stripping SSL30 leaves nothing, the call fails instead of returning an empty
			// list. For example, an input holding only the SSL30 name fails here, while an empty
			// input array returns an empty list and the constructor gives NONE bounds.
			if (list.size() == 0 && removed) {
				throw new IllegalArgumentException(strings[15]);
			} else {
				return list;
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	// Checks each name against the active FIPS settings and turns it into a version.
	private static ArrayList<ProtocolVersion> toVersions(ArrayList<String> names) {
		// Collects versions without duplicates, in the order of the incoming names.
		ArrayList result = new ArrayList();

		for (int index = 0; index < names.size(); ++index) {
			String name = names.get(index);
			try {
				if (name == null) {
					throw new IllegalArgumentException(strings[17]);
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			try {
				// The mode checks apply in this order: FipsSettings enabled allows only TLS10; a
				// non-zero policy or level 1 allows only TLS12; level 2 allows TLS10 to TLS12;
				// otherwise no name is restricted. These tests use case-sensitive equals, unlike
				// the matching below.
				if (FipsSettings.isEnabled()) {
					if (!name.equals(ProtocolVersion.TLS10.name)) {
						throw new IllegalArgumentException(strings[22]);
					}
				} else if (FipsSettings.getPolicy() != 0) {
					if (!name.equals(ProtocolVersion.TLS12.name)) {
						throw new IllegalArgumentException(strings[21]);
					}
				} else if (FipsSettings.getLevel() == 1) {
					if (!name.equals(ProtocolVersion.TLS12.name)) {
						throw new IllegalArgumentException(strings[19]);
					}
				} else if (FipsSettings.getLevel() == 2) {
					if (!name.equals(ProtocolVersion.TLS10.name)
							&& !name.equals(ProtocolVersion.TLS11.name)
							&& !name.equals(ProtocolVersion.TLS12.name)) {
						throw new IllegalArgumentException(strings[18]);
					}
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			try {
				// fromName is called twice for the same name, once for the duplicate test and once
				// for the value added.
				if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name)
						|| name.equalsIgnoreCase(ProtocolVersion.TLS10.name)
						|| name.equalsIgnoreCase(ProtocolVersion.TLS11.name)
						|| name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
					try {
						if (!result.contains(ProtocolVersion.fromName(name)))
							result.add(ProtocolVersion.fromName(name));
					} catch (IllegalArgumentException e) {
						throw e;
					}

					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			// A name that passes the mode check but is none of the four versions ends up here.
			throw new IllegalArgumentException(name + strings[20]);
		}

		return result;
	}

	private static ArrayList<ProtocolVersion> parseVersions(String[] names) {
		try {
			// The null check has to come here because normalizeNames reads names.length straight
			// away.
			if (names == null) {
				throw new IllegalArgumentException(strings[1]);
			} else {
				return toVersions(normalizeNames(names));
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	boolean contains(ProtocolVersion version) {
		try {
			// SSL20_HELLO is always reported as absent, even when the list holds it.
			if (version == ProtocolVersion.SSL20_HELLO) {
				return false;
			} else {
				return versions.contains(version);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	Collection<ProtocolVersion> getVersions() {
		return versions;
	}

	// Returns the highest listed version whose code does not exceed the given one.
	ProtocolVersion floorVersion(ProtocolVersion version) {
		// Stays null when the list is empty or every entry's code is above the given one.
		ProtocolVersion floor = null;
		Iterator iterator = versions.iterator();

		ProtocolVersion current;
		while (iterator.hasNext()) {
			current = (ProtocolVersion) iterator.next();
			try {
				// The early break gives the highest match only when the entries are in ascending
				// code order. With codes 768, 769 and 771 and a query of 770, the loop keeps 769
				// and stops at 771.
				if (current.code > version.code)
					break;
			} catch (IllegalArgumentException e) {
				throw e;
			}

			floor = current;
		}

		return floor;
	}

	synchronized String[] getProtocolNames() {
		Vector names = new Vector();
		Iterator iterator = versions.iterator();

		while (iterator.hasNext()) {
			ProtocolVersion version = (ProtocolVersion) iterator.next();
			// Codes 768 to 771 map to SSL30, TLS10, TLS11 and TLS12; any other code, such as
			// SSL20_HELLO's, adds no name.
			switch (version.code) {
				case 768 : {
					try {
						names.add(ProtocolVersion.SSL30.name);
					} catch (IllegalArgumentException e) {
						throw e;
					}
					break;
				}

				case 769 : {
					names.add(ProtocolVersion.TLS10.name);
					break;
				}

				case 770 : {
					names.add(ProtocolVersion.TLS11.name);
					break;
				}

				case 771 : {
					names.add(ProtocolVersion.TLS12.name);
					break;
				}
			}
		}

		return (String[]) names.toArray(new String[0]);
	}

	@Override
	public String toString() {
		return versions.toString();
	}

	static ProtocolList selectDefault(boolean allowed) {
		try {
			return allowed ? allowedList : enabledList;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	public boolean sameVersions(ProtocolList other) {
		try {
			// Checking containment both ways compares the two lists as sets, ignoring order and
			// repeated entries.
			if (versions.containsAll(other.versions) && other.versions.containsAll(versions)) {
				return true;
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		return false;
	}

	static boolean matchesMode(ProtocolList list, boolean allowed) {
		// The other list must not be null, because sameVersions reads its versions field.
		return allowed ? allowedList.sameVersions(list) : enabledList.sameVersions(list);
	}

	static ProtocolList getPreferred() {
		return preferredList;
	}

	static boolean isCustomized() {
		return customized;
	}

	public static String[] filterSupported(String[] names) {
		ArrayList supported = new ArrayList();

		// Matching uses the exact text held in protocolNames, and the result keeps the order of
		// the input.
		for (String name : names) {
			try {
				if (protocolNames.contains(name)) {
					supported.add(name);
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
		}

		try {
			// Returns null rather than an empty array when nothing matches. Passing that null to
			// the String[] constructor makes parseVersions throw, so a property that excludes
			// every default name makes building enabledList fail.
			if (supported.size() == 0) {
				if (debugLog != null && Debug.isOn(strings[3])) {
					System.out.println(strings[2]);
				}

				return null;
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		String[] result = new String[supported.size()];

		try {
			for (int index = 0; index < result.length; ++index) {
				result[index] = (String) supported.get(index);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		return result;
	}

	// First step of the string decoding: a one-character text gets its character flipped.
	private static char[] decodeToChars(String text) {
		char[] chars = text.toCharArray();
		int length;
		do {
			length = chars.length;
			// Arrays of any length other than one come back unchanged.
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x6a;
		return chars;
	}

	// Second step of the string decoding: each character is flipped with a five-value rolling key.
	private static String decodeString(char[] chars) {
		int index = 0;
		while (index < chars.length) {
			int key;
			// The key repeats every five characters; for example index 7 gives 7 % 5 = 2, so that
			// character is flipped with 30.
			switch (index % 5) {
				case 0 :
					key = 72;
					break;
				case 1 :
					key = 40;
					break;
				case 2 :
					key = 30;
					break;
				case 3 :
					key = 94;
					break;
				default :
					key = 106;
					break;
			}
			chars[index] ^= key;
			index++;
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	static {
		// The strings table is filled first, because the rest of the initializer and the
		// constructors it calls read entries from it.
		String[] decoded = new String[28];
		decoded[0] = decodeString(decodeToChars(""));
		decoded[1] = decodeString(decodeToChars(""));
		decoded[2] = decodeString(decodeToChars(""));
		decoded[3] = decodeString(decodeToChars(""));
		decoded[4] = decodeString(decodeToChars(""));
		decoded[5] = decodeString(decodeToChars(""));
		decoded[6] = decodeString(decodeToChars(""));
		decoded[7] = decodeString(decodeToChars(""));
		decoded[8] = decodeString(decodeToChars(""));
		decoded[9] = decodeString(decodeToChars(""));
		decoded[10] = decodeString(decodeToChars(""));
		decoded[11] = decodeString(decodeToChars(""));
		decoded[12] = decodeString(decodeToChars(""));
		decoded[13] = decodeString(decodeToChars(""));
		decoded[14] = decodeString(decodeToChars(""));
		decoded[15] = decodeString(decodeToChars(""));
		decoded[16] = decodeString(decodeToChars(""));
		decoded[17] = decodeString(decodeToChars(""));
		decoded[18] = decodeString(decodeToChars(""));
		decoded[19] = decodeString(decodeToChars(""));
		decoded[20] = decodeString(decodeToChars(""));
		decoded[21] = decodeString(decodeToChars(""));
		decoded[22] = decodeString(decodeToChars(""));
		decoded[23] = decodeString(decodeToChars(""));
		decoded[24] = decodeString(decodeToChars(""));
		decoded[25] = decodeString(decodeToChars(""));
		decoded[26] = decodeString(decodeToChars(""));
		decoded[27] = decodeString(decodeToChars(""));
		strings = decoded;

		debugLog = Debug.getInstance(decodeString(decodeToChars("")));
		customized = false;
		protocolNames = new ArrayList();
		initError = null;

		// Protocols named in the system property take precedence over the defaults.
		String property = strings[25].isEmpty() ? null : AccessController.doPrivileged(new GetPropertyAction(strings[25]));

		if (debugLog != null && Debug.isOn(decodeString(decodeToChars("")))) {
			System.out.println(decodeString(decodeToChars("")) + property);
		}

		// With no property value, the default names depend only on whether FipsSettings is
		// enabled.
		if (property == null || property.length() == 0) {
			if (FipsSettings.isEnabled()) {
				protocolNames.add(ProtocolVersion.TLS10.name);
			} else {
				protocolNames.add(ProtocolVersion.SSL30.name);
				protocolNames.add(ProtocolVersion.TLS10.name);
				protocolNames.add(ProtocolVersion.TLS11.name);
				protocolNames.add(ProtocolVersion.TLS12.name);
			}
		} else {
			// A value wrapped in a pair of double quotes has them removed, so a quoted value and a
			// bare value give the same parts.
			if (property.charAt(0) == '"' && property.charAt(property.length() - 1) == '"') {
				property = property.substring(1, property.length() - 1);
			}

			String[] parts = property.split("");

			// Each part is trimmed and checked by ProtocolVersion.fromName. A part it rejects is
			// stored as initError instead of being thrown, so later parts are still read and the
			// last failure wins.
			for (int index = 0; index < parts.length; ++index) {
				parts[index] = parts[index].trim();

				try {
					ProtocolVersion.fromName(parts[index]);
					protocolNames.add(parts[index]);
				} catch (IllegalArgumentException e) {
					initError = new IllegalArgumentException(strings[26] + parts[index] + strings[23], e);
				}
			}

			// When FipsSettings is enabled, a property naming SSL20_HELLO or SSL30 also sets
			// initError, even though fromName accepted it.
			if (initError == null && FipsSettings.isEnabled()) {
				for (String name : protocolNames) {
					if (ProtocolVersion.SSL20_HELLO.name.equals(name) || ProtocolVersion.SSL30.name.equals(name)) {
						initError = new IllegalArgumentException(strings[24] + name + strings[27]);
					}
				}
			}

			customized = true;
		}

		// Each branch picks the same restriction toVersions enforces for that mode, so the default
		// names pass its checks. The property only narrows enabledList, through filterSupported.
		if (FipsSettings.isEnabled()) {
			preferredList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
			allowedList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
			enabledList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name }));
		} else if (FipsSettings.getLevel() == 1 || FipsSettings.getPolicy() != 0) {
			preferredList = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
			allowedList = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
			enabledList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS12.name }));
		} else if (FipsSettings.getLevel() == 2) {
			preferredList = new ProtocolList(
					new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
			allowedList = new ProtocolList(
					new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
			enabledList = new ProtocolList(
					filterSupported(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
		} else {
			preferredList = new ProtocolList(
					new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
			allowedList = preferredList;
			enabledList = new ProtocolList(
					filterSupported(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
		}

		// When the debug key is on, the chosen default lists are printed after they are built.
		if (debugLog != null && Debug.isOn(decodeString(decodeToChars("")))) {
			System.out.println(decodeString(decodeToChars("")) + allowedList);
			System.out.println(decodeString(decodeToChars("")) + allowedList);
			System.out.println(decodeString(decodeToChars("")) + enabledList);
		}
	}
}
