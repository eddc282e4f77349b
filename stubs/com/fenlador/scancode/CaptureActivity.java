// Stand-in for the camera scanner device (the QR code scanning screen). Instead of a camera it
// takes the code from the launching intent, once, when first resumed:
//   - extra "SCAN_TEST_TEXT" (String): the code's text, as a QR code;
//   - else extra "SCAN_TEST_IMAGE" (String): path of a PNG/JPEG image of a QR code, decoded with
//     zxing core (the image is read with the JVM's javax.imageio: this path serves JVM runs).
// A code goes to handleDecode, which by default answers as the zxing scanner does: RESULT_OK with
// the extras SCAN_RESULT (text) and SCAN_RESULT_FORMAT. No code (no extra, or no QR code found in
// the image) is a cancel: RESULT_CANCELED with an empty Intent.
package com.fenlador.scancode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {
	private boolean codeLu = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (codeLu || isFinishing()) {
			return;
		}
		codeLu = true;
		Result code = lireCode();
		if (code != null) {
			handleDecode(code, null, 1f);
		} else {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	private Result lireCode() {
		String texte = getIntent().getStringExtra("SCAN_TEST_TEXT");
		if (texte != null) {
			return new Result(texte, null, null, BarcodeFormat.QR_CODE);
		}
		String image = getIntent().getStringExtra("SCAN_TEST_IMAGE");
		if (image == null) {
			return null;
		}
		try {
			BufferedImage bi = ImageIO.read(new File(image));
			int[] argb = bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
			BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bi.getWidth(), bi.getHeight(), argb)));
			return new QRCodeReader().decode(bb, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
		} catch (Exception e) {
			// Unreadable file (ImageIO gives null for an unknown format) or no QR code found.
			Log.w("CaptureActivity", "no code in " + image, e);
			return null;
		}
	}

	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		Intent resultat = new Intent(getIntent().getAction());
		resultat.putExtra("SCAN_RESULT", rawResult.getText());
		resultat.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
		setResult(RESULT_OK, resultat);
		finish();
	}
}
