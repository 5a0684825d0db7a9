/*
 * Builds glyph atlas textures for native text rendering and keeps font files in a folder on
 * external storage. Native code is loaded when the class initializes. addFont copies a font asset
 * into that folder once. loadTexture picks a font there by name, draws the requested characters
 * into a square PNG grid and saves it to a cache folder. It then passes the layout to native code
 * through addToTTextHolder. The remaining helpers read and write big-endian ints and floats.
 */
package com.symetix.texturetext;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

public class TextureTextLib {

	static{
		// Loads the library behind addToTTextHolder before any method of this class runs.
		System.loadLibrary("texturetext");
	}
	
	public static final int CHAR_NONE = 32;// ' '
	/**
	 * These bounds apply, in pixels, to the larger cell dimension checked in loadTexture, not to
	 * the font size.
	 */
	public static final int FONT_SIZE_MIN = 6;
	public static final int FONT_SIZE_MAX = 180;
	/**
	 * Relative to the external storage root; shared by addFont and loadTexture.
	 */
	public static final String fontsPath = "/SymeTix/fonts/";

    /**
     * Copies an asset font into fontsPath as the lowercased resultName plus the source's own
     * extension; for example, "fonts/Arial.TTF" with "Arial" becomes "arial.TTF". Returns early if
     * any file there already starts with that name and a dot, so an existing font is kept. Throws
     * IllegalArgumentException when sourcePath has no dot.
     */
    public static void addFont(AssetManager assetManager, String sourcePath, String resultName) throws IOException {
        String fontFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + fontsPath;
        File ff = new File(fontFolder);
        ff.mkdirs();

		File[] existing_files = ff.listFiles();
		String fn = resultName.toLowerCase();
        System.out.println("Try copy font from assets");
        for (int i = 0; i < existing_files.length; i++)
            if (existing_files[i].getName().startsWith(fn + ".")) {
                return;
            }
        System.out.println("Copy font from assets");

        int li = sourcePath.lastIndexOf(".");
		if(li > -1) {
            String ext = sourcePath.substring(li);
            InputStream is = assetManager.open(sourcePath);
            new File(fontFolder).mkdirs();
            File font_f = new File(fontFolder + fn + ext);
            if (!font_f.exists()) {
                font_f.createNewFile();
            }
            OutputStream os = new FileOutputStream(font_f);

            IOUtils.copy(is, os);
            is.close();
            os.close();
        }else{
            throw new IllegalArgumentException("assetName should have extention");
        }

    }

	
	/**
	 * Renders chars into a PNG atlas named after fontName under cacheFolder and registers it with
	 * the native holder at tHolderPointer. fontName must end in "_" plus the size times 100, so
	 * "arial_1600" selects a file starting with "arial." at size 16. Returns false on a name
	 * without "_", an out-of-range cell size, a failed save, or any exception.
	 */
	public static boolean loadTexture(int[] chars, String fontName, long tHolderPointer, String cacheFolder){
		StringBuilder sb = new StringBuilder();
		for(int ch : chars)
			sb.append(ch + " ");
		Log.d("LOAD TEXT",sb.toString()+" : "+fontName+" : "+cacheFolder);
		try{

			// isRetina is fixed to true, so glyphs are drawn at twice the parsed size.
			boolean isRetina = true;
			
			final float scale = isRetina ? 2.0f : 1.0f;

			int fontPadX = 2, fontPadY = 2;			
			
			// cacheFolder is relative to the external storage root; the slash lets the file name
			// be appended directly.
			if(!cacheFolder.endsWith("/"))
				cacheFolder += "/";

			new File(Environment.getExternalStorageDirectory().getAbsolutePath() + cacheFolder).mkdirs();
			String pngFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + cacheFolder + fontName + ".png";

			int li = fontName.lastIndexOf("_");

			if(li > -1){// format should be *some text*_*size*
			
				String fn = fontName.substring(0, li).toLowerCase();
			
				// Integer division drops the remainder, so "_1650" gives 16; a suffix that is not
				// numeric throws and ends in false.
				int size = Integer.parseInt(fontName.substring(li+1))/100;
			
				Typeface tf;
			

				String fontFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + fontsPath;
				File ff = new File(fontFolder);
				ff.mkdirs();

				File[] existing_files = ff.listFiles();
				// Falls back to arial.ttf in the same folder when no file matches; if several
				// match, the last one listed wins.
				String the_font = "arial.ttf";
				for (int i = 0; i < existing_files.length; i++)
					if (existing_files[i].getName().startsWith(fn + ".")) {
						the_font = existing_files[i].getName();
					}

				tf = Typeface.createFromFile(Environment.getExternalStorageDirectory().getAbsolutePath() + fontsPath + the_font);

				
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				
				paint.setTextSize(size*scale);
				
    	        paint.setColor(0xffffffff);
    	        paint.setTypeface(tf);
    	        paint.setAntiAlias(true);
    	        paint.setSubpixelText(true);

    	        Paint.FontMetrics fm = paint.getFontMetrics(); 

    	        // Cell height spans the top and bottom extremes, rounded up; the descent later
    	        // places the baseline.
    	        float fontHeight = (float) Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top)); 
    	        float ascent = (float) Math.ceil(Math.abs(fm.ascent));
    	        float fontDescent = (float)Math.ceil(Math.abs(fm.descent));
    	        // One extra slot holds the space's width at index chars.length, so the space also
    	        // counts toward the widest cell.
    	        float[] charWidths = new float[chars.length+1];
    	        char charBuf[] = new char[2];
    	        float charWidthMax = 0f;
    	        float charHeight= fontHeight;
    	        float widthBuf[] = new float[2];
    	        
    	        int cnt = 0;
    	        for(int i = 0; i < chars.length; i++){
    	        	// Only the low 16 bits of each int code are kept by the cast.
    	        	charBuf[0] = (char)chars[i];
    	        	paint.getTextWidths(charBuf, 0, 1, widthBuf);
    	        	charWidths[cnt] = widthBuf[0];
    	        	if(widthBuf[0] > charWidthMax)
    	        		charWidthMax = widthBuf[0];
    	        	cnt++;
    	        }
    	        
	        	charBuf[0] = ' ';
	        	paint.getTextWidths(charBuf, 0, 1, widthBuf);
	        	charWidths[cnt] = widthBuf[0];
	        	if(widthBuf[0] > charWidthMax)
	        		charWidthMax = widthBuf[0];

	        	cnt++;
    	        
    	        charWidthMax  = (int)charWidthMax;
    	        charHeight  = (int)charHeight;
    	        
    	        // Each cell is the truncated widest glyph plus 2 pixels of padding on each side;
    	        // for example, a widest glyph of 30.7 and height 37 give a 34 by 41 cell.
    	        int cellWidth = (int)charWidthMax + (2 * fontPadX);
    	        int cellHeight= (int)charHeight + (2 * fontPadY);
    	        
    	        
    	        int maxSize = cellWidth > cellHeight ? cellWidth : cellHeight;
    	        
    	        // The larger cell dimension must lie within 6 to 180 pixels; otherwise nothing is
    	        // drawn and false is returned.
    	        if(maxSize >= FONT_SIZE_MIN && maxSize <= FONT_SIZE_MAX){

    	        // Guess what the size of our texture is going to be. This can be an overestimate.
				int numCharInRow = (int)Math.ceil(Math.sqrt(chars.length));

				// Picks the smallest power of two from 32 to 1024 that fits, else 2048; for
				// example, 95 chars with maxSize 41 give 10 per row, 410 pixels and a 512 texture.
				int pixelsInRow = numCharInRow * maxSize;

				int textureSize = 2048;

				if(pixelsInRow <= 32){
					textureSize = 32;
				}else if(pixelsInRow <= 64){
					textureSize = 64;
				}else if(pixelsInRow <= 128){
					textureSize = 128;
				}else if(pixelsInRow <= 256){
					textureSize = 256;
				}else if(pixelsInRow <= 512){
					textureSize = 512;
				}else if(pixelsInRow <= 1024){
					textureSize = 1024;
				}

    	        System.out.println("TEXTURE SIZE: "+textureSize);

    	        // RGB_565 has no alpha channel, so the atlas is white glyphs on black.
    	        Bitmap bitmap = Bitmap.createBitmap(textureSize,
    	                                                textureSize,
    	                                                Bitmap.Config.RGB_565);
    	        Canvas canvas = new Canvas(bitmap);
    	        bitmap.eraseColor(0x00000000);

    	        int colCnt = textureSize/cellWidth;
    	        int rowCount = (int)Math.ceil(((float)chars.length)/(float)colCnt);
    	        
    	        CharRegion[] regions = new CharRegion[chars.length];

    	        float x = fontPadX;
    	        // Baseline for the first row, placed so descenders end above the cell's bottom
    	        // padding.
    	        float y = cellHeight - 1 - fontDescent - fontPadY;
    	        
    	        int regionX = fontPadX;
    	        int regionY = fontPadY;

    	        for(int i = 0; i < chars.length; i++){
	        		charBuf[0] = (char)chars[i];
    	        	canvas.drawText(charBuf, 0, 1, x, y, paint);
    	        	// A region holds the cell's top-left corner and the glyph's own width plus
    	        	// padding, not the full cell width; regions[i] matches chars[i].
    	        	regions[i] = new CharRegion(regionX, regionY, charWidths[i] + (2.0f * fontPadX));
    	        	x += cellWidth;
    	        	regionX += cellWidth;
    	        	// Wraps to the next row when the next cell would extend past the right edge of
    	        	// the texture.
    	        	if(x + cellWidth - fontPadX > textureSize){
    	        		x = fontPadX;
    	        		y += cellHeight;
    	        		regionX = fontPadX;
    	        		regionY += cellHeight;
    	        	}
    	        }
    	        // The space is drawn in the cell after the last character but gets no region.
    	        charBuf[0] = ' ';
	        	canvas.drawText(charBuf, 0, 1, x, y, paint);

    	        FileOutputStream out = null;
				try{
					out = new FileOutputStream(pngFilePath);
					// write the compressed bitmap at the destination specified by
					// filename.
					boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    	        // The bitmap is released right after compressing, before the result is
	    	        // checked, since it is not needed on either path.
	    	        bitmap.recycle();
	    	        bitmap = null;
					if (!compressed) {
						return false;
					}
				}catch (Exception e1){
					e1.printStackTrace();
					return false;
				}finally{
					// A flush or close failure returns false even after a successful compress.
					try {
						if (out != null) {
							out.flush();
							out.close();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
						return false;
					}
				}
				
				// Hands the parsed name and size, PNG path, cell metrics, characters and regions
				// to native code; the returned long is ignored.
				TextureTextLib.addToTTextHolder(tHolderPointer, fn, size, pngFilePath, charHeight, cellWidth, cellHeight, textureSize, chars, regions);
				
				System.out.println("Successfully saved to: " + pngFilePath);

				return true;
    	        }else{
    	        	return false;
    	        }
			}else{
				return false;
			}
		
		}catch(Exception e){
			// Any exception here is printed and the method falls through to return false.
			e.printStackTrace();
		}
		return false;
	}
	
	
	public static native long addToTTextHolder(long tHolderPointer, String font_name, int font_size, String texture_path, float charHeight, int cellWidth, int cellHeight, int textureSize, int[] chars, CharRegion[] regions);

	/**
	 * Reads four bytes as a big-endian int, most significant first; readFully throws if the stream
	 * ends early.
	 */
	public static final int readInt(InputStream in) throws IOException{
		byte[] bytes = new byte[4];
		IOUtils.readFully(in, bytes);
		return  (bytes[0] & 0xFF) << 24 |
	        	(bytes[1] & 0xFF) << 16 |
	        	(bytes[2] & 0xFF) << 8 |
	        	(bytes[3] & 0xFF);
	}
	
	/**
	 * ByteBuffer reads big-endian by default, matching readInt and writeFloat.
	 */
	public static final float readFloat(InputStream in) throws IOException{
		byte[] bytes = new byte[4];
		IOUtils.readFully(in, bytes);
		return ByteBuffer.wrap(bytes).getFloat();
	}
	
	/**
	 * The inverse of readInt: for example, 258 is written as bytes 0, 0, 1, 2.
	 */
	public static final void writeInt(int num, OutputStream out) throws IOException{
		byte[] b = new byte[4];
		b[0] = (byte)(num >> 24);
		b[1] = (byte)(num >> 16);
		b[2] = (byte)(num >> 8);
		b[3] = (byte)num;
	    out.write(b);
	}
	/**
	 * Writes the float's IEEE 754 bits big-endian, as readFloat expects.
	 */
	public static final void writeFloat(float num, OutputStream out) throws IOException{
	    out.write(ByteBuffer.allocate(4).putFloat(num).array());
	}

}
