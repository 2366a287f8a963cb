// Stand-in for the Readium SDK's Java binding (org.readium.sdk.android.Container), whose native core
// can't be had: an open .epub zip. META-INF/container.xml names the package (OPF) of the book.
package org.readium.sdk.android;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

public class Container {
	private static final AtomicLong lastId = new AtomicLong();
	private final String path;
	private final long nativePtr = lastId.incrementAndGet();
	private final ZipFile zip;
	private final Package defaultPackage;

	Container(String path) throws Exception {
		this.path = path;
		zip = new ZipFile(path);
		try {
			Element rootfile = (Element) Package.parse(zip, "META-INF/container.xml")
					.getElementsByTagNameNS("*", "rootfile").item(0);
			defaultPackage = new Package(zip, rootfile.getAttribute("full-path"));
		} catch (Exception e) {
			zip.close();
			throw e;
		}
	}

	/** The file name of the book. */
	public String getName() {
		return new File(path).getName();
	}

	/** An id unique among the books opened in this process. */
	public long getNativePtr() {
		return nativePtr;
	}

	public Package getDefaultPackage() {
		return defaultPackage;
	}

	void close() {
		try {
			zip.close();
		} catch (IOException e) {
			Log.e("Container", "close " + path, e);
		}
	}
}
