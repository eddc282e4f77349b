/*
 * Multimedia subtype that fixes the media type to AUDIO and passes every other constructor
 * argument straight through.
 */
package com.pelverex.cn;

public class Audio extends Multimedia {

	public Audio(String id_objet, String id_multimedia, byte[] data, String desc_lang, int ordre, String date_dern_mod)
	{
		super(id_objet,id_multimedia,Multimedia.Type.AUDIO,data,desc_lang,ordre,date_dern_mod);
	}
	
	public static final long serialVersionUID = 1L;
	
	
}
