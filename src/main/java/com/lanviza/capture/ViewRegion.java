/*
 * Holds a named view with its screen bounds. Static helpers read a whole file as a UTF-8 string
 * and write a byte array to a file, closing the stream in a finally block.
 */
package com.lanviza.capture;

import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewRegion {
	
	private Rect bounds;
	private String name;
	private View view;

	public ViewRegion() {
	}

	public ViewRegion(String name, View view, Rect bounds) {
		super();
		this.bounds = bounds;
		this.name = name;
		this.view = view;
	}
	
	public final String getName() {
		return name;
	}

	public final Rect getBounds() {
		return bounds;
	}

	public final View getView() {
		return view;
	}
	
	public static String readFile( File file ) throws IOException {
	    // The buffer is sized from file.length(). The loop keeps reading because one read may
	    // return fewer bytes than asked; it stops when the buffer is full or read returns no more
	    // bytes.
	    long len = file.length();
	    byte[] bytes = new byte[(int) len];

		FileInputStream in = new FileInputStream(file);
	    int read = 0, offset = 0;
	    try {
	        while ((offset < bytes.length)
	        		&& ((read = in.read(bytes, offset, bytes.length - offset)) > 0)) {
	        	offset += read;
	        }
	    } finally {
	        in.close();
	    }
	    return new String(bytes, "UTF-8");
	}

	public static String readFile( String path ) throws IOException {
		return readFile( new File(path) );
	}

	public static void writeFile( String path, byte[] bytes ) throws IOException {
		writeFile( new File(path), bytes );
	}
	
	public static void writeFile( File file, byte[] bytes ) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Returns false instead of throwing on any IOException, including when the file cannot be
	 * opened.
	 */
	public static boolean tryWriteFile( File file, byte[] bytes ) {
		try {
			writeFile( file, bytes );
			return true;
		} catch( IOException e ) {
			return false;
		}
		
	}
}
