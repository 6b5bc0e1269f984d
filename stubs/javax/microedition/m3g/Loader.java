/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Loader.
 *
 * It does not read binary M3G files. It reads a plain text placeholder (UTF-8), one object or
 * item per line; words are separated by blanks, '#' starts a comment line, blank lines are
 * skipped. Integers are decimal or 0x-hex; key values are floats.
 *
 *   group <userID> [<parent>]      a Group
 *   mesh <userID> [<parent>]       a Mesh: an empty VertexBuffer, one TriangleStripArray submesh
 *                                  (one strip of 3), no Appearance
 *   appearance [<userID>]          an Appearance, set as submesh 0's appearance of the last mesh
 *   keyframes <userID> <components> <step|linear|slerp|spline|squad> <duration>
 *                                  a KeyframeSequence whose keyframes are the key lines right
 *                                  after it (with none: one keyframe of zeros at time 0);
 *                                  duration 0 leaves the duration unset (0)
 *   key <time> <value>...          one keyframe: <components> values
 *   param <id> text <string>       a user parameter of the last object: the rest of the line as
 *                                  bytes plus a trailing NUL (how M3G exporters store names)
 *   param <id> ints <int>...       a user parameter: the ints, 4 bytes each, little-endian
 *
 * <parent> is the index of an earlier group line, counting group and mesh lines from 0.
 * An object's user parameters become its user object, a Hashtable of Integer to byte[].
 * load returns the root objects in file order: every group and mesh without a parent, and
 * every keyframes sequence. A missing file, a file without objects, a binary M3G file and a
 * bad line throw IOException.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Loader {
	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		if (name == null) {
			throw new NullPointerException();
		}
		String[][] lines = split(read(name));
		Vector nodes = new Vector();
		Vector roots = new Vector();
		Object3D last = null;
		Mesh lastMesh = null;
		for (int i = 0; i < lines.length; i++) {
			String[] w = lines[i];
			try {
				String kind = w[0];
				if (kind.equals("group") || kind.equals("mesh")) {
					Node node = kind.equals("group") ? (Node) new Group()
							: new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] { 3 }), null);
					node.setUserID(Integer.decode(w[1]).intValue());
					if (w.length > 2) {
						((Group) nodes.elementAt(Integer.parseInt(w[2]))).addChild(node);
					} else {
						roots.addElement(node);
					}
					nodes.addElement(node);
					last = node;
					lastMesh = node instanceof Mesh ? (Mesh) node : lastMesh;
				} else if (kind.equals("appearance")) {
					Appearance appearance = new Appearance();
					if (w.length > 1) {
						appearance.setUserID(Integer.decode(w[1]).intValue());
					}
					lastMesh.setAppearance(0, appearance);
					last = appearance;
				} else if (kind.equals("keyframes")) {
					int keys = 0;
					while (i + 1 + keys < lines.length && lines[i + 1 + keys][0].equals("key")) {
						keys++;
					}
					int components = Integer.parseInt(w[2]);
					KeyframeSequence seq = new KeyframeSequence(Math.max(keys, 1), components, interpolation(w[3]));
					seq.setUserID(Integer.decode(w[1]).intValue());
					int duration = Integer.parseInt(w[4]);
					if (duration != 0) {
						seq.setDuration(duration);
					}
					for (int k = 0; k < keys; k++) {
						String[] key = lines[i + 1 + k];
						float[] value = new float[components];
						for (int c = 0; c < components; c++) {
							value[c] = Float.parseFloat(key[2 + c]);
						}
						seq.setKeyframe(k, Integer.parseInt(key[1]), value);
					}
					if (keys == 0) {
						seq.setKeyframe(0, 0, new float[components]);
					}
					i += keys;
					roots.addElement(seq);
					last = seq;
				} else if (kind.equals("param")) {
					Hashtable params = (Hashtable) last.getUserObject();
					if (params == null) {
						last.setUserObject(params = new Hashtable());
					}
					params.put(Integer.decode(w[1]), param(w));
				} else {
					throw new IllegalArgumentException("unknown line");
				}
			} catch (IOException e) {
				throw e;
			} catch (RuntimeException e) {
				throw new IOException(name + ": bad line '" + join(w) + "': " + e);
			}
		}
		if (roots.isEmpty()) {
			throw new IOException(name + ": no objects");
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	private static byte[] param(String[] w) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (w[2].equals("text")) {
			String text = join(w);
			text = text.substring(text.indexOf(" text ") + 6).trim();
			out.write(text.getBytes("UTF-8"));
			out.write(0);
		} else if (w[2].equals("ints")) {
			for (int i = 3; i < w.length; i++) {
				int v = Integer.decode(w[i]).intValue();
				out.write(v);
				out.write(v >> 8);
				out.write(v >> 16);
				out.write(v >> 24);
			}
		} else {
			throw new IllegalArgumentException("param type must be text or ints");
		}
		return out.toByteArray();
	}

	private static int interpolation(String word) {
		String[] names = { "linear", "slerp", "spline", "squad", "step" };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(word)) {
				return KeyframeSequence.LINEAR + i;
			}
		}
		throw new IllegalArgumentException("unknown interpolation " + word);
	}

	private static String read(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null && Thread.currentThread().getContextClassLoader() != null) {
			in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
		}
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();
			if (data.length > 0 && (data[0] & 0xFF) == 0xAB) {
				throw new IOException(name + ": binary M3G files are not read by this stand-in");
			}
			return new String(data, "UTF-8");
		} finally {
			in.close();
		}
	}

	/** Non-empty, non-comment lines, each split at blanks. */
	private static String[][] split(String text) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			Vector words = new Vector();
			int p = 0;
			while (p < line.length()) {
				while (p < line.length() && line.charAt(p) <= ' ') {
					p++;
				}
				int q = p;
				while (q < line.length() && line.charAt(q) > ' ') {
					q++;
				}
				if (q > p) {
					words.addElement(line.substring(p, q));
				}
				p = q;
			}
			String[] w = new String[words.size()];
			words.copyInto(w);
			lines.addElement(w);
		}
		String[][] result = new String[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	private static String join(String[] w) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < w.length; i++) {
			b.append(i > 0 ? " " : "").append(w[i]);
		}
		return b.toString();
	}
}
