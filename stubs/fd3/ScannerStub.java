/*
 * Stand-in for the Wi-Fi sheet scanner that FD3Spicall drives; not the device or its firmware.
 * A small TCP server on 127.0.0.1 that answers the 4-byte commands the app writes with the
 * replies the app reads: status, standard or fine resolution, scan start, preview lines and their
 * end marker, JPEG size and data, clean, calibrate and the firmware version. The page it scans is
 * drawn from plain pixels: 2560 pixels wide at 300 dpi, 11 inches long, at the chosen resolution.
 *
 * Start: java stubs/fd3/ScannerStub.java [port] [ready|nopaper|battlow|busy|nojpegsize|halfjpeg] [firmware]
 * (defaults 2323, ready, 1.26); nojpegsize never answers the JPEG size, halfjpeg stops halfway
 * through the JPEG data; the app finds it with -Dfd3.address=127.0.0.1 -Dfd3.port=PORT.
 */
package fd3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class ScannerStub extends Thread implements Closeable {
	private final ServerSocket m_server;
	private final String m_status;		// reply to status, and to scan, clean and calibrate when not ready
	private final String m_mode;
	private final String m_firmware;

	public ScannerStub(int port, String status, String firmware) throws IOException {
		super("ScannerStub");
		switch (status) {
			case "nopaper": m_status = "nopaper"; break;
			case "battlow": m_status = "battlow"; break;
			case "busy": m_status = "devbusy"; break;
			default: m_status = "scanready"; break;
		}
		m_mode = status;
		m_firmware = firmware;
		m_server = new ServerSocket();
		m_server.bind(new InetSocketAddress("127.0.0.1", port));
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 2323;
		ScannerStub stub = new ScannerStub(port, (args.length > 1) ? args[1] : "ready", (args.length > 2) ? args[2] : "1.26");
		System.out.println("scanner stand-in on 127.0.0.1:" + port + ", " + stub.m_status + ", firmware " + stub.m_firmware);
		stub.run();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Socket socket = m_server.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				return;		// closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		m_server.close();
		try {
			join();		// the port is free once accept has let go of it
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean ready() {
		return m_status.equals("scanready");
	}

	// One connection: commands until the app closes it. The resolution holds for this connection.
	private void serve(Socket socket) {
		int nDpi = 300;
		byte[] jpeg = null;
		byte[] cmd = new byte[4];
		try (Socket s = socket; OutputStream out = s.getOutputStream()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				in.readFully(cmd);
				switch (((cmd[0] & 0xff) << 24) | ((cmd[1] & 0xff) << 16) | ((cmd[2] & 0xff) << 8) | (cmd[3] & 0xff)) {
					case 0x00600050: reply(out, m_status); break;
					case 0x40302010: nDpi = 300; reply(out, "dpistd"); break;
					case 0x80706050: nDpi = 600; reply(out, "dpifine"); break;
					case 0x00200010: reply(out, ready() ? "scango" : m_status); break;
					case 0x40403030: sendPreview(out); break;
					case 0x00d000c0:
						if (m_mode.equals("nojpegsize")) {
							break;
						}
						jpeg = encodeJpeg(page(nDpi));
						out.write("jpegsize".getBytes(StandardCharsets.US_ASCII));
						out.write(new byte[] { (byte) jpeg.length, (byte) (jpeg.length >> 8), (byte) (jpeg.length >> 16), (byte) (jpeg.length >> 24) });
						break;
					case 0x00f000e0:
						if (m_mode.equals("halfjpeg")) {
							out.write(jpeg, 0, jpeg.length / 2);
							break;
						}
						out.write(jpeg);
						reply(out, "jpegend\0");
						break;
					case 0x80807070: work(out, "cleango", "cleanend"); break;
					case 0x00b000a0: work(out, "calgo", "calibrate"); break;
					case 0x30302020: reply(out, m_firmware); break;		// "00  "
					default: break;
				}
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the connection
		}
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
	}

	// Clean and calibrate: "go" at once, then the end reply when the sheet has passed.
	private void work(OutputStream out, String strGo, String strEnd) throws IOException, InterruptedException {
		if (!ready()) {
			reply(out, m_status);
			return;
		}
		reply(out, strGo);
		out.flush();
		Thread.sleep(1000);
		reply(out, strEnd);
	}

	// Preview: the page at a quarter of 300 dpi, RGB lines sent 20 at a time as the sheet feeds,
	// then the end marker on its own.
	private static void sendPreview(OutputStream out) throws IOException, InterruptedException {
		BufferedImage preview = page(75);
		int nWidth = preview.getWidth();
		byte[] lines = new byte[nWidth * 3 * 20];
		for (int y = 0; y < preview.getHeight(); y += 20) {
			int n = 0;
			for (int row = y; (row < y + 20) && (row < preview.getHeight()); row++) {
				for (int x = 0; x < nWidth; x++) {
					int rgb = preview.getRGB(x, row);
					lines[n++] = (byte) (rgb >> 16);
					lines[n++] = (byte) (rgb >> 8);
					lines[n++] = (byte) rgb;
				}
			}
			out.write(lines, 0, n);
			out.flush();
			Thread.sleep(60);
		}
		Thread.sleep(1000);
		reply(out, "previewend\0");
	}

	// A white sheet with a blue heading band and grey lines of text, drawn in hundredths of an inch.
	private static BufferedImage page(int nDpi) {
		BufferedImage image = new BufferedImage(2560 * nDpi / 300, 11 * nDpi, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.scale(nDpi / 100.0, nDpi / 100.0);
		g.setColor(new Color(0x1565C0));
		g.fillRect(80, 80, 693, 60);
		g.setColor(Color.DARK_GRAY);
		for (int y = 200; y < 1000; y += 40) {
			g.fillRect(80, y, 693 - (y % 120), 12);
		}
		g.dispose();
		return image;
	}

	private static byte[] encodeJpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
