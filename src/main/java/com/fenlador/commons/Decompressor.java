package com.fenlador.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Décompression d'une archive ZIP dans un dossier.
 */
public class Decompressor {

	/**
	 * Extrait chaque fichier de l'archive dans destDir (les dossiers parents sont créés, les
	 * fichiers existants écrasés). L'archive n'est pas supprimée.
	 *
	 * @throws InterruptedException si le thread est interrompu entre deux entrées
	 */
	public static void unzip(File zipFile, File destDir) throws ZipException, IOException, InterruptedException {
		if (!destDir.exists() && !destDir.mkdirs())
			throw new IOException("Can not create dir " + destDir);
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				if (Thread.interrupted())
					throw new InterruptedException("Unzip interrupted: " + zipFile);
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory())
					continue;
				File destination = new File(destDir, entry.getName());
				File parent = destination.getParentFile();
				if (!parent.exists() && !parent.mkdirs())
					throw new IOException("Can not create dir " + parent);
				IOUtils.copy(zip.getInputStream(entry), new FileOutputStream(destination));
			}
		} finally {
			zip.close();
		}
	}
}
