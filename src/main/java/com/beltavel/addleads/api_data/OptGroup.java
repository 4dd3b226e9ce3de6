/*
 * Parses a JSON array of option groups belonging to a form element into OptGroupElement entries,
 * each holding an optional caption and its item strings. Captions are looked up in the session's
 * current language, so SessionHandler must be usable before construction. Both classes implement
 * Serializable.
 */
package com.beltavel.addleads.api_data;

import com.beltavel.addleads.utils.SessionHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OptGroup implements Serializable
{
    public List<OptGroupElement> elements = new ArrayList<OptGroupElement>();
    public FormElements parent;

    /**
     * Each array entry must hold a boolean "optgroup" and an "items" array of strings. "caption"
     * is read as an object keyed by language code only when optgroup is true; otherwise the
     * caption stays null. Elements are appended in array order.
     */
    public OptGroup(FormElements parent, JSONArray optGroupData)
    {
        this.parent = parent;
        for (int i = 0; i < optGroupData.size(); i++)
        {
            JSONObject jObj = optGroupData.getJSONObject(i);
            boolean hasMultipleElements = jObj.getBoolean("optgroup");
            String caption = null;

            if (hasMultipleElements)
            {
                String language  = SessionHandler.getInstance(null).getLanguage();
                JSONObject captionObj = jObj.getJSONObject("caption");
                caption = captionObj.getString(language);
            }

            JSONArray jArr = jObj.getJSONArray("items");
            String arr[] = new String[jArr.size()];
            for (int a = 0; a < jArr.size(); a++)
            {
                // A non-string item makes this cast throw ClassCastException out of the
                // constructor.
                arr[a] = (String)jArr.get(a);
            }
            elements.add(new OptGroupElement(caption, arr, hasMultipleElements));
        }
    }

    /**
     * As a non-static inner class, each instance also keeps a reference to its enclosing OptGroup.
     */
    public class OptGroupElement implements Serializable
    {
        public String caption;
        public String items[];
        public boolean hasMultipleElements;

        public OptGroupElement(String caption, String items[], boolean hasMultipleElements)
        {
            this.caption = caption;
            this.items = items;
            this.hasMultipleElements = hasMultipleElements;
        }

        @Override
        public String toString()
        {
            return "OptGroupElement{" +
                    "caption='" + caption + '\'' +
                    ", items=" + Arrays.toString(items) +
                    ", hasMultipleElements=" + hasMultipleElements +
                    '}';
        }
    }

    @Override
    public String toString()
    {
        // Prints only the parent's fieldInternalName, so parent must be non-null here.
        return "OptGroup{" +
                "parent=" + parent.fieldInternalName +
                ", elements=" + elements +
                '}';
    }
}
