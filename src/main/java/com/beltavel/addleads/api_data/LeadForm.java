/*
 * Describes one lead form: its identifiers, display and language strings, two flags and its lists
 * of contact and custom elements. getFormElementsForKey finds an element by internal field name,
 * searching the contact list before the custom list.
 */
package com.beltavel.addleads.api_data;

import java.util.ArrayList;

public class LeadForm
{
    public String leadFormId;
    public String displayStringShort;
    public String displayStringLong;
    public String name;
    public String languageCode;
    public String languageFullName;
    public String leadStatus;
    /**
     * Both flags default to true, but the constructor overwrites them with its arguments.
     */
    public boolean standardLead = true;
    public boolean speedLead = true;
    public ArrayList<FormElements> elementsContact;
    public ArrayList<FormElements> elementsCustom;

    public LeadForm(String leadFormId, String displayStringShort, String displayStringLong, String name, String languageCode, String languageFullName, String leadStatus, boolean standardLead, boolean speedLead, ArrayList<FormElements> elementsContact, ArrayList<FormElements> elementsCustom)
    {
        this.leadFormId = leadFormId;
        this.displayStringShort = displayStringShort;
        this.displayStringLong = displayStringLong;
        this.name = name;
        this.languageCode = languageCode;
        this.languageFullName = languageFullName;
        this.leadStatus = leadStatus;
        this.standardLead = standardLead;
        this.speedLead = speedLead;
        this.elementsContact = elementsContact;
        this.elementsCustom = elementsCustom;
    }

    /**
     * Returns the first element whose fieldInternalName equals the argument, so a contact element
     * hides a custom element with the same name. Returns null when neither list matches; both
     * lists must be non-null.
     */
    public FormElements getFormElementsForKey(String fieldInternalName)
    {
        for (FormElements item : elementsContact)
        {
            if (item.fieldInternalName.equals(fieldInternalName))
            {
                return(item);
            }
        }
        for (FormElements item : elementsCustom)
        {
            if (item.fieldInternalName.equals(fieldInternalName))
            {
                return(item);
            }
        }
        return(null);
    }

    @Override
    public String toString()
    {
        return "LeadForm{" +
                "leadFormId='" + leadFormId + '\'' +
                ", displayStringShort='" + displayStringShort + '\'' +
                ", displayStringLong='" + displayStringLong + '\'' +
                ", name='" + name + '\'' +
                ", languageCode='" + languageCode + '\'' +
                ", languageFullName='" + languageFullName + '\'' +
                ", leadStatus='" + leadStatus + '\'' +
                ", standardLead='" + standardLead + '\'' +
                ", speedLead='" + speedLead + '\'' +
                ", elementsContact=" + elementsContact +
                ", elementsCustom=" + elementsCustom +
                '}';
    }
}
