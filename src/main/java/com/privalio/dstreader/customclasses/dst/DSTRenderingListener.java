package com.privalio.dstreader.customclasses.dst;

import java.util.ArrayList;

/**
 * Notified with the colour list after the first draw.
 */
public interface DSTRenderingListener {
	public void renderingCompleted(ArrayList<DSTColors> dstColors);
}
