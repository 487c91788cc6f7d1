/*
 * Keeps three process-wide category collections in one lazily created instance: a flat list, a
 * tree map, and a map of all categories keyed by id. Each collection has its own setter, emptiness
 * check and reset. destroyInstance clears all three before dropping the instance.
 * getAllSubCategortIds reads only the all-categories map to collect a category's direct child ids.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Category;

import java.util.ArrayList;
import java.util.TreeMap;

public class CategoryListManager {
	
	private static CategoryListManager instance;
	
	public static final Integer FOOD_DRINK_CATEGORY_ID = 18;
	
	private ArrayList<Category> categoryList;
	private TreeMap<Integer, Category> categoryTree;
	private TreeMap<Integer, Category> allCategoriesTree;
	
	private CategoryListManager() {
	}

	public static CategoryListManager getInstance() {
		if (instance == null) {
			instance = new CategoryListManager();
		}
		return instance;
	}
	
	public ArrayList<Category> getCategoryList() {
		return categoryList;
	}

	public void setCategoryList(ArrayList<Category> categoryList) {
		this.categoryList = categoryList;
	}
	
	public TreeMap<Integer, Category> getCategoryTree() {
		return categoryTree;
	}
	
	public void setCategoryTree(TreeMap<Integer, Category> categoryTree) {
		this.categoryTree = categoryTree;
	}
	
	public TreeMap<Integer, Category> getAllCategoriesTree() {
		return allCategoriesTree;
	}
	
	public void setAllCategoryTree(TreeMap<Integer, Category> categoryTree) {
		this.allCategoriesTree = categoryTree;
	}
	
	/**
	 * Returns an empty list when the all-categories map is null or empty. Otherwise the id must be
	 * a key there, because its entry's children are read without a null check. For example,
	 * children 20, 22 and 25 of id 18 give [20, 25], while any other id yields all of its child
	 * ids.
	 */
	public ArrayList<Integer> getAllSubCategortIds(Integer id) {
		ArrayList<Integer> subCategories = new ArrayList<Integer>();
		Category cat;
		if (this.hasAllCategoriesTree()) {
			Object[] scats =  allCategoriesTree.get(id).getChildren().toArray();
			for (int i=0; i < scats.length; i++) {
				cat = (Category)scats[i];
				// For the food & drink category, child category 22 is left out
				if ((id.intValue() == FOOD_DRINK_CATEGORY_ID) && (cat.getId() != 22) ) {
					subCategories.add(cat.getId());
				} else if (id != 18) {
					subCategories.add(cat.getId());
				}
			}
			return subCategories;
		} else {
			return subCategories;
		}
	}
	
	/**
	 * True only for a non-null, non-empty list; the two checks below follow the same rule for
	 * their maps.
	 */
	public boolean getHasList() {
		if (categoryList != null && categoryList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean getHasTree() {
		if (categoryTree != null && categoryTree.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasAllCategoriesTree() {
		if (allCategoriesTree != null && allCategoriesTree.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void destroyList() {
		this.categoryList = null;
	}
	
	public void destroyTreeMap() {
		this.categoryTree = null;
	}
	
	public void destroyAllTreeMap() {
		this.allCategoriesTree = null;
	}

	public static void destroyInstance() {
		if (instance != null) {
			instance.categoryList = null;
			instance.categoryTree = null;
			instance.allCategoriesTree = null;
			instance = null;
		}
	}


	
}
