/*
 * Builds a Multimedia item fixed to the VIDEO type, passing every other argument to the parent
 * unchanged.
 */
package com.pelverex.cn;

public class Video extends Multimedia
{
	public static final long serialVersionUID = 1L;
	
	public Video(String idObjet, String idMultimedia, byte[] bytesData, String descLang, int ordre, String dateDernMod)
	{
		super(idObjet, idMultimedia, Multimedia.Type.VIDEO, bytesData, descLang, ordre, dateDernMod);
	}
}
