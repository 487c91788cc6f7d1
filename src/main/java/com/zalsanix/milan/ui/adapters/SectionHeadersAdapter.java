/*
 * Adapts a list of offer categories into section header rows, keeping its own headers list, which
 * drives the count, the items and the rows, plus two lists of category ids: selected ids decide
 * the plus or minus expand icon, and checked ids decide each checkbox. getView inflates a fresh
 * row on every call. In edit mode the row shows a checkbox; otherwise it shows an open-offers
 * button when the category type is non-empty. Both controls get the caller's listeners and carry
 * their OfferCategory as tag. setAll, setEditMode and setSectionChecked do not refresh the list,
 * so callers must call notifyDataSetChanged afterwards.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;

public class SectionHeadersAdapter extends ArrayAdapter<OfferCategory>
{    
    /**
     * add and remove keep ArrayAdapter's own storage in step with this list, but setAll replaces
     * only this list.
     */
    private ArrayList<OfferCategory> headers = new ArrayList<OfferCategory>();
    /**
     * Ids of expanded sections; the contains checks before each add keep ids unique.
     */
    private ArrayList<Integer> selectedSections = new ArrayList<Integer>();
    private ArrayList<Integer> checkedSections = new ArrayList<Integer>();
    private static final String LOG_KEY = "Section Headers Adapter";
    private Activity _activity;
    /**
     * Passed straight to setBackgroundColor, so it is an ARGB colour int, not a resource id.
     */
    private int _hexBorderColor;
    /**
     * Both listeners are shared by every row and find their category through the view's tag.
     */
    private CompoundButton.OnCheckedChangeListener _checkedListener;
    private View.OnClickListener         _onSectionButtonClick;
    /**
     * Only read in getView, so a change shows up once the list is redrawn.
     */
    private boolean isEditing=false;

    public SectionHeadersAdapter(Activity activity, int textViewResourceId,int hexBorderColor,CompoundButton.OnCheckedChangeListener chkListener,View.OnClickListener sectionButtonClickListener)
    {
        // The resource id only reaches the superclass; getView inflates its own layout.
        super(activity, textViewResourceId);
        
        this._activity = activity;
        this._hexBorderColor = hexBorderColor;
        this._checkedListener = chkListener;
        this._onSectionButtonClick = sectionButtonClickListener;
    }

    public void setEditMode(boolean isEditing )
    {
    	this.isEditing = isEditing;
    }
    
    public void add(OfferCategory object)
    {
        super.add(object);
        headers.add(object);
    }

    /**
     * addAll copies the references, so later changes to the argument list do not reach the
     * adapter.
     */
    public void setAll(ArrayList<OfferCategory> headers)
    {
    	this.headers.clear();
        this.headers.addAll(headers);
    }

    /**
     * Returns the live list, so changes made by the caller alter the rows directly.
     */
    public ArrayList<OfferCategory> getAllSectionItems()
    {
    	return this.headers;
    }
    
    /**
     * Linear scan that also matches a null id; returns the first match, or null when none matches.
     */
    public OfferCategory getSectionItem(Integer cat_id)
    {
    	OfferCategory oc = null;
    	for(OfferCategory item: this.headers)    		
    		if(item.get_category_id() == null ? cat_id == null : item.get_category_id().equals(cat_id))
    		{
    			oc = item;
    			break;
    		}
    			
    	return oc;
    }
    
    public void setSectionItemName(OfferCategory oc)
    {
    	// oc must already be in the list: indexOf returns -1 otherwise and get(-1) throws.
    	int index = this.headers.indexOf(oc);
    	this.headers.get(index).set_category_name(oc.get_category_name());   
    }
    
    public void setSectionSelected(OfferCategory sectionItem, Boolean isSelected)
    {
    	if(isSelected)
        {    		
        	if(!this.selectedSections.contains(sectionItem.get_category_id()))
        		this.selectedSections.add(sectionItem.get_category_id());
        }
        else
        {
        	// The id is an object (it is null-checked elsewhere), so remove(Object) removes the
        	// value: id 3 removes the entry 3, not the entry at position 3.
        	this.selectedSections.remove(sectionItem.get_category_id());
        }
    	// Redraws so the expand icon matches the new state.
    	this.notifyDataSetChanged();
    }
    
    public void setSectionChecked(OfferCategory sectionItem, Boolean isChecked)
    {
    	// No redraw here; on screen the checkbox already shows the state the user tapped.
    	if(isChecked)
        {    		
        	if(!this.checkedSections.contains(sectionItem.get_category_id()))
        		this.checkedSections.add(sectionItem.get_category_id());
        }
        else
        {
        	this.checkedSections.remove(sectionItem.get_category_id());
        }
    }
    
    /**
     * Checking all also expands all, and unchecking collapses all, with a single redraw at the
     * end.
     */
    public void setAllSectionsChecked (Boolean isChecked)
    {
    	for(OfferCategory sectionItem:this.headers)
    	{
	    	setSectionChecked(sectionItem, isChecked);
	    	
	    	if(isChecked)
	    	{    		
	    		if(!this.selectedSections.contains(sectionItem.get_category_id()))
	    			this.selectedSections.add(sectionItem.get_category_id());
	        }
	        else
	        {
	        	this.selectedSections.remove(sectionItem.get_category_id());
	        }
    	}
    	this.notifyDataSetChanged();
    }
    
    public Boolean isSectionSelected(Integer cat_id)
    {
    	return this.selectedSections.contains(cat_id);
    }
    
    /**
     * Live list; callers can change it.
     */
    public ArrayList<Integer> getSectionsChecked()
    {
    	return this.checkedSections;
    }

    //Retrieve list of checked section headers
    public ArrayList<OfferCategory> getSectionItemsChecked()
    {
    	ArrayList<OfferCategory> returnheaders = new ArrayList<OfferCategory>();
    	for(OfferCategory sectionItem: this.headers)
    	{
    		if(this.checkedSections.contains(sectionItem.get_category_id()))
    		{    			
    			returnheaders.add(sectionItem);
    		}
    	}
    	return returnheaders;
    }
    
    public ArrayList<Integer> getSectionsSelected()
    {
    	return this.selectedSections;
    }
    
    public void remove(OfferCategory object)
    {
        super.remove(object);
        this.headers.remove(object);
        // Drops the id from both lists so no stale id is left behind.
        this.checkedSections.remove(object.get_category_id());
        this.selectedSections.remove(object.get_category_id());
    }
    
    public int getCount()
    {
    	return headers.size();
    }
    
    public OfferCategory getItem(int i)
    {    
    	// Guards only the empty case; an index past the end still throws.
    	if(headers == null || headers.isEmpty())
    		return null;
    	
    	return headers.get(i);
    }

    public int getViewTypeCount()
    {
        Log.i(LOG_KEY,"getViewTypeCount(): Return:"+Math.max(1, headers.size()));
        // One view type per header, with a floor of 1: 5 headers give 5 types, 0 headers give 1.
        return Math.max(1, headers.size());
    }
    
    @Override
    public View getView(int i, View convertView, ViewGroup parent)
    {    	
        // The convertView passed in is never reused, so the holder is not stored as a tag either.
        SectionViewHolder viewHolder = new SectionViewHolder();
        OfferCategory c = headers.get(i);
        if (c != null)
        {
        	LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.milan_lib_ui_section_item, parent,false);
            convertView.setBackgroundColor(_hexBorderColor);
        
            viewHolder.txt_header = (TextView) convertView.findViewById(R.id.txt_header);
            viewHolder.cbx_selection = (CheckBox) convertView.findViewById(R.id.cbx_selection);
            viewHolder.iv_expand = (ImageView)convertView.findViewById(R.id.iv_expand);
            viewHolder.btn_open_store_offers = (ImageButton)convertView.findViewById(R.id.btn_open_store_offers);
            
            viewHolder.txt_header.setText(c.get_category_name());
            // Radius 5 with a transparent colour, so no shadow is visible.
            viewHolder.txt_header.setShadowLayer(5f, 0, 0, Color.TRANSPARENT);
            
            if(isEditing)
            {
	            viewHolder.cbx_selection.setVisibility(View.VISIBLE);
	            viewHolder.btn_open_store_offers.setVisibility(View.GONE);
	            viewHolder.cbx_selection.setFocusable(false);

            }
            else
            {
            	viewHolder.cbx_selection.setVisibility(View.GONE);
            	// With an empty type the button keeps its visibility from the layout.
            	if(!c.get_category_type().contentEquals(""))
            	{
            		viewHolder.btn_open_store_offers.setVisibility(View.VISIBLE);
            		viewHolder.btn_open_store_offers.setFocusable(false);
            	}
            }

        	// Set before the listener is attached at 230, so binding a fresh row never fires the
        	// caller's listener.
        	if(this.checkedSections.contains(c.get_category_id()))
            	viewHolder.cbx_selection.setChecked(true);
            else 
            	viewHolder.cbx_selection.setChecked(false);
        	 
            viewHolder.cbx_selection.setOnCheckedChangeListener(_checkedListener);
            viewHolder.cbx_selection.setTag(c);

            // The button gets its listener and tag even when hidden in edit mode.
            viewHolder.btn_open_store_offers.setOnClickListener(_onSectionButtonClick);
            viewHolder.btn_open_store_offers.setTag(c);
            //set if the section is currently expanded
            if(selectedSections.contains(c.get_category_id()))
            {
            	viewHolder.iv_expand.setImageResource(R.drawable.draw_round_minus_button);
            }
            else
            {
            	viewHolder.iv_expand.setImageResource(R.drawable.draw_round_plus_button);
            }
            // A lone "Other" header with id -1 becomes an invisible wrap-content row with every
            // child gone.
            if(headers.size()==1 && c.get_category_name().contains("Other") && c.get_category_id()==-1) 
            {
            	convertView.setVisibility(View.INVISIBLE);
            	viewHolder.iv_expand.setVisibility(View.GONE);
                viewHolder.txt_header.setVisibility(View.GONE);
                viewHolder.cbx_selection.setVisibility(View.GONE);
                viewHolder.btn_open_store_offers.setVisibility(View.GONE);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
            	
            }
        }
        Log.i(LOG_KEY,"Generated Section:"+ c.get_category_name());
        return convertView;        
    }

    private static class SectionViewHolder 
    {
        public TextView  txt_header;
        public CheckBox cbx_selection;
        public ImageView iv_expand;
        public ImageButton btn_open_store_offers;
    }
}
