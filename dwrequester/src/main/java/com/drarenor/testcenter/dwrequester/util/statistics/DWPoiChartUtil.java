/*
 * Holds chart boolean values made once at class load and shared, and converts an AWT color into
 * the RGB byte triple that chart color settings take.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import java.awt.Color;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTBoolean;

public class DWPoiChartUtil {
	public static final CTBoolean CT_BOOLEAN_TRUE = newCTBoolean(true);
	public static final CTBoolean CT_BOOLEAN_FALSE = newCTBoolean(false);

	private static CTBoolean newCTBoolean(boolean value) {
		CTBoolean ctBoolean = CTBoolean.Factory.newInstance();
		ctBoolean.setVal(value);
		return ctBoolean;
	}

	/**
	 * The color's red, green and blue bytes, as a chart's srgbClr takes them.
	 */
	public static byte[] getColorByte(Color color) {
		// The casts keep the low eight bits, so a component of 200 becomes the signed byte -56
		// with the same bit pattern.
		return new byte[] { (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue() };
	}
}
