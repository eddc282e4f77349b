/*
 * A visit is an Objet that also keeps its own address and a JSON trace string. The constructor
 * sets both, and the trace can be replaced later through its setter.
 */
package com.pelverex.cn;

public class Visite extends Objet
{

	private String adresse;
	
	private String jsonTrace;
	
	public Visite(final String id, 
					final String titre, 
					final String description_detaillee, 
					final String description_resumee, 
					final String qualification, 
					final double distance, 
					final byte[] image, 
					final String adresse, 
					final String codePostal, 
					final String ville, 
					final String informations, 
					final double latitude, 
					final double longitude, 
					final String telephone, 
					final String email,
					final String jsonTrace)
	{
		super(id, titre, description_detaillee, description_resumee, qualification, distance, image, adresse, codePostal, ville, informations, latitude, longitude, telephone, email);
		// getAdresse reads this field rather than the parent's, so the address is stored here as
		// well as passed to the parent constructor.
		this.adresse = adresse;
		this.jsonTrace = jsonTrace;
	}

	@Override 
	public String getAdresse() 
	{
		return adresse;
	}
	
	@Override
	public void setLatitude(double latitude) { super.setLatitude(latitude); }

	@Override
	public void setLongitude(double longitude) { super.setLongitude(longitude); }
	
	public void setJSONTrace(String jsonTrace) { this.jsonTrace = jsonTrace; }
	
	public String getJSONTrace() { return jsonTrace; }

}
