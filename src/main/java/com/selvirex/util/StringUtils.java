package com.selvirex.util;

/**
 * The string checks the app calls (isBlank, isNotBlank, isNoneBlank, join) are commons-lang3's,
 * inherited under this package's name.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
