package com.zalratec.bookreadpdf.bookreadslideview;

/**
 * What a tap on a page hit. Links are not used, so a tap hits nothing.
 */
public enum Hit {
	Nothing
}
