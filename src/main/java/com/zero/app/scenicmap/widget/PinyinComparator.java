package com.zero.app.scenicmap.widget;

import java.util.Comparator;

/**
 * Orders SortModels by their sort letter, A to Z, with "#" last.
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel lhs, SortModel rhs) {
		boolean lOther = "#".equals(lhs.getSortLetters());
		boolean rOther = "#".equals(rhs.getSortLetters());
		if (lOther || rOther) {
			return lOther == rOther ? 0 : (lOther ? 1 : -1);
		}
		return lhs.getSortLetters().compareTo(rhs.getSortLetters());
	}
}
