package com.zalsanix.milan.api;

public final class R
{
	public static final class string
	{
		public static final int app_name = 2130968576;
		public static final int app_preset_locations_url = 2130968590;
		public static final int app_root_url_debug = 2130968584;
		public static final int app_root_url_release = 2130968585;
		public static final int configurable_campaign_id = 2130968588;
		public static final int configurable_locale = 2130968589;
		public static final int configurable_login_name = 2130968586;
		public static final int configurable_login_password = 2130968587;
		public static final int location_list_loading = 2130968580;
		public static final int progress_text_please_wait = 2130968578;
		public static final int progress_text_retrieving_data = 2130968577;
		public static final int title_categories = 2130968579;
		public static final int title_local_buzz = 2130968583;
		public static final int title_time_limited_offers = 2130968582;
		public static final int title_top_ranked_deals = 2130968581;
		public static final int uses_events = 2130968592;
		public static final int uses_featured = 2130968591;
		public static final int uses_guide = 2130968593;
		public static final int uses_local_buzz = 2130968594;
		public static final int uses_product_search_all = 2130968600;
		public static final int uses_product_search_default = 2130968596;
		public static final int uses_product_search_food = 2130968597;
		public static final int uses_product_search_onna = 2130968599;
		public static final int uses_product_search_psa = 2130968598;
		public static final int uses_promo = 2130968595;
		public static final int uses_search_locations_having_all = 2130968605;
		public static final int uses_search_locations_having_default = 2130968601;
		public static final int uses_search_locations_having_food = 2130968602;
		public static final int uses_search_locations_having_onna = 2130968604;
		public static final int uses_search_locations_having_psa = 2130968603;
	}
}
