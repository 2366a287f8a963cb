package com.zalratec.bookreadpdf.bookreadslideview;

/**
 * Result of passing a tap to the page; no page reports one.
 */
public class PassClickResult {
}
