/*
 * Defines the fixed list of search radius choices and derives two views of it: a map from each
 * radius value to its position in the list, and display labels that append a localized units
 * string.
 */
package com.zalsanix.milan.api.radius;

import android.content.Context;

import com.zalsanix.milan.api.utils.ResourceUtils;

import java.util.HashMap;

public class RadiusValues
{
    
    public static final int[] RADIUS_VALUES = {1,2,3,4,5,10,15,20,30,50,100};
    public static final String UNIT_MILE = "mile";
    public static final String UNIT_MILES = "miles";
    public static final int VISIBLE_ITEMS = 5;
    
    public static HashMap<Integer, Integer> getRadiusHashMap()
    {
        HashMap<Integer, Integer> radiusHashMap = new HashMap<Integer, Integer>();
        
        for (int i = 0; i < RADIUS_VALUES.length; i++)
        {
            // Maps value to index; for example 10 maps to 5 and 100 to 10. The values are
            // distinct, so no key is overwritten.
            radiusHashMap.put(RADIUS_VALUES[i], Integer.valueOf(i));
        }
        return radiusHashMap;
    }
    
    public static String[] getRadiusValuesForUi(Context context) throws ClassNotFoundException
    {
        String[] radiusValuesForUi = new String[RADIUS_VALUES.length];
        
        for (int i = 0; i < RADIUS_VALUES.length; i++)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(RADIUS_VALUES[i]);
            sb.append(' ');
            // The units string is found by name in the app package's R$string class through
            // reflection; if that class is absent, Class.forName throws. For 10 the label is "10 "
            // followed by the units text.
            sb.append(context.getString(ResourceUtils.getResourceByName(
            		Class.forName(new StringBuilder(String.valueOf(context.getPackageName())).append(".R$string").toString())
            		, "units")));
            
            radiusValuesForUi[i] = sb.toString();
        }
        return radiusValuesForUi;
    }

}
