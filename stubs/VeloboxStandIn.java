// Stand-in for the Velobox's web interface, for tests and tries without a device (see README).
// It serves the login page with a link to a PDF report that it makes itself; it is no rebuild of
// the device. Started by stubs/velobox inside its network namespace.

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VeloboxStandIn {

	private static final String PAGE = "<!DOCTYPE html>\n"
			+ "<html><head><meta charset=\"utf-8\"><title>Velobox</title></head>\n"
			+ "<body><h1>Velobox</h1>\n"
			+ "<p><a href=\"/production/protokoll.pdf\">Protokoll (PDF)</a></p>\n"
			+ "</body></html>\n";

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], 80), 0);
		server.createContext("/", VeloboxStandIn::handle);
		server.start();
		System.out.println("Velobox stand-in on http://" + args[0] + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;

		if (path.equals("/") || path.equals("/index.html") || path.equals("/production/login.tcl")) {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			body = PAGE.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/production/protokoll.pdf")) {
			exchange.getResponseHeaders().set("Content-Type", "application/pdf");
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"protokoll.pdf\"");
			body = pdf();
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}

		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		}
	}

	/**
	 * A one-page PDF 1.4 file with one line of text, its cross-reference table counted here.
	 */
	private static byte[] pdf() {
		String text = "BT /F1 24 Tf 72 760 Td (Velobox Protokoll) Tj ET";
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
					+ "/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
			"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"
		};

		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref)
				.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n")
				.append("startxref\n").append(start).append("\n%%EOF\n");

		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
