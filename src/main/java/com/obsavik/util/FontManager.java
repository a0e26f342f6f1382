/*
 * Renders a string into a shared 128x128 bitmap with one of 22 font slots and returns its pixels.
 * Initialize must run first to load the custom typeface and set up the paint. GetTextureInfo uses
 * nFontID to index two parallel arrays, one choosing the typeface and one the size. The returned
 * array is the same static buffer on every call, so the next call overwrites it. Only the first 2
 * + width*height entries belong to the current string.
 */
package com.obsavik.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class FontManager {
	private static Paint   					m_cPaint 		= new Paint();
	private static Bitmap  					m_cBitmap 		= Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888); 
	private static Canvas  					m_Canvas 		= new Canvas(m_cBitmap);
	// width, height, then 128x128 pixels
	private static int 						[]m_cColorArray = new int[128*128+2];
	
	private static Typeface m_cMarkerFelt_Wide= null;
	private static Typeface m_cPrice = null;

	private static boolean m_bCurrentUseMarkerFelt = true;
	/**
	 * Slot 20 is the only one using the sans-serif face. Valid nFontID values are 0 to 21 in both
	 * arrays.
	 */
	private static final boolean m_bUseMarkerFelt[] = {true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,false,true};
	
	private static final float m_fFontSizes[] = {40, 42, 64, 50, 40, 38, 36, 34, 32, 30, 28, 26, 24, 22, 20, 18, 16, 14, 12, 32, 24, 30};

	public static boolean Initialize(Activity cContext)
	{
		m_cPaint.setAntiAlias(true);
		m_cPaint.setTextAlign(Paint.Align.LEFT);
		m_cPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		
		m_cMarkerFelt_Wide = Typeface.createFromAsset(cContext.getAssets(), "fonts/hobostd.ttf");
		m_cPaint.setTypeface(m_cMarkerFelt_Wide);
		m_bCurrentUseMarkerFelt = true;

		m_cPrice = Typeface.SANS_SERIF;
		return true;
	}

	
	public static int[] GetTextureInfo(String szChar, int nFontID)
	{
		int[] cReturn = null;
		
		// The typeface is switched only when the slot's choice differs from the current one.
		if(m_bCurrentUseMarkerFelt != m_bUseMarkerFelt[nFontID]){
			m_bCurrentUseMarkerFelt = m_bUseMarkerFelt[nFontID];
			m_cPaint.setTypeface(m_bCurrentUseMarkerFelt ? m_cMarkerFelt_Wide : m_cPrice);
		}
		
		m_cPaint.setTextSize(m_fFontSizes[nFontID]);
		// Clearing to transparent keeps pixels from the previous string out of this one.
		m_cBitmap.eraseColor(0);
		// Adding 0.9 before truncating rounds up fractions above 0.1. A width of 37.2 becomes 38,
		// while 37.05 stays 37.
		int nTexW = (int)(m_cPaint.measureText(szChar)+0.9f);
		int nTexH = (int)(m_cPaint.getFontSpacing()+0.9f);
		if (128 >= nTexW && 128 >= nTexH)
		{
			m_cColorArray[0] = nTexW;m_cColorArray[1] = nTexH;
			// ascent is negative, so with ascent -30 the baseline is at y = 32, leaving about two
			// pixels above the tallest glyph.
			m_Canvas.drawText(szChar, 0, 2-(int)m_cPaint.ascent(), m_cPaint);
			// Using nTexW as the stride packs rows tightly, so row r starts at index 2 + r*nTexW.
			m_cBitmap.getPixels(m_cColorArray, 2, nTexW, 0, 0, nTexW, nTexH);
			cReturn = m_cColorArray;
		}
		else
		{
			HLLog.Log("Error: size too big for :"+szChar+" "+nTexW+"x"+nTexH);
		}

		return cReturn;
	}
}
