// Stand-in for the vendor's native PDF engine behind com.pelviro.PDFLib, whose native library can't be had: a
// Robolectric shadow (registered in robolectric.properties) that does the engine's work with Apache PDFBox: open
// with a password, page count and sizes, rendering a patch of a page into a Bitmap, the character boxes, the
// outline and search. The vendor's licence server and DRM format can't be had either: registration, feedback
// and every DRM call are refused, as a licence server that never accepts would refuse them.
package com.pelviro;

import android.content.Context;
import android.graphics.Bitmap;

import com.selvirex.func.OutlineItem;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PDFLib.class)
public class ShadowPDFLib {
	private static final AtomicLong lastHandle = new AtomicLong();
	private static final Map<Long, Doc> docs = new ConcurrentHashMap<Long, Doc>();

	/** One handle: its document and search state. Every call on a handle holds the Doc's lock. */
	private static class Doc {
		PDDocument pdf;
		PDFRenderer renderer;
		final Map<Integer, ArrayList<PDFText>> text = new HashMap<Integer, ArrayList<PDFText>>();
		final ArrayList<OutlineItem> outline = new ArrayList<OutlineItem>();
		String key = "";
		boolean caseSensitive;
		int hitPage;      // 1-based page of the current hit, 0 for none
		int hitStart;     // index of the hit in the page's text
	}

	@Implementation
	protected String libRegister(Context ctx, String strAppkey, String strAppSecret, String strlongitude, String strlatitude, String strpath) {
		return "Registration refused: the PDF engine's licence server did not accept this key";
	}

	@Implementation
	protected String OpinionFeedback(Context ctx, String strAppkey, String strAppSecret, String strusername, String strcontcat, String strinfo) {
		return "Feedback not sent: the PDF engine's server refused the request";
	}

	@Implementation
	protected long OpenDrmFile(long nObject, String szSrcFile) {
		return -1;
	}

	@Implementation
	protected long MakeDrmFile(String szSrcFile, String szDstFile, String strCtrlInfo) {
		return -1;
	}

	/** 0 plain PDF, -2 PDF with standard (password) encryption, 1 anything else (the vendor's DRM container). */
	@Implementation
	protected long CheckFileEnc(String szSrcFile) {
		PDDocument pdf = null;
		try {
			pdf = Loader.loadPDF(new File(szSrcFile), "");
			return pdf.isEncrypted() ? -2 : 0;
		} catch (InvalidPasswordException e) {
			return -2;
		} catch (IOException e) {
			return 1;
		} finally {
			close(pdf);
		}
	}

	@Implementation
	protected long newHandle(long lParam) {
		long h = lastHandle.incrementAndGet();
		docs.put(h, new Doc());
		return h;
	}

	@Implementation
	protected void freeHandle(long nObject) {
		closeFile(nObject);
		docs.remove(nObject);
	}

	/** Resources and fonts come with PDFBox: nothing to set. */
	@Implementation
	protected void setRCPath(long hPDF, String RCPath, String tempPath, String FontPath) {
	}

	/** 0 opened, -2 password missing or wrong, -1 any other failure. */
	@Implementation
	protected long openFile(long nObject, String szFileName, String szPWD) {
		Doc d = docs.get(nObject);
		if (d == null)
			return -1;
		synchronized (d) {
			try {
				d.pdf = Loader.loadPDF(new File(szFileName), szPWD == null ? "" : szPWD);
				d.renderer = new PDFRenderer(d.pdf);
				return 0;
			} catch (InvalidPasswordException e) {
				return -2;
			} catch (IOException e) {
				return -1;
			}
		}
	}

	@Implementation
	protected long closeFile(long nObject) {
		Doc d = docs.get(nObject);
		if (d == null)
			return 0;
		synchronized (d) {
			close(d.pdf);
			d.pdf = null;
			d.renderer = null;
			d.text.clear();
			d.outline.clear();
			d.hitPage = 0;
		}
		return 0;
	}

	@Implementation
	protected long getMaxPage(long nObject) {
		Doc d = docs.get(nObject);
		if (d == null)
			return 0;
		synchronized (d) {
			return d.pdf == null ? 0 : d.pdf.getNumberOfPages();
		}
	}

	@Implementation
	protected long getOriPageWidth(long nObject, int nPage) {
		return Math.round(pageSize(nObject, nPage)[0]);
	}

	@Implementation
	protected long getOriPageHeight(long nObject, int nPage) {
		return Math.round(pageSize(nObject, nPage)[1]);
	}

