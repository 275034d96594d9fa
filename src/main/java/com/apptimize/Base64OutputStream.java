package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link java.io.FilterOutputStream} that either encodes or decodes Base64 data
 * as it writes it out. Data is encoded when the options contain bit 1, otherwise it is decoded.
 * Be sure to call {@link #finish()} or {@link #close()} at the end.
 */
public class Base64OutputStream extends FilterOutputStream {

	private boolean encode;
	private int position;
	private byte[] buffer;
	private int bufferSize;
	private int lineLength;
	private boolean breakLines;
	private byte[] outputBuffer;
	private boolean suspended;
	private int options;
	private byte[] decodeTable;

	public Base64OutputStream(OutputStream out, int options) {
		super(out);
		breakLines = (options & 8) != 0;
		encode = (options & 1) != 0;
		bufferSize = encode ? 3 : 4;
		buffer = new byte[bufferSize];
		position = 0;
		lineLength = 0;
		suspended = false;
		outputBuffer = new byte[4];
		this.options = options;
		decodeTable = Base64Decoder.getDecodeTable(options);
	}

	@Override
	public void write(int theByte) throws IOException {
		// Encoding suspended?
		if (suspended) {
			out.write(theByte);
			return;
		}

		if (encode) {
				buffer[position++] = (byte) theByte;
				if (position >= bufferSize) {
					// Enough to encode.
					out.write(Base64Decoder.encodeBlock(outputBuffer, buffer,
							bufferSize, options));

					lineLength += 4;
					if (breakLines && lineLength >= 76) {
						out.write('\n');
						lineLength = 0;
					} // end if: end of output line
					position = 0;
				} // end if: enough to output
			} else {

			if (decodeTable[theByte & 0x7f] > -5) {
				buffer[position++] = (byte) theByte;
				if (position >= bufferSize) {
					// Enough to output.
					int len = Base64Decoder.decodeBlock(buffer, 0, outputBuffer, 0,
							options);
					out.write(outputBuffer, 0, len);
					position = 0;
				} // end if: enough to output
			}
			else if (decodeTable[theByte & 0x7f] != -5) {
				throw new IOException(messages[1]);
			}
		}
	}

	@Override
	public void write(byte[] theBytes, int off, int len) throws IOException {
		if (suspended) {
			out.write(theBytes, off, len);
			return;
		} else {
			for (int i = 0; i < len; i++) {
					write(theBytes[off + i]);
			}
		}
	}

	public void finish() throws IOException {
		if (position > 0) {
			if (encode) {
				out.write(Base64Decoder.encodeBlock(outputBuffer, buffer,
						position, options));
				position = 0;
			} // end if: encoding
			else {
				throw new IOException(messages[0]);
			}
		}
	}

		@Override
	public void close() throws IOException {
		finish();
		super.close();
		buffer = null;
		out = null;
	}
	private static final String[] messages;
	static {
		String[] cc = { "", "" };
		for (int i = 0; i < cc.length; i++) {
			char[] jj = cc[i].toCharArray();
			for (int p = 0; p < jj.length; p++) {
				switch(p%5) {
				case 0: {
					jj[p] = (char) (jj[p] ^ 62);
					break;
				}
				case 1: {
					jj[p] = (char) (jj[p] ^ 2);
					break;
				}
				case 2: {
					jj[p] = (char) (jj[p] ^ 26);
					break;
				}
				case 3: {
					jj[p] = (char) (jj[p] ^ 40);
					break;
				}
				case 4: {
					jj[p] = (char) (jj[p] ^ 114);
					break;
				}
				}
			}
			cc[i] = new String(jj).intern();
		}
		messages=cc;
	}
}
