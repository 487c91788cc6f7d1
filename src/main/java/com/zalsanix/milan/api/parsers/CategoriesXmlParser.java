/*
 * Reads a categories XML feed into top-level categories keyed by display order, each carrying its
 * subcategories as children. Child element text fills one current Category. When a category
 * closes, one whose parent id is 0 is copied into the sorted map and its key recorded; any other
 * is copied into a pending subcategory list. When the root closes, each pending subcategory is
 * added to every top-level category whose id equals its parent id.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Parser for Category XML data.
 * 
 */
public class CategoriesXmlParser extends BaseFeedParser {

	private static final String CATEGORY = "category";
	private static final String CATEGORIES = "categories";
	private static final String ID = "id";
	private static final String PARENT_ID = "parent_id";
	private static final String NAME = "name";
	private static final String CAT_ICON = "category_icon_url";
	private static final String DISPLAY_ORDER = "display_order";

	// we need a tree map to ensure we display this content in the correct
	// order!
	private TreeMap<Integer, Category> categories;
	/**
	 * These are the keys actually used in categories, in feed order, so the attach step can find
	 * each parent after display-order clashes have been resolved.
	 */
	private ArrayList<Integer> parent_order_ids;
	private ArrayList<Category> sub_categories;
	private Category currentCategory;

	/**
	 * Default Constructor
	 * 
	 * @param feedUrl : for URL for XML Feed
	 */
	public CategoriesXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	/**
	 * Given feed URL, this method builds the top-level categories with their sub categories
	 * 
	 * @return top-level categories keyed by display order
	 */
	public TreeMap<Integer, Category> parse() {
		categories = new TreeMap<Integer, Category>();
		sub_categories = new ArrayList<Category>();
		parent_order_ids = new ArrayList<Integer>();
		currentCategory = new Category();
		RootElement root = new RootElement(CATEGORIES);
		root.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// assign sub_cats to parent
				for (Integer parent_order_id : parent_order_ids) {
					for (Category sub_category : sub_categories) {
						// A subcategory whose parent id matches no top-level id is attached
						// nowhere and so is absent from the result.
						if (categories.get(parent_order_id).getId() == sub_category
								.getParent_id()) {
							categories.get(parent_order_id).getChildren()
									.add(sub_category);
						}
					}
				}
			}
		});
		Element category = root.getChild(CATEGORY);

		// on the closing tag we hook up all the data to combine and construct
		// the final object
		category.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if (currentCategory.getParent_id() == 0) {
					// Clashing display orders are bumped to the next free key: with two top-level
					// categories both at order 3, the first is stored at 3 and the second at 4,
					// and its display_order is rewritten to match.
					int id = currentCategory.getDisplay_order();
					while(categories.containsKey(id))id++;
					currentCategory.setDisplay_order(id);
					categories
							.put(id, currentCategory.clone());
					parent_order_ids.add(id);
				} else {
					sub_categories.add(currentCategory.clone());
				}
				currentCategory = new Category();
			}
		});

		Element id = category.getChild(ID);
		id.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCategory.setId(body);
			}
		});

		Element parent_id = category.getChild(PARENT_ID);
		parent_id.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCategory.setParent_id(body);
			}
		});

		Element name = category.getChild(NAME);
		name.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCategory.setName(body);
			}
		});

		Element category_icon_url = category.getChild(CAT_ICON);
		category_icon_url.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCategory.setCategory_icon_url(body);
			}
		});

		Element display_order = category.getChild(DISPLAY_ORDER);
		display_order.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				currentCategory.setDisplay_order(body);
			}
		});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			// If parsing stops early, the root listener never runs, so the returned map holds the
			// parents read so far without any children.
			e.printStackTrace();
		}
		
		// Only the working lists are emptied; subcategories already added as children stay with
		// their parents.
		sub_categories.clear();		
		parent_order_ids.clear();
		
		return categories;
	}
}