	/** Page nPage (1-based) drawn at sizeX x sizeY px; the dibWidth x dibHeight patch at (startX, startY) goes to dib's top-left. */
	@Implementation
	protected int displayPatch(long nObject, Bitmap dib, int nPageIndex, long sizeX, long sizeY, long startX,
			long startY, long dibWidth, long dibHeight) {
		Doc d = docs.get(nObject);
		if (d == null)
			return -1;
		synchronized (d) {
			int w = (int) Math.min(dibWidth, dib.getWidth());
			int h = (int) Math.min(dibHeight, dib.getHeight());
			if (d.pdf == null || nPageIndex < 1 || nPageIndex > d.pdf.getNumberOfPages() || w <= 0 || h <= 0)
				return -1;
			float[] size = pageSize(nObject, nPageIndex);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setBackground(java.awt.Color.WHITE);
			g.clearRect(0, 0, w, h);
			g.translate(-startX, -startY);
			try {
				d.renderer.renderPageToGraphics(nPageIndex - 1, g, sizeX / size[0], sizeY / size[1]);
			} catch (IOException e) {
				return -1;
			} finally {
				g.dispose();
			}
			dib.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
			return 0;
		}
	}

	/**
	 * One entry per glyph in reading order, boxes in page units (top-left origin); a word gap without a glyph
	 * gives " ", and each line end gives "\r" then "\n", both zero-width at the end of the line.
	 */
	@Implementation
	protected ArrayList<PDFText> GetCharArr(long nObject, long nPage) {
		Doc d = docs.get(nObject);
		if (d == null)
			return new ArrayList<PDFText>();
		synchronized (d) {
			return new ArrayList<PDFText>(pageText(d, (int) nPage));
		}
	}

	@Implementation
	protected boolean SetupOutline(long nObject) {
		Doc d = docs.get(nObject);
		if (d == null)
			return false;
		synchronized (d) {
			d.outline.clear();
			if (d.pdf == null)
				return false;
			PDDocumentOutline root = d.pdf.getDocumentCatalog().getDocumentOutline();
			if (root != null)
				addOutline(d, root, 0, 0);
			return !d.outline.isEmpty();
		}
	}

	/** Pre-order; ids from 1, parent 0 for the top level, pages 1-based or -1 where the target is unknown. */
	@Implementation
	protected ArrayList<OutlineItem> getOutlineItemlist(long nObject) {
		Doc d = docs.get(nObject);
		if (d == null)
			return new ArrayList<OutlineItem>();
		synchronized (d) {
			return new ArrayList<OutlineItem>(d.outline);
		}
	}

	/** First hit of strKey from page nPageA (1-based) on. */
	@Implementation
	protected boolean SearchStr(long nObject, String strKey, long bCaseSensitive, long nPageA) {
		Doc d = docs.get(nObject);
		if (d == null)
			return false;
		synchronized (d) {
			d.key = strKey == null ? "" : strKey;
			d.caseSensitive = bCaseSensitive != 0;
			d.hitPage = 0;
			return find(d, (int) Math.max(1, nPageA), 0, true);
		}
	}

	@Implementation
	protected boolean SearchStrNext(long nObject) {
		Doc d = docs.get(nObject);
		if (d == null)
			return false;
		synchronized (d) {
			return d.hitPage > 0 && find(d, d.hitPage, d.hitStart + 1, true);
		}
	}

	@Implementation
	protected boolean SearchStrPrev(long nObject) {
		Doc d = docs.get(nObject);
		if (d == null)
			return false;
		synchronized (d) {
			return d.hitPage > 0 && find(d, d.hitPage, d.hitStart - 1, false);
		}
	}

	/** The current hit: its page and the boxes of its glyphs in page units. */
	@Implementation
	protected void GetSerRect(long nObject, SerChCRect mSerChCRect) {
		mSerChCRect.rects.clear();
		mSerChCRect.found = false;
		mSerChCRect.page = 0;
		Doc d = docs.get(nObject);
		if (d == null)
			return;
		synchronized (d) {
			if (d.pdf == null || d.hitPage == 0)
				return;
			List<PDFText> text = pageText(d, d.hitPage);
			int[] owner = ownerOf(text);
			int last = -1;
			for (int i = d.hitStart; i < d.hitStart + d.key.length(); i++) {
				PDFText t = text.get(owner[i]);
				if (owner[i] != last && t.GetTextRight() > t.GetTextLeft())
					mSerChCRect.rects.add(t.getTextRect());
				last = owner[i];
			}
			mSerChCRect.found = true;
			mSerChCRect.page = d.hitPage;
		}
	}

