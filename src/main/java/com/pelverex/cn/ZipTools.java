package com.pelverex.cn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Outils de compression.
 */
public class ZipTools {

	/**
	 * Écrit zipFile avec une entrée par fichier, nommée du seul nom du fichier. Les dossiers sont
	 * ignorés.
	 */
	public static void zip(File zipFile, File[] files) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			for (File file : files) {
				if (file.isDirectory())
					continue;
				zos.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					int count;
					while ((count = in.read(buffer)) != -1)
						zos.write(buffer, 0, count);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}
}
