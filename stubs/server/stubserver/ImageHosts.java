/*
 * Part of the stand-in backend for the tests and the start (not part of the app): the QR image
 * host and the card-OCR host.
 *
 * QR host, /api.php?w=N&logo=...&text=...: a real QR code PNG of text, w pixels wide, drawn with
 * zxing's encoder and written with javax.imageio (the logo is not drawn in).
 *
 * Card-OCR host, /BCRService/BCR_VCF2: a plain stand-in for a recognition service that can't be
 * had. It reads the uploaded photo, looks for a QR code in it and, when the code holds a vCard,
 * answers that vCard text; otherwise it answers HTTP 422 "nothing recognized", which the app takes
 * as a failed recognition.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer.Request;

class ImageHosts {

	void handle(Request r) throws IOException {
		if (r.host.equals(StubServer.QR_HOST) && r.path.equals("/api.php")) {
			String text = r.p("text");
			if (text == null || text.length() == 0) {
				StubServer.send(r.exchange, 400, "text/plain; charset=UTF-8", "text is missing");
				return;
			}
			int width = Math.max(50, Math.min(1000, r.i("w", 300)));
			try {
				StubServer.send(r.exchange, 200, "image/png", qrPng(text, width));
			} catch (WriterException e) {
				StubServer.send(r.exchange, 400, "text/plain; charset=UTF-8", String.valueOf(e.getMessage()));
			}
		} else if (r.host.equals(StubServer.OCR_HOST) && r.path.equals("/BCRService/BCR_VCF2")) {
			String text = readQr(r.body);
			if (text != null && text.trim().toUpperCase().startsWith("BEGIN:VCARD")) {
				StubServer.send(r.exchange, 200, "text/plain; charset=UTF-8", text);
			} else {
				StubServer.send(r.exchange, 422, "text/plain; charset=UTF-8", "nothing recognized");
			}
		} else {
			StubServer.send(r.exchange, 404, "text/plain; charset=UTF-8", "not found");
		}
	}

	static byte[] qrPng(String text, int width) throws WriterException, IOException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width, hints);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The text of a QR code in the picture, or null. */
	static String readQr(byte[] picture) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
			if (image == null) {
				return null;
			}
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new ImageLuminance(image))), hints).getText();
		} catch (ReaderException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The luminance of a BufferedImage's pixels, for zxing's reader. */
	static class ImageLuminance extends LuminanceSource {
		private final byte[] luminance;

		ImageLuminance(BufferedImage image) {
			super(image.getWidth(), image.getHeight());
			int width = image.getWidth();
			int height = image.getHeight();
			int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
			luminance = new byte[width * height];
			for (int i = 0; i < rgb.length; i++) {
				int pixel = rgb[i];
				int alpha = (pixel >>> 24) & 0xff;
				int red = (pixel >> 16) & 0xff;
				int green = (pixel >> 8) & 0xff;
				int blue = pixel & 0xff;
				int value = (306 * red + 601 * green + 117 * blue + 0x200) >> 10;
				if (alpha < 128 && image.getColorModel().hasAlpha()) {
					value = 0xff;
				}
				luminance[i] = (byte) value;
			}
		}

		@Override
		public byte[] getRow(int y, byte[] row) {
			int width = getWidth();
			if (row == null || row.length < width) {
				row = new byte[width];
			}
			System.arraycopy(luminance, y * width, row, 0, width);
			return row;
		}

		@Override
		public byte[] getMatrix() {
			return luminance;
		}
	}
}
