package com.privalio.dstreader.customclasses.dst;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Draws a DST design scaled to fit and centred, one line per stitch, changing colour at each STOP
 * record.
 */
public class DSTViewer extends View {

	private static final int JUMP = 2;
	private static final int STOP = 3;
	float cx, cy;
	private Bitmap mBitmap;
	private Canvas mBuffer;
	private Paint paint;
	float prevalx;
	float prevaly;
	DSTRenderingListener dstRenderingListener;
	DSTDecoder dstDecoder;
	ArrayList<DSTColors> dstColors;
	ArrayList<Stitch> stitchs;

	private Paint mBitmapPaint;

	Boolean redrawingaftersel = false;

	float filex = 0, filey = 0, movex = 0, movey = 0, scale = 1;
	
	int rendercount=0;
	public DSTViewer(Context context) {
		super(context);
	}

	public DSTViewer(Context context, byte[] dstbytes) {
		super(context);

		dstDecoder = new DSTDecoder();
		dstColors = new ArrayList<DSTColors>();
		// Starts with red for the first block; drawi rebuilds the list with random colours for
		// later blocks.
		dstColors.add(new DSTColors(255, 0, 0));

		stitchs = dstDecoder.Read(new ByteArrayInputStream(dstbytes));

		filex = dstDecoder.largex + -dstDecoder.smallx;
		filey = dstDecoder.largey + -dstDecoder.smally;
		// Centre of the design's bounds, subtracted when drawing so the design sits at the view
		// centre.
		movex = (dstDecoder.largex + dstDecoder.smallx) / 2;
		movey = (dstDecoder.largey + dstDecoder.smally) / 2;

		redrawingaftersel = false;

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	public DSTViewer(Context context, byte[] dstbytes,
			ArrayList<DSTColors> dstColors) {
		super(context);

		dstDecoder = new DSTDecoder();
		this.dstColors = dstColors;
		
		stitchs = dstDecoder.Read(new ByteArrayInputStream(dstbytes));

		filex = dstDecoder.largex + -dstDecoder.smallx;
		filey = dstDecoder.largey + -dstDecoder.smally;
		movex = (dstDecoder.largex + dstDecoder.smallx) / 2;
		movey = (dstDecoder.largey + dstDecoder.smally) / 2;

		// Colours come from the caller, so drawing uses them in order and needs one entry per STOP
		// plus one.
		redrawingaftersel = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws into the offscreen bitmap, then shows that bitmap on the canvas passed in.
		mBuffer.drawColor(Color.DKGRAY);
		mBuffer.drawRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
				paintFromColor(Color.WHITE, Paint.Style.FILL_AND_STROKE));

		drawDesign(mBuffer);
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

	}

	protected void drawDesign(Canvas canvas) {
		System.out.println("in redraw !!!!");
		int sum = 0;
		int stitchpos = 0;
		// Index 0 is the first block's colour, so colours chosen at STOP records start from index
		// 1.
		int clrpos = 1;
		int stitchcount = 0;

		if (!redrawingaftersel) {
			dstColors = new ArrayList<DSTColors>();
			dstColors.add(new DSTColors(255, 0, 0));

		}
		paint = new Paint();
		paint.setColor(Color.rgb(dstColors.get(0).getRed(), dstColors.get(0)
				.getGreen(), dstColors.get(0).getBlue()));
		System.out.println("reached here!!!");
		if (stitchs.size() > 0) {
			for (int i = 0; i < stitchs.size(); i++) {
				if (!redrawingaftersel) {
					stitchcount = stitchcount + 1;
				}
				Stitch stitch = stitchs.get(i);
				if (stitch.flags == JUMP) {
					prevalx = stitchs.get(i).xx * scale - movex * scale;
					// Y is negated because DST y grows upward and canvas y grows downward.
					prevaly = -stitchs.get(i).yy * scale + movey * scale;
				} else if (stitch.flags == STOP) {

					if (!redrawingaftersel) {
						// Saves the finished block's count before adding its next colour, so entry
						// n holds block n's stitches.
						dstColors.get(stitchpos).setStitchcount(stitchcount);
						paint.setColor(randomColor());

						if (stitchpos > 0) {
							sum = sum + stitchcount;
						}
						stitchcount = 0;
						stitchpos++;

					} else {
						paint.setColor(Color.rgb(
								dstColors.get(clrpos).getRed(),
								dstColors.get(clrpos).getGreen(),
								dstColors.get(clrpos).getBlue()));
						clrpos++;

					}

				} else {
					lineto(stitchs.get(i).xx * scale - movex * scale,
							(-stitchs.get(i).yy * scale) + movey * scale, canvas);
				}
			}
			if (!redrawingaftersel) {
				System.out.println("summm :::" + sum);
				System.out.println("dstColors.get(0).getStitchcount() :::"
						+ dstColors.get(0).getStitchcount());
				// The last block ends without a STOP, so its count is stored after the loop.
				dstColors.get(stitchpos).setStitchcount(stitchcount);
			}

		}

		// Later redraws keep the colours picked on the first one.
		redrawingaftersel = true;
		// The listener fires only on the first draw; later redraws do not fire it.
		if (rendercount <= 0)
			if (dstRenderingListener != null)
				dstRenderingListener.renderingCompleted(dstColors);
		rendercount=rendercount+1;
	}

	public void setDSTRenderingListener(DSTRenderingListener dstRenderingListener) {
		this.dstRenderingListener = dstRenderingListener;
	}

	public void lineto(float x, float y, Canvas c) {
		c.drawLine(prevalx + cx, prevaly + cy, x + cx, y + cy, paint);
		prevalx = x;
		prevaly = y;
	}

	public int randomColor() {
		Random rand = new Random();
		int r = rand.nextInt(255);
		int g = rand.nextInt(255);
		int b = rand.nextInt(255);
		DSTColors dstcolor = new DSTColors(r, g, b);
		dstColors.add(dstcolor);
		return Color.rgb(r, g, b);
	}

	public static android.graphics.Paint paintFromColor(int color,
			android.graphics.Paint.Style style) {
		android.graphics.Paint p = new android.graphics.Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setColor(color);
		p.setStyle(style);
		return p;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int shortSideMax = getWidth();
		int longSideMax = getHeight();

		// Scale is taken from the view size, so it stays 1 until layout has run.
		scale = getscale(shortSideMax, longSideMax, filex, filey);
		mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);

		mBuffer = new Canvas(mBitmap);
		cx = getWidth() / 2;
		cy = getHeight() / 2;

	}

	/**
	 * Takes the smaller of the two axis ratios so the whole design fits; a 200x100 view and
	 * 100x100 design give 1.
	 */
	public float getscale(float canvasw, float canvash, float imgw, float imgh) {
		float result;
		float scalew;
		float scaleh;

		scalew = canvasw / imgw;
		scaleh = canvash / imgh;

		// A zero-size design divides by zero here and gives an infinite or NaN scale.
		result = (scalew <= scaleh) ? scalew : scaleh;

		return result;

	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public FileInfo getfileinfo() {

		// Uses the header of the last data decoded by this view.
		return dstDecoder.decodeHeader();
	}

	public ArrayList<DSTColors> getColors() {

		return dstColors;
	}

	public void setColorList(ArrayList<DSTColors> dstColors) {

		this.dstColors = dstColors;
		// Drawing then uses the given colours instead of picking random ones.
		redrawingaftersel = true;
		this.invalidate();

	}

}
