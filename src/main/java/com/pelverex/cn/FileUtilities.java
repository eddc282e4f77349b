package com.pelverex.cn;

import com.fenlador.commons.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Outils sur les fichiers.
 */
public class FileUtilities {

	/**
	 * Copie src dans dst, qui est remplacé s'il existe.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		IOUtils.copy(new FileInputStream(src), new FileOutputStream(dst));
	}
}
