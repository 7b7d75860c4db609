/*
 * Holds a word and three name strings, all defaulting to empty rather than null.
 */
package com.cyvevio.androidapp;

class BrandsORG {
	public String word = "";
	public String name_en = ""; 
	public String name_ja = "";
	public String name_cn = "";

	public BrandsORG() {}
}
