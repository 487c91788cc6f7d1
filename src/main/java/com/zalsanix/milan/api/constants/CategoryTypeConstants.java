/*
 * Holds integer category identifiers as compile-time constants in a class that cannot be
 * instantiated. The negative values mark the three deal groupings and the positive values are
 * category numbers, so callers can use the sign to tell a deal grouping from a category.
 */
package com.zalsanix.milan.api.constants;

public final class CategoryTypeConstants {
	
	public static final int TOP_TEN_DEALS = -1;
	public static final int TIME_LIMITED_DEALS = -2;
	public static final int BUZZ_DEALS = -3;
	
	public static final int FOOD_DRINK = 18;
	public static final int ACTIVITIES = 23;
	public static final int ARTS_ENTERTAINMENT = 24;
	public static final int SHOPPING = 29;
	public static final int AUTOMOTIVE = 49;
	public static final int HOUSE_HOME = 96;
	public static final int BEAUTY = 73;
	public static final int TRAVEL = 45;
	public static final int PROFESSIONAL_SERVICES = 55;
	public static final int BANKS_FINANCE = 37;
	public static final int HEALTH_FITNESS = 38;

	private CategoryTypeConstants() {}
}
