/*
 * Appends a type-3 record: a short length covering type and path bytes, the type, then the path.
 */
package com.valranex.app;

import java.nio.ByteBuffer;

public final class ConfigWriter {

	static void writePathRecord(ByteBuffer buffer, String path) {
		byte[] pathData = path.getBytes();
		buffer.putShort( (short) (pathData.length + 2) );
		buffer.putShort((short) 0x0003);
		buffer.put(pathData);
	}
}
