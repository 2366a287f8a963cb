/*
 * Holds an app key and an app secret as public, static, non-final strings.
 */
package dravonix.com.ycanreaderfilemanage.global;

public class KeyUtil {

	public static String strAppkey = "YOUR_APP_KEY";
	public static String strAppSecret = "YOUR_APP_SECRET";

}
