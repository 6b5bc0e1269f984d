/*
 * Reads three name hashes from a stream after the inherited header and turns them into a platform
 * font for face, style and size. Each int is compared with String.hashCode of a fixed constant
 * name, so the resource holds hashes rather than strings. A hash that matches nothing falls back
 * to system face, plain style or small size, and reset drops the font until the next read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

// Loads font descriptors (face, style, size) from resource streams
public final class FontLoader extends HeaderBase {
	public TextFont font;
	private final int monospaceHash = "FACE_MONOSPACE".hashCode();
	private final int proportionalHash = "FACE_PROPORTIONAL".hashCode();
	private final int systemHash = "FACE_SYSTEM".hashCode();
	private final int largeHash = "SIZE_LARGE".hashCode();
	private final int mediumHash = "SIZE_MEDIUM".hashCode();
	private final int smallHash = "SIZE_SMALL".hashCode();
	private final int boldHash = "STYLE_BOLD".hashCode();
	private final int italicHash = "STYLE_ITALIC".hashCode();
	private final int plainHash = "STYLE_PLAIN".hashCode();
	private final int underlinedHash = "STYLE_UNDERLINED".hashCode();
	
	public final void reset() {
		this.font = null;
	}
	
	public final void readFrom(final DataInputStream stream) throws IOException {
		int face;
		
		// The inherited header is read first, and the three ints follow it in the order face,
		// style, size.
		super.readFrom(stream);
		final int faceHash = stream.readInt();
		final int styleHash = stream.readInt();
		final int sizeHash = stream.readInt();
		
		if(faceHash == this.monospaceHash) {
			face = Font.FACE_MONOSPACE;
		} else if(faceHash == this.proportionalHash) {
			face = Font.FACE_PROPORTIONAL;
		} else if(faceHash == this.systemHash) {
			face = Font.FACE_SYSTEM;
		} else {
			face = Font.FACE_SYSTEM;
		}
		
		// Only one style is picked, so bold and italic are never combined here.
		int style;
		if(styleHash == this.boldHash) {
			style = Font.STYLE_BOLD;
		} else if(styleHash == this.italicHash) {
			style = Font.STYLE_ITALIC;
		} else if(styleHash == this.plainHash) {
			style = Font.STYLE_PLAIN;
		} else if(styleHash == this.underlinedHash) {
			style = Font.STYLE_UNDERLINED;
		} else {
			style = Font.STYLE_PLAIN;
		}
		
		int size;
		if(sizeHash == this.smallHash) {
			size = Font.SIZE_SMALL;
		} else if(sizeHash == this.mediumHash) {
			size = Font.SIZE_MEDIUM;
		} else if(sizeHash == this.largeHash) {
			size = Font.SIZE_LARGE;
		} else {
			size = Font.SIZE_SMALL;
		}
		
		this.font = GameContext.platform.createFont(face, style, size);
	}
}
