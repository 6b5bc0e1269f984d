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

	/**
	 * Reads "key=value" lines from a resource. If it is missing the table stays empty; an
	 * IOException stops parsing but keeps pairs already stored.
	 */
	public ClassTable(final String s) {
		mappings = new ObjectTable();
		final InputStream resourceAsStream;
		if ((resourceAsStream = this.getClass().getResourceAsStream(s)) == null) {
			return;
		}
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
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
			final Object nextElement = keys.nextElement();
			final String s;
			if ((s = (String) mappings.get(nextElement)) != null) {
				try {
					Class<?> loadedClass;
					// These two names map to null rather than being loaded.
					if (!s.equals("XMessage") && !s.equals("XConnection")) {
						loadedClass = Class.forName(s);
					} else {
						loadedClass = null;
					}
					mappings.put(nextElement, loadedClass);
				} catch (ClassNotFoundException obj) {
					// The entry is dropped, so findClass gives null for this key.
					obj.printStackTrace();
					mappings.remove(nextElement);
				}
			}
		}
	}

	public final Class findClass(final String s) {
		return (Class) mappings.get(s);
	}

	/**
	 * Returns 0 after '=' or a 0xFF byte, 1 at a newline after text, -1 on an empty line. End of
	 * stream throws EOFException.
	 */
	private static int readKey(final DataInputStream dataInputStream, final StringBuffer sb) throws IOException {
		int n = 0;
		int n2 = 0;
		byte byte1;
		while ((byte1 = dataInputStream.readByte()) != -1 && byte1 != 61) {
			if (byte1 == 10) {
				n2 = 1;
				break;
			}
			// Bytes become chars one for one, so only single-byte text comes through unchanged.
			sb.append((char) byte1);
			++n;
		}
		if (n == 0 && n2 == 1) {
			return -1;
		}
		return n2;
	}

	private static String readValue(final DataInputStream dataInputStream) {
		final StringBuffer sb = new StringBuffer();
		int i = 0;
		try {
			byte byte1;
			while ((byte1 = dataInputStream.readByte()) != -1 && byte1 != 10) {
				sb.append((char) byte1);
				++i;
			}
		} catch (IOException ex) {
		}
		// An empty value gives null, so its key is skipped.
		if (i <= 0) {
			return null;
		}
		return sb.toString();
	}

	private void parse(final DataInputStream dataInputStream, final boolean b) throws IOException {
		while (true) {
			final StringBuffer sb = new StringBuffer();
			final int key;
			// Parsing ends at the first blank line or at a line that begins with '='.
			if ((key = readKey(dataInputStream, sb)) == -1 || sb.length() == 0) {
				break;
			}
			final String s = sb.toString();
			String value;
			// Lines without '=' are skipped.
			if (key != 0 || (value = readValue(dataInputStream)) == null) {
				continue;
			}
			mappings.put(s, value);
		}
	}
}
