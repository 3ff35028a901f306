package com.privalio.dstreader.customclasses.dst;

/**
 * One decoded record: absolute position and its flag type.
 */
public class Stitch {
	public int flags=0;
	public int xx=0;
	public int yy=0;
	public int color=0;


	Stitch(int x, int y, int types,int colorIndex){
		xx=x;
		yy=y;
		flags=types;
		this.color=colorIndex;
	}

}
