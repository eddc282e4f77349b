package com.fenlador.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.UUID;

/**
 * Identifiant unique de l'installation : un UUID (avec tirets) créé une fois et gardé dans le
 * fichier INSTALLATION du dossier donné.
 */
public class Installation {

	private static final String FICHIER = "INSTALLATION";
	private static final HashMap<String, String> ids = new HashMap<String, String>();

	public static synchronized String id(String dirPath) {
		String id = ids.get(dirPath);
		if (id == null) {
			File f = new File(dirPath, FICHIER);
			try {
				if (!f.exists()) {
					FileOutputStream out = new FileOutputStream(f);
					try {
						out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
					} finally {
						out.close();
					}
				}
				id = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			ids.put(dirPath, id);
		}
		return id;
	}
}
