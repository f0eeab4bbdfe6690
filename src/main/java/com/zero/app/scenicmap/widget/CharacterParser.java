package com.zero.app.scenicmap.widget;

/**
 * Chinese characters to pinyin. ChooseCityActivity only takes the one instance.
 */
public class CharacterParser {
	private static CharacterParser instance;

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}
}
