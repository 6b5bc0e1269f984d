/*
 * Maps names to classes read from a resource of "key=value" lines. The constructor stores each key
 * with its class-name string; initialize then replaces each string with its loaded Class.
 * findClass casts the stored value, so it must be called only after initialize.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public final class ClassTable implements ClassProvider {
	private ObjectTable mappings;

	public ClassTable() {
		mappings = new ObjectTable();
	}

	public ClassTable(final String path) {
		mappings = new ObjectTable();
		final InputStream resourceAsStream;
		// A missing resource leaves the table empty.
		if ((resourceAsStream = this.getClass().getResourceAsStream(path)) == null) {
			return;
		}
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
		// readByte ends the stream with an EOFException, so this catch is also the normal end of
		// parsing; pairs read so far are kept.
		try {
			this.parse(dataInputStream, false);
		} catch (IOException ex) {
		}
		try {
			dataInputStream.close();
		} catch (IOException ex2) {
		}
	}

	public final void initialize() {
		final Enumeration keys = mappings.keys();
		while (keys.hasMoreElements()) {
			final Object key = keys.nextElement();
			final String className;
			if ((className = (String) mappings.get(key)) != null) {
				try {
					Class<?> loadedClass;
					// These two names are stored as null rather than loaded.
					if (!className.equals("XMessage") && !className.equals("XConnection")) {
						loadedClass = Class.forName(className);
					} else {
						loadedClass = null;
					}
					mappings.put(key, loadedClass);
				} catch (ClassNotFoundException obj) {
					// The entry is dropped, so findClass gives null for this key.
					obj.printStackTrace();
					mappings.remove(key);
				}
			}
		}
	}

	public final Class findClass(final String name) {
		return (Class) mappings.get(name);
	}

	private static int readKey(final DataInputStream dataInputStream, final StringBuffer sb) throws IOException {
		int length = 0;
		int result = 0;
		byte b;
		// A key ends at '=' (61) or byte -1. A newline (10) before '=' returns 1 so the line is
		// skipped, and an empty line returns -1, which stops parsing.
		while ((b = dataInputStream.readByte()) != -1 && b != 61) {
			if (b == 10) {
				result = 1;
				break;
			}
			sb.append((char) b);
			++length;
		}
		if (length == 0 && result == 1) {
			return -1;
		}
		return result;
	}

	private static String readValue(final DataInputStream dataInputStream) {
		final StringBuffer sb = new StringBuffer();
		int length = 0;
		try {
			byte b;
			// The value runs to the newline; a final line without one is still kept because EOF is
			// swallowed, and an empty value returns null.
			while ((b = dataInputStream.readByte()) != -1 && b != 10) {
				sb.append((char) b);
				++length;
			}
		} catch (IOException ex) {
		}
		if (length <= 0) {
			return null;
		}
		return sb.toString();
	}

	private void parse(final DataInputStream dataInputStream, final boolean b) throws IOException {
		while (true) {
			final StringBuffer sb = new StringBuffer();
			final int result;
			// An empty key, as in "=x", also ends parsing and drops the remaining lines.
			if ((result = readKey(dataInputStream, sb)) == -1 || sb.length() == 0) {
				break;
			}
			final String key = sb.toString();
			String value;
			if (result != 0 || (value = readValue(dataInputStream)) == null) {
				continue;
			}
			mappings.put(key, value);
		}
	}
}
