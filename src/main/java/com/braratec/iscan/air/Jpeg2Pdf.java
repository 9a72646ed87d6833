/*
 * Builds a one-page PDF by hand around a JPEG. Jpeg2Pdf_Init must run first: it stores the JPEG
 * path, its pixel size, its byte length and the output path. Jpeg2Pdf_Convert then writes the
 * header and five objects in order: catalog, page tree, page, image and content stream. writeText
 * and the copy loop keep m_lOffset equal to the bytes written so far, so each object's start
 * offset can be listed in the cross-reference table. Any IOException makes Convert return false,
 * and the output file may then be partly written.
 */
package com.braratec.iscan.air;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a one-page PDF whose page is the JPEG itself: the JPEG bytes are embedded as they are,
 * as a DCTDecode image, one image pixel to one point.
 */
public class Jpeg2Pdf {
	private String m_strJpegFile = null;
	private String m_strPdfFile = null;
	private int m_nWidth = 0;
	private int m_nHeight = 0;
	/**
	 * Used both as the image stream's /Length and as the most bytes copied from the JPEG file.
	 */
	private long m_lJpegSize = 0;
	private OutputStream m_OutStream = null;
	/**
	 * Count of bytes written to the PDF so far, which is the byte offset of the next object.
	 */
	private long m_lOffset = 0;

	public void Jpeg2Pdf_Init(String strJpegFile, int nWidth, int nHeight, long lJpegSize, String strPdfFile) {
		m_strJpegFile = strJpegFile;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_lJpegSize = lJpegSize;
		m_strPdfFile = strPdfFile;
	}

	public boolean Jpeg2Pdf_Convert() {
		// Slots 1 to 5 hold the start offsets of objects 1 to 5, and slot 0 is never filled
		// because xref entry 0 is the fixed free entry.
		long[] lObjOffset = new long[6];
		// Scales the unit image square to the page size; for a 2560 x 3300 image this gives "q
		// 2560 0 0 3300 0 0 cm /Im0 Do Q".
		String strContent = "q " + m_nWidth + " 0 0 " + m_nHeight + " 0 0 cm /Im0 Do Q\n";

		m_lOffset = 0;
		try (InputStream inStream = new FileInputStream(m_strJpegFile);
			 OutputStream outStream = new BufferedOutputStream(new FileOutputStream(m_strPdfFile))) {
			m_OutStream = outStream;
			writeText("%PDF-1.4\n");
			// Each offset is taken before its "N 0 obj" line, so the xref entry points at the
			// object's first byte.
			lObjOffset[1] = m_lOffset;
			writeText("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
			lObjOffset[2] = m_lOffset;
			writeText("2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
			lObjOffset[3] = m_lOffset;
			writeText("3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + m_nWidth + " " + m_nHeight + "]"
					+ " /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>\nendobj\n");
			lObjOffset[4] = m_lOffset;
			writeText("4 0 obj\n<< /Type /XObject /Subtype /Image /Width " + m_nWidth + " /Height " + m_nHeight
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + m_lJpegSize
					+ " >>\nstream\n");
			byte[] buffer = new byte[8192];
			long lRemain = m_lJpegSize;
			int nRead;
			// Reads at most lRemain bytes, so nothing past the declared size is copied, and stops
			// early if the file ends first.
			while ((lRemain > 0) && ((nRead = inStream.read(buffer, 0, (int) Math.min(buffer.length, lRemain))) > 0)) {
				m_OutStream.write(buffer, 0, nRead);
				m_lOffset += nRead;
				lRemain -= nRead;
			}
			writeText("\nendstream\nendobj\n");
			lObjOffset[5] = m_lOffset;
			// length() counts characters, which equals the byte count here because the text is
			// ASCII.
			writeText("5 0 obj\n<< /Length " + strContent.length() + " >>\nstream\n" + strContent + "endstream\nendobj\n");
			// startxref must give the offset of the "xref" keyword, so it is taken before that
			// keyword is written.
			long lXref = m_lOffset;
			writeText("xref\n0 6\n0000000000 65535 f \n");
			for (int i = 1; i < 6; i++) {
				// Each entry is exactly 20 bytes: a ten-digit offset, a space, the generation, a
				// space, "n", a space and a newline.
				writeText(String.format("%010d 00000 n \n", lObjOffset[i]));
			}
			writeText("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + lXref + "\n%%EOF\n");
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private void writeText(String strText) throws IOException {
		// US_ASCII gives one byte per character, so bytes.length advances the offset correctly.
		byte[] bytes = strText.getBytes(StandardCharsets.US_ASCII);
		m_OutStream.write(bytes);
		m_lOffset += bytes.length;
	}
}
