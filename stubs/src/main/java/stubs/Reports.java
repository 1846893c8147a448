package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Small replacement for the real server (which can't be had): reports. The report is found by
 * P_REPORT_CD or P_REPORT_FILE (= REPORT_DOC_URL) in CS_PROGRAM_REPORT; its query (P_QUERY_ID, or
 * the definition's) runs with P_QUERY_PARAMS and the other request fields (P_CHECKED_VALUE, ...), and
 * the answer is a PDF listing the title and the rows' values.
 */
public class Reports {
	/**
	 * Korean-capable fonts used when installed (Debian fonts-nanum); else Helvetica, other characters as '?'.
	 * NanumBarunGothic first: with NanumGothic pdfbox maps the space to U+0000 in the text it extracts.
	 */
	private static final String[] FONTS = {
		"/usr/share/fonts/truetype/nanum/NanumBarunGothic.ttf",
		"/usr/share/fonts/truetype/nanum/NanumGothic.ttf",
		"/usr/share/fonts/truetype/nanum/NanumGothicCoding.ttf" };
	private static final float MARGIN = 40;

	/** /report.do: the JSON part P_REPORT_PARAMS (multipart), or the plain form fields. */
	public static Answer report(Call call) throws Exception {
		return pdf(call, null);
	}

	/** /SCAN_COMMON/downloadWbPDF.do: as report; without a report or query id, SCAN_COMMON.GET_WB_PDF. */
	public static Answer downloadWbPDF(Call call) throws Exception {
		return pdf(call, "SCAN_COMMON.GET_WB_PDF");
	}

	private static Answer pdf(Call call, String defaultQueryId) throws Exception {
		Map<String, Object> fields = call.fields.containsKey("P_REPORT_PARAMS") ? call.map("P_REPORT_PARAMS") : new LinkedHashMap<>(call.fields);
		String reportCd = text(fields.get("P_REPORT_CD"));
		String reportFile = text(fields.get("P_REPORT_FILE"));
		Map<String, Object> report = null;
		if (reportCd != null || reportFile != null) {
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("P_REPORT_CD", reportCd);
			params.put("P_REPORT_FILE", reportFile);
			params.put("P_PROGRAM_ID", text(fields.get("P_PROGRAM_ID")));
			report = call.first("SELECT * FROM CS_PROGRAM_REPORT WHERE (REPORT_CD = :P_REPORT_CD OR REPORT_DOC_URL = :P_REPORT_FILE)"
					+ " ORDER BY CASE WHEN PROGRAM_ID = :P_PROGRAM_ID THEN 0 ELSE 1 END, PROGRAM_ID, BU_CD", params);
			if (report == null) return Answer.error("리포트 정보가 존재하지 않습니다: " + (reportCd != null ? reportCd : reportFile));
		}
		String queryId = text(fields.get("P_QUERY_ID"));
		if (queryId == null && report != null) queryId = (String) report.get("REPORT_QUERY_ID");
		if (queryId == null) queryId = defaultQueryId;
		if (queryId == null) return Answer.error("리포트 정보(P_REPORT_FILE, P_QUERY_ID)가 없습니다.");
		if (!call.server.hasQuery(queryId)) return Answer.error("존재하지 않는 리포트 쿼리입니다: " + queryId);

		Map<String, Object> params = new LinkedHashMap<>(fields);
		params.remove("P_QUERY_PARAMS");
		params.putAll(Call.toMap(fields.get("P_QUERY_PARAMS")));
		List<Map<String, Object>> rows = call.query(queryId, params);
		if (rows.isEmpty()) return Answer.error("출력할 데이터가 없습니다. [" + queryId + "]");

		String title = text(fields.get("P_REPORT_TITLE_NM"));
		if (title == null) title = report != null ? (String) report.get("REPORT_TITLE_NM") : queryId;
		return Answer.bytes(pdf(title, rows), "application/pdf");
	}

	/** A PDF with the title, then for each row a numbered block of "COLUMN: value" lines. */
	static byte[] pdf(String title, List<Map<String, Object>> rows) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			Writer writer = new Writer(doc, font(doc));
			writer.line(title, 14);
			for (int i = 0; i < rows.size(); i++) {
				writer.line("", 10);
				writer.line("[" + (i + 1) + "]", 10);
				for (Map.Entry<String, Object> e : rows.get(i).entrySet()) writer.line(e.getKey() + ": " + (e.getValue() == null ? "" : e.getValue()), 10);
			}
			writer.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static PDFont font(PDDocument doc) {
		for (String path : FONTS) {
			File file = new File(path);
			if (!file.isFile()) continue;
			try {
				return PDType0Font.load(doc, file);
			} catch (IOException e) {
				// try the next one
			}
		}
		return PDType1Font.HELVETICA;
	}

	private static String text(Object value) {
		return value == null || value.toString().isEmpty() ? null : value.toString();
	}

	/** Writes lines top-down, wrapping long ones and starting new pages. */
	private static class Writer {
		private final PDDocument doc;
		private final PDFont font;
		private PDPageContentStream stream;
		private float y;

		Writer(PDDocument doc, PDFont font) {
			this.doc = doc;
			this.font = font;
		}

		void line(String text, float size) throws IOException {
			String rest = printable(text);
			float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
			do {
				int end = rest.length();
				while (end > 1 && font.getStringWidth(rest.substring(0, end)) / 1000 * size > width) end--;
				write(rest.substring(0, end), size);
				rest = rest.substring(end);
			} while (!rest.isEmpty());
		}

		private void write(String text, float size) throws IOException {
			if (stream == null || y - size * 1.4f < MARGIN) {
				close();
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				stream = new PDPageContentStream(doc, page);
				y = PDRectangle.A4.getHeight() - MARGIN;
			}
			y -= size * 1.4f;
			stream.beginText();
			stream.setFont(font, size);
			stream.newLineAtOffset(MARGIN, y);
			stream.showText(text);
			stream.endText();
		}

		/** Characters the font can't show become '?'. */
		private String printable(String text) {
			StringBuilder out = new StringBuilder();
			text.codePoints().forEach(cp -> {
				String ch = Character.isISOControl(cp) ? " " : new String(Character.toChars(cp));
				try {
					font.encode(ch);
					out.append(ch);
				} catch (IOException | IllegalArgumentException e) {
					out.append('?');
				}
			});
			return out.toString();
		}

		void close() throws IOException {
			if (stream != null) stream.close();
			stream = null;
		}
	}
}
