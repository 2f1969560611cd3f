package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in part: makes the files of the publisher-server stand-in (see PublisherServer) from its
 * data: plain PDF documents (one page object with a MediaBox per page), solid PNG pictures and
 * zip archives. The same input always gives the same bytes, so sizes and ranges stay valid.
 */
final class FileMaker {

    /** A4 in PDF points. */
    static final int PAGE_WIDTH = 595;
    static final int PAGE_HEIGHT = 842;

    private FileMaker() {
    }

    /**
     * A PDF whose pages show the title and their page number, numbered from firstPage on out of
     * total.
     */
    static byte[] pdf(String title, int firstPage, int count, int total) {
        List<String> objects = new ArrayList<String>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + count + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < count; i++) {
            String content = "0.5 G 2 w 36 36 " + (PAGE_WIDTH - 72) + " " + (PAGE_HEIGHT - 72) + " re S\n"
                    + "BT /F1 " + TITLE_SIZE + " Tf " + TEXT_X + " " + TITLE_Y + " Td (" + pdfText(title) + ") Tj ET\n"
                    + "BT /F1 " + NUMBER_SIZE + " Tf " + TEXT_X + " " + NUMBER_Y + " Td (" + pageLine(firstPage + i, total) + ") Tj ET\n";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "]"
                    + " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            out.append(String.format("%010d 00000 n \n", off));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Where pdf() writes the title and the page line of each page, and in which font size. */
    private static final int TEXT_X = 60;
    private static final int TITLE_SIZE = 28;
    private static final int TITLE_Y = PAGE_HEIGHT - 110;
    private static final int NUMBER_SIZE = 18;
    private static final int NUMBER_Y = PAGE_HEIGHT - 150;

    private static String pageLine(int page, int total) {
        return "Page " + page + " / " + total;
    }

    /**
     * The word index of a page that pdf() wrote (the reader's wordindex/&lt;page&gt;.json): each word
     * of the title and of the page line with its box in PDF points, from an average Helvetica
     * letter width of 0.55 of the font size.
     */
    static byte[] wordIndex(String title, int page, int total) {
        List<Object> words = new ArrayList<Object>();
        addWords(words, title, TITLE_SIZE, TITLE_Y);
        addWords(words, pageLine(page, total), NUMBER_SIZE, NUMBER_Y);
        return Json.write(Json.obj("pageWidth", PAGE_WIDTH, "pageHeight", PAGE_HEIGHT, "words", words))
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void addWords(List<Object> words, String line, int size, int baseline) {
        double x = TEXT_X;
        for (String word : line.split(" ")) {
            double width = 0.55 * size * word.length();
            words.add(Json.obj("t", word, "x1", Integer.toString((int) x), "y1", Integer.toString(baseline - size / 4),
                    "x2", Integer.toString((int) (x + width)), "y2", Integer.toString(baseline + size * 3 / 4)));
            x += width + 0.28 * size;
        }
    }

    /** Text for a PDF string: ASCII only, with ( ) and \ escaped. */
    private static String pdfText(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c >= 0x20 && c < 0x7f) {
                sb.append(c);
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * A w x h RGB picture in one colour, with a band of the second colour over the top fifth (the
     * title strip of a cover).
     */
    static byte[] png(int w, int h, int rgb, int bandRgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                int c = y < h / 5 ? bandRgb : rgb;
                for (int x = 0; x < w; x++) {
                    raw.write((c >> 16) & 0xff);
                    raw.write((c >> 8) & 0xff);
                    raw.write(c & 0xff);
                }
            }
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }

    /** A zip of the named entries, in their order, all dated at time. */
    static byte[] zip(Map<String, byte[]> entries, long time) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setTime(time);
                zos.putNextEntry(ze);
                zos.write(e.getValue());
                zos.closeEntry();
            }
            zos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
