/*
 * Maps maturity rating ids to display names and builds ordered name-to-id option maps limited to a
 * given rating range.
 */
package com.galtavio.android.dataholders.enums;

import java.util.LinkedHashMap;

public class RatingType extends BaseEnum {
	public static final int Everyone = 1;
	public static final int LowMaturity = 3;
	public static final int MediumMaturity = 5;
	public static final int HighMaturity = 7;
	public static final int Adult = 9;
	public static final int Obscene = 11;

	public RatingType(int index, String displayName) {
		super(index, displayName);
	}

	/**
	 * Returns null for any int that is not one of the six ratings, such as 2.
	 */
	public static String toString(int ratingTypeInt) {
		String ratingTypeStr = null;
		switch (ratingTypeInt) {
		case Everyone:
			ratingTypeStr = "Everyone";
			break;
		case LowMaturity:
			ratingTypeStr = "Low Maturity";
			break;
		case MediumMaturity:
			ratingTypeStr = "Medium Maturity";
			break;
		case HighMaturity:
			ratingTypeStr = "High Maturity";
			break;
		case Adult:
			ratingTypeStr = "Adult";
			break;
		case Obscene:
			ratingTypeStr = "Obscene";
			break;
		default:
			break;
		}
		return ratingTypeStr;
	}

	/**
	 * Keys are display names and values the rating ints, kept in ascending rating order by the
	 * LinkedHashMap; for example, from 3 to 7 yields Low Maturity, Medium Maturity and High
	 * Maturity.
	 */
	public static LinkedHashMap<String, Object> generateMaturityList(int from,
			int to) {
		LinkedHashMap<String, Object> maturityList = new LinkedHashMap<String, Object>();

		putMaturityOption(maturityList, Everyone, from, to);
		putMaturityOption(maturityList, LowMaturity, from, to);
		putMaturityOption(maturityList, MediumMaturity, from, to);
		putMaturityOption(maturityList, HighMaturity, from, to);
		putMaturityOption(maturityList, Adult, from, to);

		// Obscene is added only when to equals exactly 11, not for any larger bound.
		if (to == Obscene) {
			putMaturityOption(maturityList, Obscene, from, to);
		}

		return maturityList;
	}

	private static void putMaturityOption(
			LinkedHashMap<String, Object> maturityList, int maturityOption,
			int from, int to) {
		// Both bounds are inclusive.
		if ((from <= maturityOption) && (to >= maturityOption))
			maturityList.put(
					RatingType.toString(maturityOption),
					maturityOption);
	}

}
