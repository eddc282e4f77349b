/*
 * Serializable holder of five public int grid settings: hpages, vpages, spacing, rows and cols.
 */
package com.pelverex.cn;

import java.io.Serializable;

public class ParametresGrille implements Serializable
{
	private static final long serialVersionUID = 1005549071458781172L;
	
	public int hpages;
	public int vpages;
	public int spacing;
	public int rows;
	public int cols;
}
