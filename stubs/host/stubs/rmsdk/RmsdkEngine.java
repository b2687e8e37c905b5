// Stand-in for the reader engine inside libdlreader-jni (Adobe Reader Mobile SDK), used by the
// Robolectric shadows beside it. Plain, but computed from the book file: an EPUB is opened as a zip
// (META-INF/container.xml -> OPF -> spine -> XHTML chapters, TOC from the NCX) and flattened to
// text; a PDF gets one placeholder page per page object. The text is laid out in pages (chars per
// line x lines per page, from viewport, margins, dpi and font scale) and a page is drawn with
// Canvas. Locations are character offsets; their bookmark string is "#pos=<offset>".
// Native objects (books, locations, ranges, range infos, TOC nodes, iterators) live in a handle table.
package stubs.rmsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.peldevo.dlreader.jni.RMLinkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class RmsdkEngine {
	// flag bits handed out by the flag classes' native initialisers
	static final int MATCH_CASE = 1, BACK = 2, WHOLE_WORD = 4, WRAP = 8, IGNORE_ACCENTS = 16;
	static final int JOIN_ALPHA = 1, JOIN_NUMERIC = 2, IGNORE_TRAILING_SPACE = 4, IGNORE_TRAILING_PUNCTUATION = 8, IGNORE_SOFT_HYPHEN = 16;
	static final int HIT_EVENT = 1, HIT_SELECT = 2, HIT_FORCE = 4;
	static final int BACKGROUND = 1, FOREGROUND = 2, RENDER = 4, SEARCH = 8, HIT_TEST = 16;

	static final String BOOKMARK = "#pos=";
	private static final Pattern POS = Pattern.compile("#pos=(\\d+)");
	private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:.*");
	private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong NEXT = new AtomicLong(0x1000);

	private RmsdkEngine() {
	}

	static long put(Object o) { long h = NEXT.incrementAndGet(); HANDLES.put(h, o); return h; }
	static <T> T get(long h, Class<T> type) { Object o = HANDLES.get(h); return type.isInstance(o) ? type.cast(o) : null; }
	static void release(long h) { HANDLES.remove(h); }

	/** The book behind a handle; a closed or unknown handle gets an empty book. */
	static Book book(long h) { Book b = get(h, Book.class); return b != null ? b : Book.EMPTY; }

	static final class Loc {
		final Book book;
		final int off;
		Loc(Book book, int off) { this.book = book; this.off = off; }
	}

	static final class Range {
		final Book book;
		final int start, end;
		Range(Book book, int start, int end) { this.book = book; this.start = start; this.end = end; }
	}

	static final class Boxes {
		final Book book;
		final List<RectF> boxes;
		Boxes(Book book, List<RectF> boxes) { this.book = book; this.boxes = boxes; }
	}

	static final class Iter {
		final Book book;
		int pos;
		Iter(Book book, int pos) { this.book = book; this.pos = pos; }
	}

	static final class Toc {
		String title, src, location;
		final List<Toc> kids = new ArrayList<Toc>();
	}

	static final class Book {
		static final Book EMPTY = new Book();

		String error;
		final String[] info = new String[7]; // title, creator, publisher, format, language, description, identifier
		int direction;
		boolean pdf;
		String text = "";
		final List<Integer> chapters = new ArrayList<Integer>();
		final Map<String, Integer> anchors = new HashMap<String, Integer>(); // zip path [#id] -> offset
		final List<int[]> linkSpans = new ArrayList<int[]>();
		final List<String> linkHrefs = new ArrayList<String>(); // zip path [#id], or a URI
		final Toc toc = new Toc();
		float naturalW = 612, naturalH = 792;

		// renderer settings and position
		float dpi = 160, scale = 1;
		double width, height, vpWidth, vpHeight, fontSize = 1;
		final double[] margins = new double[4]; // top, right, bottom, left
		boolean pageNumbers;
		float[] nav = {1, 0, 0, 1, 0, 0}; // m00, m10, m01, m11, tx, ty
		int pagingMode;
		String cssMedia;
		int cur;

		// layout
		private boolean dirty = true;
		private int[] lineStart, lineEnd, pageLine;
		private int lines, pages;
		private float textSize, charWidth, lineHeight, left, top;

		private Book() {
		}

		Book(String url, String mime, float dpi) {
			if (dpi > 0) this.dpi = dpi;
			String path = url.startsWith("file://") ? url.substring(7) : url;
			File f = new File(path);
			if (!f.isFile()) f = new File(urlDecode(path));
			if (!f.isFile()) {
				error = "E_IO_FILE_NOT_FOUND " + url;
				return;
			}
			pdf = mime != null && mime.contains("pdf");
			try {
				if (pdf) openPdf(f);
				else openEpub(f);
			} catch (Exception e) {
				error = "E_ADEPT_DOCUMENT_CORRUPT " + url;
			}
		}

		// ---------------------------------------------------------------- opening

		private void openPdf(File f) throws Exception {
			String raw = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
			Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(raw);
			int n = 0;
			while (m.find()) n++;
			n = Math.max(1, n);
			m = Pattern.compile("/Title\\s*\\(([^)]*)\\)").matcher(raw);
			info[0] = m.find() ? m.group(1) : null;
			info[3] = "application/pdf";
			m = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").matcher(raw);
			if (m.find()) {
				naturalW = Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1));
				naturalH = Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2));
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= n; i++) {
				chapters.add(sb.length());
				sb.append("PDF page ").append(i).append(" of ").append(n).append('\n');
			}
			text = sb.toString();
		}

		private void openEpub(File f) throws Exception {
			ZipFile zip = new ZipFile(f);
			try {
				String opfPath = null;
				for (String[] t : tokens(read(zip, "META-INF/container.xml"))) {
					if ("rootfile".equals(t[1]) && opfPath == null) opfPath = attr(t[2], "full-path");
				}
				List<String> meta = Arrays.asList("title", "creator", "publisher", "format", "language", "description", "identifier");
				Map<String, String> items = new HashMap<String, String>();
				List<String> spine = new ArrayList<String>();
				String tocId = null, field = null;
				StringBuilder val = new StringBuilder();
				for (String[] t : tokens(read(zip, opfPath))) {
					if (t[0].equals("t")) {
						if (field != null) val.append(t[2]);
					} else if (t[0].equals("c")) {
						if (t[1].equals(field)) info[meta.indexOf(field)] = val.toString().trim();
						if (t[1].equals(field)) field = null;
					} else if (t[1].equals("item")) {
						items.put(attr(t[2], "id"), resolve(opfPath, attr(t[2], "href")));
					} else if (t[1].equals("itemref")) {
						spine.add(attr(t[2], "idref"));
					} else if (t[1].equals("spine")) {
						tocId = attr(t[2], "toc");
						String ppd = attr(t[2], "page-progression-direction");
						direction = "rtl".equals(ppd) ? 2 : "ltr".equals(ppd) ? 1 : 0;
					} else if (t[0].equals("o") && meta.contains(t[1]) && info[meta.indexOf(t[1])] == null) {
						field = t[1];
						val.setLength(0);
					}
				}
				if (info[3] == null) info[3] = "application/epub+zip";
				StringBuilder sb = new StringBuilder();
				for (String idref : spine) {
					String path = items.get(idref), html = path == null ? null : read(zip, path);
					if (html == null) continue;
					chapters.add(sb.length());
					anchors.put(path, sb.length());
					flatten(html, path, sb);
				}
				text = sb.toString();
				String ncx = tocId == null ? null : items.get(tocId), ncxXml = ncx == null ? null : read(zip, ncx);
				if (ncxXml != null) readNcx(ncxXml, ncx);
			} finally {
				zip.close();
			}
		}

		private void readNcx(String xml, String ncxPath) {
			Deque<Toc> stack = new ArrayDeque<Toc>();
			stack.push(toc);
			boolean inText = false;
			for (String[] t : tokens(xml)) {
				Toc top = stack.peek();
				if (t[0].equals("t")) {
					if (inText && top.title == null && t[2].trim().length() > 0) top.title = t[2].trim();
				} else if (t[1].equals("text")) {
					inText = t[0].equals("o");
				} else if (t[1].equals("navpoint") && t[0].equals("c")) {
					if (stack.size() > 1) stack.pop();
				} else if (t[1].equals("navpoint")) {
					Toc n = new Toc();
					top.kids.add(n);
					stack.push(n);
				} else if (t[1].equals("content") && top != toc && top.src == null) {
					top.src = resolve(ncxPath, attr(t[2], "src"));
				}
			}
			resolveToc(toc);
		}

		private void resolveToc(Toc node) {
			int off = locate(node.src);
			node.location = off < 0 ? null : BOOKMARK + off;
			for (Toc kid : node.kids) resolveToc(kid);
		}

		/**
		 * Text inside head, script, style and title is dropped, and linked stylesheets are never
		 * read, so no CSS reaches the layout in this stub. The real engine lays the book out with
		 * its CSS, including fonts, sizes, alignment and page breaks.
		 */
		private static final List<String> SKIP = Arrays.asList("head", "script", "style", "title");
		private static final List<String> BLOCK = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li",
				"ul", "ol", "tr", "table", "blockquote", "section", "article", "header", "footer", "pre", "dt", "dd",
				"hr", "figure", "figcaption", "body", "aside", "nav");

		/** Appends the chapter's text: whitespace collapsed, one line break per block; records ids and links. */
		private void flatten(String html, String path, StringBuilder sb) {
			int start = sb.length(), skip = 0, linkStart = -1;
			String href = null;
			for (String[] t : tokens(html)) {
				String name = t[1];
				if (t[0].equals("t")) {
					for (int i = 0; skip == 0 && i < t[2].length(); i++) {
						char c = t[2].charAt(i), last = sb.length() > start ? sb.charAt(sb.length() - 1) : '\n';
						if (!Character.isWhitespace(c)) sb.append(c);
						else if (last != ' ' && last != '\n') sb.append(' ');
					}
					continue;
				}
				if (SKIP.contains(name)) {
					skip += t[0].equals("o") ? 1 : t[0].equals("c") ? -1 : 0;
					continue;
				}
				String id = t[0].equals("c") ? null : attr(t[2], "id");
				if (id != null && !anchors.containsKey(path + "#" + id)) anchors.put(path + "#" + id, sb.length());
				// Every other tag adds no text, including img and svg, so pictures take no room
				// and are never drawn in this stub. The real engine shows a book's images.
				if (name.equals("br") || BLOCK.contains(name)) {
					while (sb.length() > start && sb.charAt(sb.length() - 1) == ' ') sb.setLength(sb.length() - 1);
					if (name.equals("br") || (sb.length() > start && sb.charAt(sb.length() - 1) != '\n')) sb.append('\n');
				} else if (name.equals("a") && t[0].equals("o") && attr(t[2], "href") != null) {
					String h = attr(t[2], "href");
					href = SCHEME.matcher(h).matches() ? h : h.startsWith("#") ? path + h : resolve(path, h);
					linkStart = sb.length();
				} else if (name.equals("a") && t[0].equals("c") && href != null) {
					linkSpans.add(new int[] {linkStart, sb.length()});
					linkHrefs.add(href);
					href = null;
				}
			}
			while (sb.length() > start && sb.charAt(sb.length() - 1) == ' ') sb.setLength(sb.length() - 1);
			if (sb.length() > start && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
		}

		// ---------------------------------------------------------------- settings and layout

		void viewport(double w, double h) { vpWidth = w; vpHeight = h; dirty = true; }
		void dimensions(double w, double h) { width = w; height = h; dirty = true; }
		void margins(double t, double r, double b, double l) { margins[0] = t; margins[1] = r; margins[2] = b; margins[3] = l; dirty = true; }
		void scale(float s) { scale = s > 0 ? s : 1; dirty = true; }
		void fontSize(double s) { fontSize = s > 0 ? s : 1; dirty = true; }
		void dpi(float d) { if (d > 0) dpi = d; dirty = true; }
		double viewW() { return vpWidth > 0 ? vpWidth : width > 0 ? width : 600; }
		double viewH() { return vpHeight > 0 ? vpHeight : height > 0 ? height : 800; }

		/** Wraps each chapter's paragraphs at spaces into lines of cpl chars; each chapter starts a page. */
		private synchronized void layout() {
			if (!dirty) return;
			dirty = false;
			float d = dpi / 160f;
			textSize = (float) (16 * d * fontSize * scale);
			charWidth = textSize * 0.6f;
			lineHeight = textSize * 1.5f;
			left = (float) (margins[3] * d);
			top = (float) (margins[0] * d);
			int cpl = Math.max(8, (int) ((viewW() - left - margins[1] * d) / charWidth));
			int lpp = Math.max(2, (int) ((viewH() - top - margins[2] * d) / lineHeight));
			lineStart = new int[16];
			lineEnd = new int[16];
			pageLine = new int[16];
			lines = pages = 0;
			for (int c = 0; c < chapters.size(); c++) {
				int ce = c + 1 < chapters.size() ? chapters.get(c + 1) : text.length(), onPage = lpp;
				for (int p = chapters.get(c); p < ce; ) {
					int nl = text.indexOf('\n', p), q = p;
					if (nl < 0 || nl > ce) nl = ce;
					do {
						int e = Math.min(nl, q + cpl), sp = e < nl ? text.lastIndexOf(' ', e) : -1;
						if (sp > q) e = sp;
						if (onPage == lpp) onPage = addPage();
						addLine(q, e);
						onPage++;
						q = e < nl && text.charAt(e) == ' ' ? e + 1 : e;
					} while (q < nl);
					p = nl + 1;
				}
			}
			if (lines == 0) addPage();
			if (lines == 0) addLine(0, 0);
		}

		private int addPage() {
			if (pages == pageLine.length) pageLine = Arrays.copyOf(pageLine, pages * 2);
			pageLine[pages++] = lines;
			return 0;
		}

		private void addLine(int s, int e) {
			if (lines == lineStart.length) lineStart = Arrays.copyOf(lineStart, lines * 2);
			if (lines == lineEnd.length) lineEnd = Arrays.copyOf(lineEnd, lines * 2);
			lineStart[lines] = s;
			lineEnd[lines++] = e;
		}

		int pageCount() { layout(); return pages; }
		int pageStart(int p) { layout(); return lineStart[pageLine[p]]; }
		int pageEnd(int p) { layout(); return lineEnd[lastLine(p)]; }
		private int lastLine(int p) { return (p + 1 < pages ? pageLine[p + 1] : lines) - 1; }
		int page() { return pageOf(cur); }

		int pageOf(int off) {
			layout();
			int lo = 0, hi = pages - 1;
			while (lo < hi) {
				int mid = (lo + hi + 1) >>> 1;
				if (lineStart[pageLine[mid]] <= off) lo = mid;
				else hi = mid - 1;
			}
			return lo;
		}

		/** Page index plus the fraction of the page before the offset: rises in book order. */
		double pagePosition(int off) {
			int p = pageOf(off), s = pageStart(p), next = p + 1 < pages ? pageStart(p + 1) : text.length();
			return p + (next > s ? Math.min(1.0, (off - s) / (double) (next - s)) : 0);
		}

		boolean next() {
			int p = page();
			if (p + 1 >= pageCount()) return false;
			cur = pageStart(p + 1);
			return true;
		}

		boolean prev() {
			int p = page();
			if (p == 0) return false;
			cur = pageStart(p - 1);
			return true;
		}

		void jumpToPage(double n) { cur = pageStart((int) Math.max(0, Math.min(pageCount() - 1, n))); }

		// ---------------------------------------------------------------- locations and text

		int clamp(int off) { return Math.max(0, Math.min(text.length(), off)); }

		/** The offset a bookmark string (or a book path with an optional #id) names, or -1. */
		int locate(String bm) {
			if (bm == null) return -1;
			Matcher m = POS.matcher(bm);
			if (m.find()) {
				try {
					return clamp(Integer.parseInt(m.group(1)));
				} catch (NumberFormatException e) {
					return -1;
				}
			}
			String path = bm.indexOf('#') >= 0 ? bm.substring(0, bm.indexOf('#')) : bm;
			Integer o = anchors.containsKey(bm) ? anchors.get(bm) : anchors.get(path);
			for (Map.Entry<String, Integer> e : anchors.entrySet()) {
				if (o == null && path.length() > 0 && e.getKey().indexOf('#') < 0 && e.getKey().endsWith("/" + path)) o = e.getValue();
			}
			return o == null ? -1 : o;
		}

		String textBetween(String s, String e) {
			int a = locate(s), b = locate(e);
			return a < 0 || b < 0 ? "" : text.substring(Math.min(a, b), Math.max(a, b));
		}

		/** Line boxes (page coordinates) of [s, e) on the current page. */
		List<RectF> boxes(int s, int e) {
			List<RectF> out = new ArrayList<RectF>();
			int p = page(), first = pageLine[p];
			for (int l = first; l <= lastLine(p); l++) {
				int a = Math.max(Math.min(s, e), lineStart[l]), b = Math.min(Math.max(s, e), lineEnd[l]);
				float y = top + (l - first) * lineHeight;
				if (a < b) out.add(new RectF(left + (a - lineStart[l]) * charWidth, y, left + (b - lineStart[l]) * charWidth, y + lineHeight));
			}
			return out;
		}

		RectF toView(RectF r) {
			float x1 = nav[0] * r.left + nav[2] * r.top + nav[4], y1 = nav[1] * r.left + nav[3] * r.top + nav[5];
			float x2 = nav[0] * r.right + nav[2] * r.bottom + nav[4], y2 = nav[1] * r.right + nav[3] * r.bottom + nav[5];
			return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
		}

		/** The offset of the character under a view point on the current page, or -1. */
		int hit(double vx, double vy) {
			double det = nav[0] * nav[3] - nav[2] * nav[1], x = vx - nav[4], y = vy - nav[5];
			double px = (nav[3] * x - nav[2] * y) / det, py = (-nav[1] * x + nav[0] * y) / det;
			int p = page(), l = (int) Math.floor((py - top) / lineHeight) + pageLine[p];
			if (det == 0 || l < pageLine[p] || l > lastLine(p)) return -1;
			int k = (int) Math.floor((px - left) / charWidth);
			return lineStart[l] + Math.max(0, Math.min(lineEnd[l] - lineStart[l], k));
		}

		/** {start, end} of the word under a view point, or null. */
		int[] word(double vx, double vy) {
			int a = hit(vx, vy), b = a;
			if (a < 0) return null;
			int lo = pageStart(pageOf(a)), hi = pageEnd(pageOf(a));
			while (a > lo && Character.isLetterOrDigit(text.charAt(a - 1))) a--;
			while (b < hi && Character.isLetterOrDigit(text.charAt(b))) b++;
			return a < b ? new int[] {a, b} : null;
		}

		/** The i-th internal (bookmark data) or external (URI data) link on the current page, or null. */
		RMLinkInfo link(boolean internal, int i) {
			int s = pageStart(page()), e = pageEnd(page());
			for (int k = 0; k < linkSpans.size(); k++) {
				int[] span = linkSpans.get(k);
				String href = linkHrefs.get(k);
				boolean external = SCHEME.matcher(href).matches();
				int target = external ? 0 : locate(href);
				if (span[1] <= s || span[0] >= e || external == internal || target < 0 || i-- > 0) continue;
				List<RectF> rects = new ArrayList<RectF>();
				for (RectF r : boxes(span[0], span[1])) rects.add(toView(r));
				return new RMLinkInfo(internal ? RMLinkInfo.RMLinkInfoTypes.INTERNAL : RMLinkInfo.RMLinkInfoTypes.URI, internal ? BOOKMARK + target : href, rects.toArray(new RectF[0]));
			}
			return null;
		}

		/** {start, end} of a match of what between two offsets as the search flags say, or null. */
		int[] search(int s, int e, int flags, String what) {
			if (what == null || what.isEmpty()) return null;
			// Only the MATCH_CASE, BACK, WHOLE_WORD and WRAP bits are read here. IGNORE_ACCENTS is
			// never tested, so an accented letter and its plain form never match in this stub,
			// while in the real engine that flag makes them match.
			boolean matchCase = (flags & MATCH_CASE) != 0;
			String hay = matchCase ? text : text.toLowerCase(Locale.ROOT), needle = matchCase ? what : what.toLowerCase(Locale.ROOT);
			int found = find(hay, needle, Math.min(s, e), Math.max(s, e), flags);
			if (found < 0 && (flags & WRAP) != 0) found = find(hay, needle, 0, text.length(), flags);
			return found < 0 ? null : new int[] {found, found + needle.length()};
		}

		private int find(String hay, String needle, int lo, int hi, int flags) {
			boolean back = (flags & BACK) != 0;
			int i = back ? hay.lastIndexOf(needle, hi - needle.length()) : hay.indexOf(needle, lo);
			while (i >= lo && i + needle.length() <= hi) {
				int j = i + needle.length();
				if ((flags & WHOLE_WORD) == 0 || ((i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
						&& (j == text.length() || !Character.isLetterOrDigit(text.charAt(j))))) return i;
				i = back ? hay.lastIndexOf(needle, i - 1) : hay.indexOf(needle, i + 1);
			}
			return -1;
		}

		// ---------------------------------------------------------------- content iterator

		private static boolean joins(char c, int flags) {
			return ((flags & JOIN_ALPHA) != 0 && Character.isLetter(c)) || ((flags & JOIN_NUMERIC) != 0 && Character.isDigit(c))
					|| (c == '\u00AD' && (flags & IGNORE_SOFT_HYPHEN) != 0);
		}

		/** The next piece (a character, or a letter/digit run as the flags join) at it.pos; null at the end. */
		String next(Iter it, int flags) {
			int n = text.length(), p = it.pos;
			if (p >= n) return null;
			if (joins(text.charAt(p), flags)) {
				while (p < n && joins(text.charAt(p), flags)) p++;
			} else {
				p++;
			}
			String piece = text.substring(it.pos, p).replace("\u00AD", "");
			for (char c; p < n; p++) {
				c = text.charAt(p);
				boolean space = Character.isWhitespace(c), punct = !space && !Character.isLetterOrDigit(c);
				if (!(space && (flags & IGNORE_TRAILING_SPACE) != 0) && !(punct && (flags & IGNORE_TRAILING_PUNCTUATION) != 0)) break;
			}
			it.pos = p;
			return piece;
		}

		/** The piece before it.pos, moving back over it; null at the beginning. */
		String previous(Iter it, int flags) {
			int p = it.pos, a = p - 1;
			if (p <= 0) return null;
			while (a > 0 && joins(text.charAt(a), flags) && joins(text.charAt(a - 1), flags)) a--;
			it.pos = a;
			return text.substring(a, p).replace("\u00AD", "");
		}

		// ---------------------------------------------------------------- drawing

		/** Draws the current page's lines (one monospace cell per character) through the navigation matrix. */
		void draw(Bitmap bitmap) {
			layout();
			Canvas canvas = new Canvas(bitmap);
			Matrix m = new Matrix();
			m.setValues(new float[] {nav[0], nav[2], nav[4], nav[1], nav[3], nav[5], 0, 0, 1});
			canvas.concat(m);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(textSize);
			paint.setTypeface(Typeface.MONOSPACE);
			int p = page(), first = pageLine[p];
			char[] chars = text.toCharArray();
			for (int l = first; l <= lastLine(p); l++) {
				for (int k = lineStart[l]; k < lineEnd[l]; k++) {
					float x = left + (k - lineStart[l]) * charWidth, y = top + (l - first) * lineHeight + lineHeight * 0.7f;
					if (chars[k] != ' ') canvas.drawText(chars, k, 1, x, y, paint);
				}
			}
			float d = dpi / 160f, right = (float) (viewW() - margins[1] * d), bottom = (float) (viewH() - margins[2] * d);
			if (pageNumbers) canvas.drawText((p + 1) + " / " + pages, left, bottom - lineHeight * 0.2f, paint);
			if (pdf) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.GRAY);
				canvas.drawRect(left + 1, top + 1, right - 1, bottom - 1, paint);
			}
		}
	}

	// -------------------------------------------------------------------- XML and zip helpers

	private static final Pattern TOKEN = Pattern.compile(
			"<!--.*?-->|<!\\[CDATA\\[(.*?)]]>|<[!?][^>]*>|<(/?)([A-Za-z_][\\w:.-]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*?)(/?)>",
			Pattern.DOTALL);
	private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#\\d+|\\w+);");
	private static final Map<String, String> ENTITIES = new HashMap<String, String>();

	static {
		String[] e = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00A0", "shy", "\u00AD",
				"mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "lsquo", "\u2018", "rsquo", "\u2019",
				"ldquo", "\u201C", "rdquo", "\u201D", "copy", "\u00A9"};
		for (int i = 0; i < e.length; i += 2) ENTITIES.put(e[i], e[i + 1]);
	}

	/** Tokens {kind, lower-case local name, attributes or text}: kind o(pen), c(lose), e(mpty), t(ext). */
	static List<String[]> tokens(String xml) {
		List<String[]> out = new ArrayList<String[]>();
		Matcher m = TOKEN.matcher(xml);
		int at = 0;
		while (m.find()) {
			if (m.start() > at) out.add(new String[] {"t", null, decode(xml.substring(at, m.start()))});
			at = m.end();
			if (m.group(1) != null) {
				out.add(new String[] {"t", null, m.group(1)});
			} else if (m.group(3) != null) {
				String name = m.group(3).substring(m.group(3).indexOf(':') + 1).toLowerCase(Locale.ROOT);
				out.add(new String[] {!m.group(2).isEmpty() ? "c" : !m.group(5).isEmpty() ? "e" : "o", name, m.group(4)});
			}
		}
		if (at < xml.length()) out.add(new String[] {"t", null, decode(xml.substring(at))});
		return out;
	}

	static String decode(String s) {
		if (s.indexOf('&') < 0) return s;
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String g = m.group(1), r = ENTITIES.containsKey(g) ? ENTITIES.get(g) : m.group();
			if (g.startsWith("#x") || g.startsWith("#X")) r = new String(Character.toChars(Integer.parseInt(g.substring(2), 16)));
			else if (g.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(g.substring(1))));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static String attr(String attrs, String name) {
		Matcher m = Pattern.compile("(?:^|\\s)(?:[\\w.-]+:)?" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(attrs == null ? "" : attrs);
		return m.find() ? decode(m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The zip path of href relative to the file at base (the #fragment kept). */
	static String resolve(String base, String href) {
		if (href == null) return null;
		href = urlDecode(href);
		String frag = href.indexOf('#') >= 0 ? href.substring(href.indexOf('#')) : "";
		String path = href.substring(0, href.length() - frag.length());
		String dir = base.lastIndexOf('/') >= 0 ? base.substring(0, base.lastIndexOf('/')) : "";
		Deque<String> parts = new ArrayDeque<String>();
		for (String s : (path.startsWith("/") ? path : dir + "/" + path).split("/")) {
			if (s.equals("..")) parts.pollLast();
			else if (!s.isEmpty() && !s.equals(".")) parts.addLast(s);
		}
		StringBuilder sb = new StringBuilder();
		for (String s : parts) sb.append(sb.length() > 0 ? "/" : "").append(s);
		return sb + frag;
	}

	/**
	 * An entry is returned as stored and decoded as UTF-8, with no decryption. An encrypted
	 * chapter of a protected book therefore comes out as its stored bytes in this stub, while the
	 * real engine decrypts it with the book's license.
	 */
	static String read(ZipFile zip, String path) throws Exception {
		ZipEntry e = path == null ? null : zip.getEntry(path);
		if (e == null) return null;
		InputStream in = zip.getInputStream(e);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
