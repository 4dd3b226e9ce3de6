/*
 * Holds one captured lead and converts it to and from JSON text; the lead has contact and custom
 * form values, timing, a mail template choice, scan results and attached media URIs. toJSONString
 * builds a compact upload payload. toJSONStringSaveOffline writes every persisted field, so
 * generateFromString can rebuild the object through the constructor followed by the setters. The
 * file names come from getMyInstanceId, which falls back to the session's instance id, plus
 * timeStarted. getDisplayName and containsData read the contact map and media fields to label the
 * lead and to decide whether it holds anything.
 */
package com.beltavel.addleads.api_data;

import android.util.Log;

import com.beltavel.addleads.R;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LeadData
{
    public String timeStarted;
    public String timeFinished;
    public String selectedMailTemplateId;
    public String selectedMailTemplateLanguageCode;
    /**
     * Keys of mail templates counted as sent, each formed as the template id followed directly by
     * its language code; the constructor adds the selected template's key.
     */
    public ArrayList<String> sentMailTemplates = new ArrayList<String>();
    /**
     * After construction neither map is null, because the constructor replaces null arguments with
     * empty maps.
     */
    public HashMap<String, String> dataContact;
    public HashMap<String, String> dataCustom;
    /**
     * Default kept when a restored JSON text yields a null leadType.
     */
    public String leadType = "lead";

    public String language;
    public String instanceId;
    public String eventId;
    public String dataVersion;
    /**
     * Chooses the "_online_" or "_offline_" part of getFileName.
     */
    private boolean savedOnline = false;
    public String usedLeadFormId;
    /**
     * These strings default to "" rather than null; containsData and toJSONString treat "" as
     * absent.
     */
    private String guestId = "";
    private String scannedBarcode = "";
    private boolean scanSuccess = false;
    private boolean scanInvalidTicket = false;
    private String portraitUri = "";
    private String recordedAudioUri = "";
    private String imageSignatureUri = "";
    private String imageSketchUri = "";
    private String businesscardUri = "";
    private String owner = "";

    /**
     * Null maps become empty maps, so size() and get() elsewhere need no null check. A non-null
     * sentMailTemplates list is stored as the same reference, so a key added below also appears in
     * the caller's list.
     */
    public LeadData(String timeStarted, String timeFinished, String selectedMailTemplateId, String selectedMailTemplateLanguageCode,
                    HashMap<String, String> dataContact, HashMap<String, String> dataCustom, String language, String instanceId, String eventId,
                    String dataVersion, String usedLeadFormId, ArrayList<String> sentMailTemplates)
    {
        this.timeStarted = timeStarted;
        this.timeFinished = timeFinished;
        this.selectedMailTemplateId = selectedMailTemplateId;
        this.selectedMailTemplateLanguageCode = selectedMailTemplateLanguageCode;
        this.dataContact = (dataContact == null ? new HashMap<String, String>() : dataContact);
        this.dataCustom = (dataCustom == null ? new HashMap<String, String>() : dataCustom);

        this.language = language;
        this.instanceId = instanceId;
        this.eventId = eventId;
        this.dataVersion = dataVersion;
        this.usedLeadFormId = usedLeadFormId;
        if (sentMailTemplates != null)
        {
            this.sentMailTemplates = sentMailTemplates;
        }
        // With id "12" and language code "de", the key "12de" is added only if absent, so
        // constructing from a list that already holds it does not duplicate it.
        if (selectedMailTemplateId != null && !selectedMailTemplateId.equals(""))
        {
            if (!this.sentMailTemplates.contains(selectedMailTemplateId + selectedMailTemplateLanguageCode))
            {
                this.sentMailTemplates.add(selectedMailTemplateId + selectedMailTemplateLanguageCode);
            }
        }
        Log.v("AddLeads", "Generated lead with " + this.dataContact.size() + " elements in contact and " + this.dataCustom.size() + " elements in custom.");
    }

    public String getBusinesscardUri()
    {
        return this.businesscardUri;
    }

    public void setBusinesscardUri(String businesscardUri)
    {
        this.businesscardUri = businesscardUri;
    }

    public String getImageSignatureUri()
    {
        return this.imageSignatureUri;
    }

    public void setImageSignatureUri(String imageSignatureUri)
    {
        this.imageSignatureUri = imageSignatureUri;
    }

    public String getImageSketchUri()
    {
        return this.imageSketchUri;
    }

    public void setImageSketchUri(String imageSketchUri)
    {
        this.imageSketchUri = imageSketchUri;
    }

    public String getRecordedAudioUri()
    {
        return this.recordedAudioUri;
    }

    public void setRecordedAudioUri(String recordedAudioUri)
    {
        this.recordedAudioUri = recordedAudioUri;
    }

    public String getPortraitUri()
    {
        return this.portraitUri;
    }

    public void setPortraitUri(String portraitUri)
    {
        this.portraitUri = portraitUri;
    }

    public boolean isScanSuccess()
    {
        return this.scanSuccess;
    }

    public void setScanSuccess(boolean scanSuccess)
    {
        this.scanSuccess = scanSuccess;
    }

    public boolean isScanInvalidTicket()
    {
        return this.scanInvalidTicket;
    }

    public void setScanInvalidTicket(boolean scanInvalidTicket)
    {
        this.scanInvalidTicket = scanInvalidTicket;
    }

    public String getScannedBarcode()
    {
        return this.scannedBarcode;
    }

    public void setScannedBarcode(String scannedBarcode)
    {
        this.scannedBarcode = scannedBarcode;
    }

    public boolean isSavedOnline()
    {
        return this.savedOnline;
    }

    public void setSavedOnline(boolean savedOnline)
    {
        this.savedOnline = savedOnline;
    }

    public String getGuestId()
    {
        return this.guestId;
    }

    public void setGuestId(String guestId)
    {
        this.guestId = guestId;
    }

    /**
     * Builds the upload payload by string concatenation. timeStarted and timeFinished are written
     * unquoted, so they must already be numeric text. Template fields and guestId are included
     * only when non-empty, and both maps are rendered by Utils.valuesToJSON.
     */
    public String toJSONString()
    {
        String result = "{\"timeStarted\":" + this.timeStarted + ",\"timeFinished\":" + this.timeFinished + ",";

        if (!this.selectedMailTemplateId.equals(""))
        {
            result += "\"selectedMailTemplateId\":\"" + this.selectedMailTemplateId + "\",";
            result += "\"selectedMailTemplateLanguageCode\":\"" + this.selectedMailTemplateLanguageCode + "\",";
        }

        if (!guestId.equals(""))
        {
            result += "\"guestId\":\"" + guestId + "\",";
        }

        // leadType and leadFormId are always written, and dataCustom is last, so the closing brace
        // follows it directly.
        result += "\"leadType\":\"" + leadType + "\",";
        result += "\"leadFormId\":\"" + usedLeadFormId + "\",";
        result += "\"dataContact\":" + Utils.valuesToJSON(dataContact);
        result += ",\"dataCustom\":" + Utils.valuesToJSON(dataCustom) + "}";
        return result;
    }

    /**
     * Writes every field that generateFromString reads, always including the template fields and
     * the sentMailTemplates list. A saved text therefore restores scan results, media URIs, owner
     * and lead type as well as the form data.
     */
    public String toJSONStringSaveOffline()
    {
        String result = "{\"timeStarted\":" + this.timeStarted + ",\"timeFinished\":" + this.timeFinished;

        result += ",\"selectedMailTemplateId\":\"" + this.selectedMailTemplateId + "\",";
        result += "\"selectedMailTemplateLanguageCode\":\"" + this.selectedMailTemplateLanguageCode + "\"";

        result += ",\"dataContact\":" + Utils.valuesToJSON(dataContact);
        result += ",\"dataCustom\":" + Utils.valuesToJSON(dataCustom);

        result += ",\"language\":\"" + language + "\",";
        result += "\"instanceId\":\"" + instanceId + "\",";
        result += "\"eventId\":\"" + eventId + "\",";
        result += "\"dataVersion\":\"" + dataVersion + "\"";
        result += ",\"savedOnline\":" + savedOnline + ",";
        result += "\"usedLeadFormId\":\"" + usedLeadFormId + "\",";
        result += "\"guestId\":\"" + guestId + "\"";
        // Only the barcode passes through JSONValue.escape, so quotes or backslashes in scanned
        // content still leave a parseable string value.
        result += ",\"scannedBarcode\":\"" + JSONValue.escape(this.scannedBarcode) + "\",";
        result += "\"scanSuccess\":" + scanSuccess + ",";
        result += "\"scanInvalidTicket\":" + this.scanInvalidTicket;
        result += ",\"portraitUri\":\"" + this.portraitUri + "\",";
        result += "\"recordedAudioUri\":\"" + this.recordedAudioUri + "\",";
        result += "\"imageSignatureUri\":\"" + this.imageSignatureUri + "\",";
        result += "\"imageSketchUri\":\"" + this.imageSketchUri + "\"";
        result += ",\"businesscardUri\":\"" + this.businesscardUri + "\",";
        result += "\"owner\":\"" + this.owner + "\",";
        result += "\"leadType\":\"" + this.leadType + "\",";
        result += "\"sentMailTemplates\":" + Utils.valuesToJSON(this.sentMailTemplates);

        result += "}";
        return result;
    }

    /**
     * Chooses the first case that applies: "company - lastname", then company with the localized
     * no-name text, then the localized no-company text with lastname. For example, company "Acme"
     * with an empty lastname gives "Acme - " followed by the no-name string.
     */
    public String getDisplayName()
    {
        String result = "";
        String company = dataContact.get("company");
        String lastname = dataContact.get("lastname");
        if (company != null && company.length() > 0 && lastname != null && lastname.length() > 0)
        {
            result = company + " - " + lastname;
        } else if (company != null && company.length() > 0)
        {
            result = company + " - " + Utils.getAppContext().getResources().getString(R.string.no_name);
        } else if (lastname != null && lastname.length() > 0)
        {
            result = Utils.getAppContext().getResources().getString(R.string.no_company) + " - " + lastname;
        } else
        {
            // Used when neither name is set. timeFinished holds seconds and is multiplied by 1000
            // for the millisecond Date constructor, then shown in parentheses after both
            // placeholder strings. A non-numeric timeFinished throws NumberFormatException here.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            result = sdf.format(new Date(Long.parseLong(timeFinished) * 1000));
            result = Utils.getAppContext().getResources().getString(R.string.no_company) + " - " + Utils.getAppContext().getResources().getString(R.string.no_name) + " " + "(" + result + ")";
        }
        return result;
    }

    /**
     * A null or empty instanceId falls back to the session's current instance id, so leads
     * restored without one still get file names.
     */
    public String getMyInstanceId()
    {
        return ((this.instanceId != null && !this.instanceId.equals("")) ? this.instanceId : SessionHandler.getInstance(null).getInstanceId());
    }

    /**
     * For instanceId "abc", timeStarted "100" and savedOnline false, this gives
     * "leadData_abc_offline_100.json". The two methods below fix the middle part whatever the flag
     * holds.
     */
    public String getFileName()
    {
        return "leadData_" + getMyInstanceId() + (isSavedOnline() ? "_online_" : "_offline_") + timeStarted + ".json";
    }

    public String getFileNameOnline()
    {
        return "leadData_" + getMyInstanceId() + "_online_" + timeStarted + ".json";
    }

    public String getFileNameOffline()
    {
        return "leadData_" + getMyInstanceId() + "_offline_" + timeStarted + ".json";
    }

    /**
     * Returns null for null input and for any parse or read failure, because every exception is
     * caught and only its stack trace is printed.
     */
    public static LeadData generateFromString(String leadData)
    {
        if (leadData == null)
        {
            return null;
        } else
        {
            try
            {
                JSONObject data = null;
                // The two maps are read first and converted with Utils.jsonToValues into the
                // HashMaps the constructor takes.
                data = (JSONObject) JSONValue.parse(leadData);

                JSONObject dataContact = data.getJSONObject("dataContact");
                JSONObject dataCustom = data.getJSONObject("dataCustom");
                HashMap<String, String> hmDataContact = Utils.jsonToValues(dataContact);
                HashMap<String, String> hmDataCustom = Utils.jsonToValues(dataCustom);

                String timeStarted = data.getString("timeStarted");
                String timeFinished = data.getString("timeFinished");
                String selectedMailTemplateId = data.getString("selectedMailTemplateId");
                String selectedMailTemplateLanguageCode = data.getString("selectedMailTemplateLanguageCode");

                String language = data.getString("language");
                String instanceId = data.getString("instanceId");
                String eventId = data.getString("eventId");
                String dataVersion = data.getString("dataVersion");
                String usedLeadFormId = data.getString("usedLeadFormId");

                boolean savedOnline = data.getBoolean("savedOnline");
                String guestId = data.getString("guestId");

                String scannedBarcode = data.getString("scannedBarcode");
                boolean scanSuccess = data.getBoolean("scanSuccess");
                boolean scanInvalidTicket = data.getBoolean("scanInvalidTicket");
                String portraitUri = data.getString("portraitUri");
                String recordedAudioUri = data.getString("recordedAudioUri");
                String imageSignatureUri = data.getString("imageSignatureUri");
                String imageSketchUri = data.getString("imageSketchUri");
                String businesscardUri = data.getString("businesscardUri");
                String owner = data.getString("owner");
                String leadType = data.getString("leadType");
                JSONArray sentMailTemplates = data.getJSONArray("sentMailTemplates");
                // The list is presized from the array; each entry is added through toString, so a
                // non-string entry is stored as its text form.
                int mailTemplateListSize = (sentMailTemplates != null ? sentMailTemplates.size() : 0);
                ArrayList<String> listSentMailTemplates = new ArrayList<String>(mailTemplateListSize);
                if (data.getJSONArray("sentMailTemplates") != null)
                {
                    for (Object o : data.getJSONArray("sentMailTemplates"))
                    {
                        listSentMailTemplates.add(o.toString());
                    }
                }

                // Passing the restored list to the constructor re-runs the selected-template
                // check, which adds the id-plus-language key if the list lacked it.
                LeadData restoredLead = new LeadData(timeStarted, timeFinished, selectedMailTemplateId, selectedMailTemplateLanguageCode, hmDataContact, hmDataCustom, language, instanceId, eventId, dataVersion, usedLeadFormId, listSentMailTemplates);
                restoredLead.setSavedOnline(savedOnline);
                restoredLead.setGuestId(guestId);
                restoredLead.setScannedBarcode(scannedBarcode);
                restoredLead.setScanSuccess(scanSuccess);
                restoredLead.setScanInvalidTicket(scanInvalidTicket);
                restoredLead.setPortraitUri(portraitUri);
                restoredLead.setRecordedAudioUri(recordedAudioUri);
                restoredLead.setImageSignatureUri(imageSignatureUri);
                restoredLead.setImageSketchUri(imageSketchUri);
                // These three setters run only for non-null values, which keeps the defaults ""
                // and "lead" when the read yields null.
                if (businesscardUri != null)
                {
                    restoredLead.setBusinesscardUri(businesscardUri);
                }
                if (owner != null)
                {
                    restoredLead.setOwner(owner);
                }
                if (leadType != null)
                {
                    restoredLead.setLeadType(leadType);
                }
                return restoredLead;
            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public void setLeadType(String leadType)
    {
        this.leadType = leadType;
    }

    @Override
    public String toString()
    {
        return "LeadData{" +
                "timeStarted='" + timeStarted + '\'' +
                ", timeFinished='" + timeFinished + '\'' +
                ", selectedMailTemplateId='" + selectedMailTemplateId + '\'' +
                ", selectedMailTemplateLanguageCode='" + selectedMailTemplateLanguageCode + '\'' +
                ", dataContact=" + describe(dataContact) +
                ", dataCustom=" + describe(dataCustom) +
                ", language='" + language + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", eventId='" + eventId + '\'' +
                ", dataVersion='" + dataVersion + '\'' +
                ", savedOnline=" + savedOnline +
                ", usedLeadFormId='" + usedLeadFormId + '\'' +
                ", guestId='" + guestId + '\'' +
                ", scannedBarcode='" + scannedBarcode + '\'' +
                ", scanSuccess=" + scanSuccess +
                ", scanInvalidTicket=" + scanInvalidTicket +
                ", portraitUri='" + portraitUri + '\'' +
                ", recordedAudioUri='" + recordedAudioUri + '\'' +
                ", imageSignatureUri='" + imageSignatureUri + '\'' +
                ", imageSketchUri='" + imageSketchUri + '\'' +
                ", businesscardUri='" + businesscardUri + '\'' +
                ", owner='" + owner + '\'' +
                ", leadType='" + leadType + '\'' +
                '}';
    }

    /**
     * Joins the entries as "key -> value, " with a trailing separator, in the map's iteration
     * order, which HashMap leaves unspecified.
     */
    private String describe(HashMap<String, String> hm)
    {
        String result = "";
        for (String key : hm.keySet())
        {
            result += key + " -> " + hm.get(key) + ", ";
        }
        return result;
    }

    /**
     * Returns true when the barcode or any media URI is non-empty, or when either form map has at
     * least one entry. A lead holding only times and template settings counts as empty.
     */
    public boolean containsData()
    {
        boolean containsData = false;
        if ((getScannedBarcode() != null && !getScannedBarcode().equals(""))
                || (getBusinesscardUri() != null && !getBusinesscardUri().equals(""))
                || (getPortraitUri() != null && !getPortraitUri().equals(""))
                || (getImageSignatureUri() != null && !getImageSignatureUri().equals(""))
                || (getImageSketchUri() != null && !getImageSketchUri().equals(""))
                || (getRecordedAudioUri() != null && !getRecordedAudioUri().equals("")))
        {
            containsData = true;
        }
        if (dataContact != null && dataContact.size() > 0)
        {
            containsData = true;
        }
        if (dataCustom != null && dataCustom.size() > 0)
        {
            containsData = true;
        }
        return containsData;
    }

    /**
     * The identity check short-circuits first. Otherwise two leads of the same class are equal
     * when their timeFinished strings match, whatever their other fields hold; the other object's
     * timeFinished must be non-null.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (super.equals(obj))
        {
            return true;
        } else
        {
            if (obj == null || (obj.getClass() != this.getClass()))
            {
                return false;
            }
            LeadData other = (LeadData) obj;
            return other.timeFinished.equals(timeFinished);
        }
    }
}
