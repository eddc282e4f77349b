/*
 * Holds one user's e-mail and an ordered list of named UtilisateurValue fields, with lookups over
 * that list by position, by name, and as a name-to-value map built through each field's
 * getTypedValue. clone builds a new list with a copy of each field, so calling setters on the
 * clone's fields leaves the source's fields untouched.
 */
package com.pelverex.cn;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class Utilisateur implements Cloneable
{
	/**
	 * Every lookup method below indexes or iterates this list with no null check, so it must be
	 * set, by setValues or the two-argument constructor, before any of them is called.
	 */
	protected ArrayList<UtilisateurValue> values = null;

    protected String emailUtilisateur = null;

    
    /** Accesseur de l'attribut values */
    public ArrayList<UtilisateurValue> getValues() { return values; }
    /** Modificateur de l'attribut values */
    public void setValues(ArrayList<UtilisateurValue> values) { this.values = values; }

    /** Accesseur de l'attribut emailUtilisateur */
    public String getEmailUtilisateur() { return emailUtilisateur; }
    /** Modificateur de l'attribut emailUtilisateur */
    public void setEmailUtilisateur(String emailUtilisateur) { this.emailUtilisateur = emailUtilisateur; }


    /** Constructeur par defaut */
    public Utilisateur()
    {
    	super();
    }
    /** Constructeur de la classe Utilisateur */
    public Utilisateur(String emailUtilisateur, ArrayList<UtilisateurValue> values)
    {
        this();
        setEmailUtilisateur(emailUtilisateur);
        setValues(values);
    }
    
    /** Clone de l'objet */
    @Override
    public Utilisateur clone()
    {
    	// A null values list makes the copy loop throw NullPointerException.
    	Utilisateur uClone = new Utilisateur();
        uClone.emailUtilisateur = emailUtilisateur;
        uClone.values = new ArrayList<UtilisateurValue>();
        for (UtilisateurValue uV : this.values)
        {
        	uClone.values.add(uV.clone());
        }
        return uClone;
    }
    
    public int getValuesCount()
    {
    	return values.size();
    }
    
    public UtilisateurValue getValueAt(int position)
    {
    	return values.get(position);
    }
    
    public HashMap<String, Object> getMap(Context context)
    {
    	HashMap<String, Object> result = new HashMap<String, Object>();
    	for (UtilisateurValue uv : values)
    	{
    		// Keys come from getNom, so when two fields share a name the later one in list order
    		// overwrites the earlier one in the map.
    		result.put(uv.getNom(), uv.getTypedValue(context));
    	}
    	return result;
    }
    
    public UtilisateurValue getUtilisateurValue(String nom)
    {
    	for (UtilisateurValue uv : values)
    	{
    		// Returns the first match in list order, or null if none matches; a field whose name
    		// is null makes this call throw.
    		if (uv.getNom().equals(nom))
    		{
    			return uv;
    		}
    	}
    	return null;
    }
}
