package com.zero.app.scenicmap.widget;

import com.zero.app.scenicmap.service.Provinces;

/**
 * A province in the city chooser, with the letter it is sorted and grouped under.
 */
public class SortModel {
	private String name;
	/** Upper-case first letter of the name's pinyin, or "#" **/
	private String sortLetters;
	private Provinces provinces;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public Provinces getProvince() {
		return provinces;
	}

	public void setprovinces(Provinces provinces) {
		this.provinces = provinces;
	}
}
