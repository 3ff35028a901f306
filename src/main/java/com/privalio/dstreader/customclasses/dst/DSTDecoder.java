package com.privalio.dstreader.customclasses.dst;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads DST stitch data as a 512-byte header followed by 3-byte records, tracking the design's
 * coordinate bounds.
 */
public class DSTDecoder implements IEmbroideryReader {
	ArrayList<Stitch> stitchs;
	public int largey = 0;
	public int largex = 0;
	public int smallx = 0;
	public int smally = 0;
	boolean addedall = false;
	/**
	 * Only the first 512 slots are filled; the last stays '\0'.
	 */
	char[] header = new char[513];
	
	FileInfo fileInfo = new FileInfo();

	@Override
	public ArrayList<Stitch> Read(String filename) {
		 stitchs = new ArrayList<Stitch>();
		int stitches = 0;
		int colors = 1;
		FileInputStream fis = null;
		
		File file=new File(filename);
		
		// Returns null, not an empty list, when the path is missing, not a file, or not readable.
		if(!file.exists()){
		
			return null;
		}
		if(!file.isFile()){
			
			return null;
		}
		if(!file.canRead()){
			
			return null;
		}
		

		try {
			fis = new FileInputStream(file);
		
			// read() returns -1 at end of stream, which the char cast turns into 0xFFFF.
			for (int i = 0; i< 512;i++){
				char current = (char) fis.read();
				header[i]=current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		try {
			while (fis.available() > 0) {
				char b0 = (char) fis.read();
				// 0xFFFF is the char form of -1 and marks end of stream, so a partial final record
				// is dropped.
				if (b0 == 0xFFFF)
					break;
				char b1 = (char) fis.read();
				if (b1 == 0xFFFF)
					break;
				char b2 = (char) fis.read();
				if (b2 == 0xFFFF)
					break;
				 int dx = decode_record_dx(b0, b1, b2);
				 int dy = decode_record_dy(b0, b1, b2);
				 int flags = decode_record_flags(b2);
				AddStitchRel(dx, dy, flags,true);
				stitches++;
				if (flags == STOP)
					colors++;
			}
			addedall = true;
		} catch (IOException exp) {
			exp.printStackTrace();
		}

		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stitchs;
	}
	
	 public ArrayList<Stitch> getStitchs() {
		return  stitchs;
	}

	int getbit(char b, int pos) {
		return (b >> pos) & 1;
	}

	/**
	 * Each axis is a balanced-ternary sum of signed bit pairs, so every record moves -121..121;
	 * bit 0 of b0 set alone gives dx = 1.
	 */
	int decode_record_dx(char b0, char b1, char b2) {
		int x = 0;
		x += 81 * getbit(b2, 2);
		x += -81 * getbit(b2, 3);
		x += 27 * getbit(b1, 2);
		x += -27 * getbit(b1, 3);
		x += 9 * getbit(b0, 2);
		x += -9 * getbit(b0, 3);
		x += 3 * getbit(b1, 0);
		x += -3 * getbit(b1, 1);
		x += 1 * getbit(b0, 0);
		x += -1 * getbit(b0, 1);
		return x;
	}

	int decode_record_dy(char b0, char b1, char b2) {
		// Same scheme as dx but with the positive and negative bit of each pair swapped.
		int y = 0;
		y += 81 * getbit(b2, 5);
		y += -81 * getbit(b2, 4);
		y += 27 * getbit(b1, 5);
		y += -27 * getbit(b1, 4);
		y += 9 * getbit(b0, 5);
		y += -9 * getbit(b0, 4);
		y += 3 * getbit(b1, 7);
		y += -3 * getbit(b1, 6);
		y += 1 * getbit(b0, 7);
		y += -1 * getbit(b0, 6);
		return y;
	}

	private static final int NORMAL = 0;
	private static final int UNKNOWN = 1;
	private static final int JUMP = 2;
	private static final int STOP = 3;
	private static final int END = 4;

	int decode_record_flags(char b2) {
		int f;
		// 0xF3 is checked before the mask because 0xF3 & 0xC3 equals 0x03, which would otherwise
		// read as NORMAL.
		if (b2 == 0xF3) {
			f = END;
		} else {
			switch (b2 & 0xC3) {
			case 0x03:
				f = NORMAL;
				break;
			case 0xC3:
				f = STOP;
				break;
			case 0x83:
				f = JUMP;
				break;
			default:
				f = UNKNOWN;
				break;
			}
		}
		return f;
	}

	char setbit(int pos) {
		return (char) (1 << pos);
	}

	

	 void AddStitchRel(int dx, int dy, int flags,Boolean isAutoColorIndex){
		int x, y;
		// Records are relative, so each absolute position adds onto the previous stitch; the first
		// starts from the origin.
		if (stitchs.size() > 0) {
			x = stitchs.get(stitchs.size() - 1).xx + dx;
			y = stitchs.get(stitchs.size() - 1).yy + dy;
		} else {
			x = dx;
			y = dy;
		}

		// Bounds start at 0, so largex/largey never go below 0 and smallx/smally never above 0;
		// the origin is always inside.
		if (x > 0) {
			if (x > largex)
				largex = x;
		} else {
			if (x < smallx)
				smallx = x;
		}

		if (y > 0) {
			if (y > largey)
				largey = y;
		} else {
			if (y < smally)
				smally = y;
		}
		Stitch stitch= new Stitch(x, y, flags,0);
		stitchs.add(stitch);

	}

	 /**
	  * Splits the header on ':' and takes fields by position; each value drops its last two
	  * characters before the next label.
	  */
	 FileInfo decodeHeader()
	 {
		 String s=new String(header);
		String[] temp=s.split(":");
		int count=0;
		for(String string: temp)
		{
			if(count >=1)
			{
				if(count ==1)
				{
					// Throws if a field is shorter than two characters; the numeric fields also
					// throw on text that is not an integer.
					fileInfo.Name=string.substring(0, string.length()-2);
				}
				else if(count ==2)
				{
					fileInfo.Stiches=string.substring(0, string.length()-2);
				}
				else if(count ==3)
				{
					fileInfo.Colors=string.substring(0, string.length()-2);

				}
				else if(count ==4)
				{
					fileInfo.Width=Integer.parseInt(string.substring(0, string.length()-2).trim());
				}
				else if(count ==5)
				{
					// Width is the sum of the fourth and fifth fields, and Length the sum of the
					// sixth and seventh.
					fileInfo.Width+=Integer.parseInt(string.substring(0, string.length()-2).trim());
				}
				else if(count ==6)
				{
					fileInfo.Length=Integer.parseInt(string.substring(0, string.length()-2).trim());
				}
				else if(count ==7)
				{
					fileInfo.Length+=Integer.parseInt(string.substring(0, string.length()-2).trim());
				}
				
				
				
				
			}
			count++;
		}
		
		
		return fileInfo;
		 
	 }

	/**
	 * Same parsing as Read(String), but it closes the given stream when done.
	 */
	public ArrayList<Stitch> Read(InputStream in) {
		stitchs = new ArrayList<Stitch>();
		int stitches = 0;
		int colors = 1;
		InputStream fis=in;
		
		

		try {
			for (int i = 0; i< 512;i++){
				char current = (char) fis.read();
				header[i]=current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		try {
			while (fis.available() > 0) {
				char b0 = (char) fis.read();
				if (b0 == 0xFFFF)
					break;
				char b1 = (char) fis.read();
				if (b1 == 0xFFFF)
					break;
				char b2 = (char) fis.read();
				if (b2 == 0xFFFF)
					break;
				 int dx = decode_record_dx(b0, b1, b2);
				 int dy = decode_record_dy(b0, b1, b2);
				 int flags = decode_record_flags(b2);
				AddStitchRel(dx, dy, flags,true);
				stitches++;
				if (flags == STOP)
					colors++;
			}
			addedall = true;
		} catch (IOException exp) {
			exp.printStackTrace();
		}

		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stitchs;
	}

}
