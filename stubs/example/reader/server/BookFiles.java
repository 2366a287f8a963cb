/*
 * Builds every file in memory from its arguments. png writes scanlines that each start with filter
 * byte 0 followed by the colour's RGB triple repeated, deflates them, and wraps them in IHDR, IDAT
 * and IEND chunks, each closed by a CRC32 over its type and data. book picks the format from the
 * extension, and anything other than "pdf" or "epub" falls back to UTF-8 text. The PDF path wraps
 * the text at 80 characters, breaking at the last space when there is one. It records each
 * object's offset in the cross-reference table as the object is appended, and these character
 * counts equal byte counts because non-ASCII text is turned into '?' and the output is written as
 * ISO-8859-1. The EPUB path writes the mimetype entry uncompressed ahead of every other entry, so
 * its size and CRC are set on the entry before it is written.
 */
package example.reader.server;

/*
 * The files the book-server stand-in (ReaderServer) hands out, made by code when the server
 * starts or a book joins: plain one-colour PNG images (covers, banners, category icons, avatars) and the book
 * files themselves as TXT, a small valid PDF, or a small valid EPUB 2, all from the same chapters of text.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class BookFiles {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** A w x h PNG of one colour (rgb = 0xRRGGBB). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int p = 0; p < raw.length; p++) {
            int x = p % (1 + w * 3);
            raw[p] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        z.write(raw);
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(LATIN1));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(LATIN1));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The whole text of a book: title, author, then each chapter's heading and paragraphs. */
    static String text(String title, String author, String[][] chapters) {
        StringBuilder s = new StringBuilder(title).append('\n').append(author).append('\n');
        for (String[] chapter : chapters) {
            for (String para : chapter) {
                s.append('\n').append(para).append('\n');
            }
        }
        return s.toString();
    }

    /** The book file in the given format ("txt", "pdf" or "epub"). */
    static byte[] book(String ext, int id, String title, String author, String[][] chapters) throws IOException {
        if (ext.equals("pdf")) {
            return pdf(wrap(text(title, author, chapters), 80));
        }
        if (ext.equals("epub")) {
            return epub(id, title, author, chapters);
        }
        return text(title, author, chapters).getBytes(UTF8);
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<String>();
        for (String para : text.split("\n", -1)) {
            while (para.length() > width) {
                int cut = para.lastIndexOf(' ', width);
                cut = cut > 0 ? cut : width;
                lines.add(para.substring(0, cut));
                para = para.substring(cut).trim();
            }
            lines.add(para);
        }
        return lines;
    }

    /** A PDF 1.4 with 40 lines of Helvetica per A4 page; characters past ASCII print as '?'. */
    private static byte[] pdf(List<String> lines) {
        int pages = (lines.size() + 39) / 40;
        List<String> objs = new ArrayList<String>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objs.add("<</Type/Catalog/Pages 2 0 R>>");
        objs.add("<</Type/Pages/Kids[" + kids + "]/Count " + pages + ">>");
        objs.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>");
        for (int p = 0; p < pages; p++) {
            StringBuilder s = new StringBuilder("BT /F1 11 Tf 14 TL 40 800 Td\n");
            for (String line : lines.subList(p * 40, Math.min(lines.size(), p * 40 + 40))) {
                s.append('(').append(line.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*\n");
            }
            s.append("ET");
            objs.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 3 0 R>>>>/Contents "
                    + (5 + 2 * p) + " 0 R>>");
            objs.add("<</Length " + s.length() + ">>\nstream\n" + s + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size ").append(objs.size() + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(LATIN1);
    }

    /** An EPUB 2: stored mimetype first, container.xml, the OPF package, an NCX table and one XHTML file per chapter. */
    private static byte[] epub(int id, String title, String author, String[][] chapters) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        byte[] mime = "application/epub+zip".getBytes(LATIN1);
        ZipEntry entry = new ZipEntry("mimetype");
        CRC32 crc = new CRC32();
        crc.update(mime);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(mime.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(mime);
        put(zip, "META-INF/container.xml", "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        for (int i = 0; i < chapters.length; i++) {
            StringBuilder body = new StringBuilder("<h2>" + esc(chapters[i][0]) + "</h2>");
            for (int p = 1; p < chapters[i].length; p++) {
                body.append("<p>").append(esc(chapters[i][p])).append("</p>");
            }
            put(zip, "OEBPS/ch" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(chapters[i][0])
                    + "</title></head><body>" + body + "</body></html>");
            items.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"ch").append(i).append("\"/>");
            nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>")
                    .append(esc(chapters[i][0])).append("</text></navLabel><content src=\"ch").append(i).append(".xhtml\"/></navPoint>");
        }
        String uid = "urn:reader-example:" + id;
        put(zip, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + esc(title) + "</dc:title><dc:creator>"
                + esc(author) + "</dc:creator><dc:identifier id=\"uid\">" + uid + "</dc:identifier><dc:language>en</dc:language></metadata>"
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + items + "</manifest>"
                + "<spine toc=\"ncx\">" + spine + "</spine></package>");
        put(zip, "OEBPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\""
                + uid + "\"/></head><docTitle><text>" + esc(title) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        zip.close();
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(UTF8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