	private static boolean find(Doc d, int page, int from, boolean forward) {
		if (d.pdf == null || d.key.length() == 0)
			return false;
		int n = d.pdf.getNumberOfPages();
		for (int p = page; p >= 1 && p <= n; p += forward ? 1 : -1) {
			String s = pageString(pageText(d, p));
			int last = s.length() - d.key.length();
			int i = p == page ? from : (forward ? 0 : last);
			for (i = forward ? i : Math.min(i, last); i >= 0 && i <= last; i += forward ? 1 : -1) {
				if (s.regionMatches(!d.caseSensitive, i, d.key, 0, d.key.length())) {
					d.hitPage = p;
					d.hitStart = i;
					return true;
				}
			}
		}
		return false;
	}

	private static String pageString(List<PDFText> text) {
		StringBuilder sb = new StringBuilder();
		for (PDFText t : text)
			sb.append(t.GetStrText());
		return sb.toString();
	}

	/** For each char of the page's string, the index of the entry it comes from. */
	private static int[] ownerOf(List<PDFText> text) {
		int[] owner = new int[pageString(text).length()];
		int c = 0;
		for (int i = 0; i < text.size(); i++)
			for (int k = 0; k < text.get(i).GetStrText().length(); k++)
				owner[c++] = i;
		return owner;
	}

	private static ArrayList<PDFText> pageText(Doc d, int page) {
		ArrayList<PDFText> text = d.text.get(page);
		if (text != null)
			return text;
		text = new ArrayList<PDFText>();
		if (d.pdf != null && page >= 1 && page <= d.pdf.getNumberOfPages()) {
			try {
				CharStripper stripper = new CharStripper();
				stripper.setStartPage(page);
				stripper.setEndPage(page);
				stripper.getText(d.pdf);
				text = stripper.out;
			} catch (IOException e) {
				text = new ArrayList<PDFText>();
			}
			d.text.put(page, text);
		}
		return text;
	}

	private static float[] pageSize(long nObject, int nPage) {
		Doc d = docs.get(nObject);
		if (d == null)
			return new float[] {0, 0};
		synchronized (d) {
			if (d.pdf == null || nPage < 1 || nPage > d.pdf.getNumberOfPages())
				return new float[] {0, 0};
			PDPage page = d.pdf.getPage(nPage - 1);
			PDRectangle box = page.getCropBox();
			return page.getRotation() % 180 == 0 ? new float[] {box.getWidth(), box.getHeight()}
					: new float[] {box.getHeight(), box.getWidth()};
		}
	}

	private static void addOutline(Doc d, PDOutlineNode node, int parent, int level) {
		for (PDOutlineItem item : node.children()) {
			int page = -1;
			try {
				PDPage target = item.findDestinationPage(d.pdf);
				if (target != null && d.pdf.getPages().indexOf(target) >= 0)
					page = d.pdf.getPages().indexOf(target) + 1;
			} catch (IOException e) {
				page = -1;
			}
			int id = d.outline.size() + 1;
			d.outline.add(new OutlineItem(id, parent, level, parent != 0, item.hasChildren(), page,
					item.getTitle() == null ? "" : item.getTitle()));
			addOutline(d, item, id, level + 1);
		}
	}

	private static void close(PDDocument pdf) {
		try {
			if (pdf != null)
				pdf.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	/** Collects the glyph boxes the text stripper lays out, with the separators it puts between them. */
	private static class CharStripper extends PDFTextStripper {
		final ArrayList<PDFText> out = new ArrayList<PDFText>();
		private boolean newLine;
		private boolean space;

		CharStripper() {
			setSortByPosition(true);
		}

		@Override
		protected void writeString(String text, List<TextPosition> glyphs) {
			if (!out.isEmpty() && (newLine || space)) {
				PDFText last = out.get(out.size() - 1);
				double x = last.GetTextRight();
				if (newLine) {
					out.add(new PDFText("\r", x, last.GetTextTop(), x, last.GetTextBottom()));
					out.add(new PDFText("\n", x, last.GetTextTop(), x, last.GetTextBottom()));
				} else
					out.add(new PDFText(" ", x, last.GetTextTop(), x, last.GetTextBottom()));
			}
			newLine = false;
			space = false;
			for (TextPosition t : glyphs) {
				String s = t.getUnicode() == null ? "" : t.getUnicode();
				out.add(new PDFText(s, t.getXDirAdj(), t.getYDirAdj() - t.getHeightDir(),
						t.getXDirAdj() + t.getWidthDirAdj(), t.getYDirAdj()));
			}
		}

		@Override
		protected void writeWordSeparator() {
			space = true;
		}

		@Override
		protected void writeLineSeparator() {
			newLine = true;
		}

		@Override
		protected void writeParagraphEnd() {
			newLine = true;
		}
	}
}
