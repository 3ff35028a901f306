package com.privalio.dstreader.customclasses.dst;

import java.util.ArrayList;

/**
 * 
 * Embroidery reader interface
 */
public interface IEmbroideryReader {
	/**
	 * Read a stitch file
	 * @param filename Absolute path
	 * @return List of stitches
	 */
	 ArrayList<Stitch> Read(String filename);
}
