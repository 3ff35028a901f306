package com.privalio.dstreader.customclasses.dst;

/**
 * Header fields; Width and Length each hold the sum of two header values.
 */
public class FileInfo
{
	public String Colors;
	public int Length;

	public  String Name;
	
	public String Stiches;
	public int Width;
	
}
