package app.render;

import app.engine.Bitmap2;

// parsed .chr file: image regions, frame groups and their offsets
public final class CharData {

	public int count;
	public short[][] frameIds;
	public short[][] offsetX;
	public short[][] offsetY;
	public int groupCount;
	public Bitmap2 image;
	/**
	 * Holds four shorts per region: source x, y, width and height, with width and height read
	 * unsigned.
	 */
	public short[] entryData;
	
}
