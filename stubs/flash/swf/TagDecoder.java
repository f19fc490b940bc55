package flash.swf;

import flash.swf.tags.EnableDebugger;
import flash.swf.tags.FileAttributes;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/** Replacement of the SWF library: reads an FWS or CWS stream and hands each tag to a TagHandler. */
public class TagDecoder {
	private InputStream m_in;

	public TagDecoder(InputStream in) {
		m_in = in;
	}

	public void parse(TagHandler handler) throws IOException {
		try {
			byte[] header = new byte[8];
			new DataInputStream(m_in).readFully(header);
			DataInputStream in = new DataInputStream(header[0] == 'C' ? new InflaterInputStream(m_in) : m_in);
			int rectBits = 5 + 4 * (in.readUnsignedByte() >> 3);
			// the rest of the frame RECT, then frame rate and frame count
			in.readFully(new byte[(rectBits + 7) / 8 - 1 + 4]);
			for (;;) {
				int codeAndLength = u16(in);
				int code = codeAndLength >> 6, length = codeAndLength & 0x3f;
				if (length == 0x3f)
					length = u16(in) | u16(in) << 16;
				if (code == 0)
					return;
				byte[] body = new byte[length];
				in.readFully(body);
				// Only FileAttributes and EnableDebugger2 are decoded here. Each other tag reaches
				// any as a bare code, whereas the SWF library decodes each known tag and calls its
				// own handler method.
				if (code == 69) {
					FileAttributes tag = new FileAttributes(code);
					tag.actionScript3 = length > 0 && (body[0] & 0x08) != 0;
					handler.fileAttributes(tag);
				} else if (code == 64)
					handler.enableDebugger2(new EnableDebugger(code));
				else
					handler.any(new Tag(code));
			}
		} catch (EOFException e) {
			handler.error("The SWF ends before its End tag.");
		}
	}

	private static int u16(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | in.readUnsignedByte() << 8;
	}
}
