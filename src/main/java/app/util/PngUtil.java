package app.util;

// CRC-32 table for PNG chunks; built on first use by the caller
public final class PngUtil {
	public static long[] crcTable;
}
