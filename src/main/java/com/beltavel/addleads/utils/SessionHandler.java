/*
 * Keeps one shared session object for a lead-capture app. It builds a multipart POST request for
 * each server endpoint and turns the returnCode in each JSON reply into either a message of the
 * form "returnCode = N: text" or a failure text. It then passes the task type, that message and a
 * result object to an OnTaskCompleted listener. Login state and settings live in a private
 * SharedPreferences file, and each lead is a JSON file in app storage whose name carries its
 * instance and its online or offline state. getInstance must first be called with a Context so
 * that the preferences, the editor and the Volley queue exist. Offline leads go from syncAllLeads,
 * through an optional ticket lookup whose reply comes back to this class's own onTaskCompleted,
 * into syncLead, which uploads the attachments, deletes them and rewrites the lead file.
 */
package com.beltavel.addleads.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.beltavel.addleads.R;
import com.beltavel.addleads.api_data.EventSimple;
import com.beltavel.addleads.api_data.InstanceSimple;
import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.api_data.LeadForm;
import com.beltavel.addleads.api_data.MailTemplate;
import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.pvryan.easycrypt.ECResultListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The class is also its own OnTaskCompleted, so a ticket lookup started by syncAllLeads can
 * continue into the upload. Every other request reports only to the listener its caller passes in.
 */
@SuppressWarnings("DanglingJavadoc")
public class SessionHandler implements OnTaskCompleted {
    /**
     * Sent as the "type" field in the body of every request built below.
     */
    private static final String LEAD_TYPE = "leads";
    /**
     * instance, preferences and editor are static and shared by the whole process. preferences and
     * editor stay null until getInstance receives a non-null Context, and every getter and setter
     * in the settings section dereferences them without a check.
     */
    private static SessionHandler instance = null;
    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor editor = null;
    /**
     * getInstance replaces this with a new Volley queue each time it is given a Context. Requests
     * already added stay in the queue they were added to.
     */
    public static RequestQueue requestQueue;

    /**
     * Used for resources, app-private files, the cache directory and the connectivity service. The
     * most recent non-null Context passed to getInstance wins.
     */
    private Context context;
    /**
     * Only a successful loginAttempt fills this, so it is null before that. getInstanceById
     * iterates it directly, so any lookup by instance requires a prior login in this process.
     */
    public List<InstanceSimple> instances;
    /**
     * Searched by both getLeadFormById overloads. Several entries may share a leadFormId, one per
     * languageCode. resetGeneratedForms swaps both lists for new empty ones instead of clearing
     * them.
     */
    public ArrayList<LeadForm> generatedLeadForms = new ArrayList<>();
    public ArrayList<MailTemplate> generatedMailTemplates = new ArrayList<>();
    /**
     * Set only by syncAllLeads before a barcode lookup, so that onTaskCompleted can hand the
     * caller's listener on to syncLead. Because there is one static field, a later syncAllLeads
     * call with another listener also redirects lookups that are still in flight.
     */
    private static OnTaskCompleted syncListener = null;

    /**
     * Holds the Utils.getTimeStamp value at which the last sync run started. The value -1 means no
     * run has happened yet.
     */
    private long lastLeadSyncTimestamp = -1;

    /**
     * The request types that go to the server; filled by the constructor.
     */
    public static final ArrayList<RequestType> onlineRequests = new ArrayList<>();
    // Singleton pattern
    private SessionHandler() {
        // Add all online requests
        onlineRequests.add(RequestType.login);
        // The static list is filled in the constructor, and the constructor runs only once because
        // getInstance creates the object just once. Of the 23 RequestType values, it leaves out
        // delete_nonexisting_leads, getUnsavedLeads and getSavedLeads, which tag local storage
        // work done on background threads.
        onlineRequests.add(RequestType.getData);
        onlineRequests.add(RequestType.saveLead);
        onlineRequests.add(RequestType.statistic);
        onlineRequests.add(RequestType.getBarcodeData);
        onlineRequests.add(RequestType.getVersion);
        onlineRequests.add(RequestType.acceptAGB);
        onlineRequests.add(RequestType.forwardLead);
        onlineRequests.add(RequestType.getMailPreview);
        onlineRequests.add(RequestType.scanTicket);
        onlineRequests.add(RequestType.getBrandingConfigData);
        onlineRequests.add(RequestType.processBusinessCard);
        onlineRequests.add(RequestType.processBusinessCardCloud);
        onlineRequests.add(RequestType.processBusinessCardCloudStatus);
        onlineRequests.add(RequestType.processBusinessCardCloudResult);
        onlineRequests.add(RequestType.resetPassword);
        onlineRequests.add(RequestType.request_existing_leads_ids);
        onlineRequests.add(RequestType.request_leads_count_statistics);
        onlineRequests.add(RequestType.tokenValid);
        onlineRequests.add(RequestType.anyOnline);
    }

    /**
     * Creates the single object lazily. With a non-null context it rebinds the context, reopens
     * the "addleads_preferences" file in MODE_PRIVATE, takes a new editor and builds a new request
     * queue. A null context just returns the existing object, which works only after an earlier
     * call has supplied a context.
     */
    public static SessionHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SessionHandler();
        }
        if (context != null) {
            instance.context = context;
            preferences = context.getSharedPreferences("addleads_preferences", Context.MODE_PRIVATE);
            editor = preferences.edit();
            requestQueue = Volley.newRequestQueue(instance.context);
        }
        return instance;
    }

    // ...-----Overall Syncing------...
    public enum RequestType {
        /**
         * Tags every callback so that one listener can tell replies apart. The same value is
         * passed as the first argument of onTaskCompleted for both success and error paths.
         */
        login,
        getData,
        saveLead,
        statistic,
        getBarcodeData,
        getVersion,
        acceptAGB,
        forwardLead,
        getMailPreview,
        scanTicket,
        getBrandingConfigData,
        processBusinessCard,
        processBusinessCardCloud,
        processBusinessCardCloudStatus,
        processBusinessCardCloudResult,
        resetPassword,
        request_existing_leads_ids,
        delete_nonexisting_leads,
        getUnsavedLeads,
        getSavedLeads,
        request_leads_count_statistics,
        tokenValid,
        anyOnline
    }


    /**
     * Syncs all leads.
     *
     * @return the number of leads for which a sync was triggered
     */
    public int syncAllLeads(OnTaskCompleted listener) {
        // Counts every lead for which work was started, including leads that first go through a
        // ticket lookup. It returns 0 both when the time window blocks the run and when there are
        // no unsynced leads.
        int triggeredSyncs = 0;
        // Worked example for the window test below: with a window of 5 and a last start at 100, a
        // call at 104 gives 105 >= 104 and returns 0, while a call at 106 gives 105 < 106 and goes
        // on.
        long currentTimeStamp = Utils.getTimeStamp();
        // Skip if a sync was started less than 5 seconds ago
        if (lastLeadSyncTimestamp + Utils.MAX_SYNC_FREQUENCY_SECONDS >= currentTimeStamp) {
            return triggeredSyncs;
        }
        // Recorded before any request is queued, so a second call inside the window returns 0 even
        // while this run's uploads are still pending.
        lastLeadSyncTimestamp = currentTimeStamp;

        // Fetch all offline leads
        ArrayList<LeadData> unsyncedLeads = getUnsavedLeads();

        // getUnsavedLeads only reads files of the current instance with the offline prefix, so
        // leads of other instances are never sent by this loop.
        if (unsyncedLeads.size() > 0) {
            Log.i("AddLeads", "Syncing " + unsyncedLeads.size() + " leads...");
            // Process all saved ones
            for (LeadData lead : unsyncedLeads) {
                // A lead whose scan has not succeeded but has a barcode needs ticket data before
                // upload. A lead with scanSuccess already true, or with an empty barcode, is
                // uploaded directly. getScannedBarcode must not return null here.
                if (!lead.isScanSuccess() && !lead.getScannedBarcode().equals("")) {
                    // Only this branch sets the static listener. onTaskCompleted falls back to
                    // this object when it is still null.
                    syncListener = listener;
                    // The sync is triggered in onTaskCompleted() once the barcode data is retrieved
                    getBarcodeData(this, lead);
                } else {
                    // The caller's listener receives the saveLead result directly, without going
                    // through onTaskCompleted.
                    syncLead(listener, lead);
                }
                // Another sync was triggered.
                triggeredSyncs++;
            }
        }
        return triggeredSyncs;
    }

    // ----- Barcode Scanning -----
    private void getBarcodeData(final OnTaskCompleted listener, final LeadData lead) {
        // Called only from syncAllLeads, always with this object as listener. Its reply therefore
        // arrives in onTaskCompleted, which starts the upload only for a 200 message.
        Log.i("AddLeads", "Getting barcode data for lead...");
        final RequestType taskName = RequestType.getBarcodeData;
        String baseUrl = Utils.getEventitUri() + "/scanTicket/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("instanceId", getInstanceId());
        content.put("eventId", getEventId());
        // Only the request is upper-cased. The lead keeps the barcode as scanned, and the success
        // message below uses that form.
        content.put("barcode", lead.getScannedBarcode().toUpperCase());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String utfResponse = new String(response.data);
                Log.d("/scanTicket Response OK", utfResponse);
                // JSONValue.parse returns null for text it cannot parse. message then stays "",
                // none of the branches below match, and the lead is left untouched.
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        // Each mapped code appends a localized text to the "returnCode = N: "
                        // prefix. The prefix is what the dispatch further down and onTaskCompleted
                        // test with startsWith.
                        int returnCode = jsonResponse.getInt("returnCode");
                        message = "returnCode = " + returnCode + ": ";
                        if (returnCode == 200) {
                            message += "Retrieved info for ticket code " + lead.getScannedBarcode() + " successfully.";
                        } else if (returnCode == 450) {
                            message += context.getResources().getString(R.string.error_450);
                        } else if (returnCode == 451) {
                            message += context.getResources().getString(R.string.error_451);
                        } else if (returnCode == 500) {
                            message += context.getResources().getString(R.string.scan_500);
                        } else if (returnCode == 511) {
                            message += context.getResources().getString(R.string.scan_511);
                        } else if (returnCode == 512) {
                            message += context.getResources().getString(R.string.scan_512);
                        } else if (returnCode == 513) {
                            message += context.getResources().getString(R.string.scan_513);
                        } else if (returnCode == 514) {
                            message += context.getResources().getString(R.string.scan_514);
                        } else if (returnCode == 515) {
                            message += context.getResources().getString(R.string.scan_515);
                        } else if (returnCode == 516) {
                            message += context.getResources().getString(R.string.scan_516);
                        } else if (returnCode == 517) {
                            message += context.getResources().getString(R.string.scan_517);
                        } else if (returnCode == 518) {
                            message += context.getResources().getString(R.string.scan_518);
                        }
                        // A code not listed above keeps the bare prefix and gets the server's
                        // message instead.
                        if (message.equals("returnCode = " + returnCode + ": ")) {
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }

                // The order of these tests matters: 517 must be checked before the general
                // "returnCode = 5" test. The general test covers 500, 511–516 and 518, because an
                // unmapped code has already lost its prefix. Codes 450 and 451, unmapped codes and
                // an empty message change no lead field.
                if (message.startsWith("returnCode = 200")) {
                    // A 200 message is only built from a parsed reply, so jsonResponse is non-null
                    // here and the null guard only protects the conditional.
                    JSONObject ticketInfo = (jsonResponse != null) ? jsonResponse.getJSONObject("scannedData") : null;
                    Utils.expandTicketScanningResult(ticketInfo, lead);
                    lead.setScanSuccess(true);
                    lead.setScanInvalidTicket(false);
                    // The lead file is rewritten with the ticket fields at once, so they survive
                    // even if the upload started from onTaskCompleted fails.
                    saveLeadOffline(lead); // update the Lead content
                } else if (message.startsWith("returnCode = 517")) {
                    // Leaving scanSuccess false with the barcode still set sends this lead through
                    // another ticket lookup on the next syncAllLeads.
                    lead.setScanSuccess(false);
                    lead.setScanInvalidTicket(false);
                    saveLeadOffline(lead); // update the Lead content
                } else if (message.startsWith("returnCode = 5")) { // Scan error
                    // placeholder names for an invalid ticket
                    JSONObject placeholderTicketInfo = (JSONObject) JSONValue.parse("{\"firstname\":\"NN\", \"lastname\":\"NN\"}");
                    Utils.expandTicketScanningResult(placeholderTicketInfo, lead);
                    // Setting scanSuccess true with scanInvalidTicket true means the next
                    // syncAllLeads uploads the lead with its placeholder names and skips the
                    // lookup. onTaskCompleted does not upload it in this run, because the message
                    // does not start with 200.
                    lead.setScanSuccess(true);
                    lead.setScanInvalidTicket(true);
                    saveLeadOffline(lead); // update the Lead content
                }
                // The lead is passed back as the option object so onTaskCompleted can upload it or
                // name it in the log.
                listener.onTaskCompleted(taskName, message, lead);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                // The text holds the HTTP status code when a response arrived, and the VolleyError
                // text otherwise, for example on a timeout. Failing this way leaves the lead
                // unchanged, so it is retried on a later sync.
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), lead);
            }
        }, DEFAULT_TIMEOUT_MS);
    }

    // ----- Getting the version of the app -----
    public void getVersion(final OnTaskCompleted listener) {
        // Sends no token, so it can run before login. Only 200 and 400 get fixed texts; any other
        // code becomes the failure text with the server's message.
        Log.i("AddLeads", "Checking App Version...");
        final RequestType taskName = RequestType.getVersion;
        String baseUrl = Utils.getEventitUri() + "/getVersion/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/getVersion Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: Correct Version.";
                        } else if (jsonResponse.getInt("returnCode") == 400) { // error
                            message = "returnCode = 400: Version mismatch.";
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                // The parsed reply goes to the listener unchanged. It is null when the body could
                // not be parsed.
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Needs a stored token. On 200 the local flag is cleared so getNeedsToAcceptAGB returns false
     * afterwards. On 450 the flag stays as it was.
     */
    public void acceptAGB(final OnTaskCompleted listener) {
        Log.i("AddLeads", "Checking App Version...");
        final RequestType taskName = RequestType.acceptAGB;
        String baseUrl = Utils.getEventitUri() + "/acceptAGB/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/acceptAGB Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            // Only this reply and loginAttempt write needsToAcceptAGB.
                            setNeedsToAcceptAGB(false);
                            message = "returnCode = 200: Accepted AGB successfully.";
                        } else if (jsonResponse.getInt("returnCode") == 450) { // error
                            message = "returnCode = 450: Token invalid.";
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }

    // ----- Get Statistic -----
    public void getStatistic(final OnTaskCompleted listener, String eventId) {
        // The event id comes from the argument rather than the stored one, so statistics can be
        // fetched for an event other than the current one. It uses the long timeout.
        Log.i("AddLeads", "Updating Lead Data for event: " + eventId);
        final RequestType taskName = RequestType.statistic;
        String baseUrl = Utils.getEventitUri() + "/statistic/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("instanceId", getInstanceId());
        content.put("eventId", eventId);
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/statistic Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: Successfully retrieved statistics.";
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, LONG_TIMEOUT_MS);
    }


    // ----- forward a lead -----
    public void forwardLead(final OnTaskCompleted listener, final LeadData lead, String forwardTo) {
        // The whole lead is sent as JSON together with the forwarding target. Only 200 is mapped,
        // and the listener gets the lead back instead of the reply.
        Log.i("AddLeads", "Trying to forward lead: " + lead.getDisplayName());
        final RequestType taskName = RequestType.forwardLead;
        String baseUrl = Utils.getEventitUri() + "/forwardLead/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("instanceId", getInstanceId());
        content.put("eventId", getEventId());
        content.put("leadData", lead.toJSONString());
        content.put("forwardTo", forwardTo);
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/forwardLead Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: Forward lead success.";
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, lead);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), lead);
            }
        }, LONG_TIMEOUT_MS);
    }

    // ...-----Lead capturing------...

    /**
     * Posts captured lead data, including its attached files, to the server.
     * On success the attached files are deleted and the lead is stored again locally.
     *
     * @param lead - the lead data object
     */
    private void syncLead(final OnTaskCompleted listener, final LeadData lead) {
        // Builds one multipart request holding the lead JSON plus up to five attached files. It is
        // reached from syncAllLeads directly, or from onTaskCompleted after a successful ticket
        // lookup.
        Log.i("AddLeads", "Trying to sync lead: " + lead.getDisplayName());
        final RequestType taskName = RequestType.saveLead;
        String baseUrl = Utils.getEventitUri() + "/saveLead/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("instanceId", getInstanceId());
        content.put("eventId", getEventId());
        content.put("dataVersion", getDataVersion());
        content.put("leadData", lead.toJSONString());
        content.put("type", LEAD_TYPE);

        // An attachment is added only when its URI is non-empty. The keys are the five names
        // requestUri recognises and turns into files[...] parts. A null from encodeImage or
        // encodeAudio matches neither String nor byte[] there, so the lead is posted without that
        // file.
        if (!lead.getPortraitUri().equals("")) {
            // Images are decoded scaled, then recompressed: JPEG at quality 80 for "jpg", PNG for
            // "png".
            content.put("Foto.jpg", encodeImage(lead.getPortraitUri(), "jpg"));
        }
        if (!lead.getRecordedAudioUri().equals("")) {
            content.put("Audio.mp4", encodeAudio(lead.getRecordedAudioUri()));
        }
        if (!lead.getImageSignatureUri().equals("")) {
            content.put("Signatur.png", encodeImage(lead.getImageSignatureUri(), "png"));
        }
        if (!lead.getImageSketchUri().equals("")) {
            content.put("Sketch.png", encodeImage(lead.getImageSketchUri(), "png"));
        }
        if (!lead.getBusinesscardUri().equals("")) {
            content.put("Visitenkarte.jpg", encodeImage(lead.getBusinesscardUri(), "jpg"));
        }

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/saveLead Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            // Only a 200 reply changes the lead. Every other code leaves its
                            // stored file and attachments as they were, so the next syncAllLeads
                            // sends it again.
                            lead.setSavedOnline(true);
                            // Set the guestId
                            lead.setGuestId(jsonResponse.getString("guestId"));

                            if (!lead.getPortraitUri().equals("")) {
                                // Uri.parse(...).getPath() takes the file path out of the stored
                                // URI. Each URI is cleared after its file is deleted, so the
                                // rewritten lead no longer points at removed files. The result of
                                // delete is not checked.
                                new File(Uri.parse(lead.getPortraitUri()).getPath()).delete();
                                lead.setPortraitUri("");
                            }
                            if (!lead.getBusinesscardUri().equals("")) {
                                new File(Uri.parse(lead.getBusinesscardUri()).getPath()).delete();
                                lead.setBusinesscardUri("");
                            }
                            if (!lead.getRecordedAudioUri().equals("")) {
                                new File(Uri.parse(lead.getRecordedAudioUri()).getPath()).delete();
                                lead.setRecordedAudioUri("");
                            }
                            if (!lead.getImageSignatureUri().equals("")) {
                                new File(Uri.parse(lead.getImageSignatureUri()).getPath()).delete();
                                lead.setImageSignatureUri("");
                            }
                            if (!lead.getImageSketchUri().equals("")) {
                                new File(Uri.parse(lead.getImageSketchUri()).getPath()).delete();
                                lead.setImageSketchUri("");
                            }
                            // store the updated lead locally
                            Log.v("AddLeads", "Saved lead online successfully! guestId is " + lead.getGuestId());
                            // saveLeadOffline removes the lead's file under both its online and
                            // offline names before writing it again, so the rewrite does not leave
                            // an older copy next to the new one.
                            saveLeadOffline(lead);
                            message = "returnCode = 200: Save lead success.";
                        } else {
                            // These fixed texts replace the server message only for the listed
                            // codes. Any other code gets the failure text with the server's
                            // message through the check below.
                            if (jsonResponse.getInt("returnCode") == 450) { // error
                                message = "returnCode = 450: Token invalid.";
                            } else if (jsonResponse.getInt("returnCode") == 451) { // error
                                message = "returnCode = 451: AGB not accepted.";
                            } else if (jsonResponse.getInt("returnCode") == 501) { // error
                                message = "returnCode = 501: Template does not exist.";
                            } else if (jsonResponse.getInt("returnCode") == 502) { // error
                                message = "returnCode = 502: Invalid or missing lead data.";
                            }
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                // The lead goes to the listener in every case. When the listener is this object,
                // onTaskCompleted shows a success or failure note naming the lead.
                listener.onTaskCompleted(taskName, message, lead);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), lead);
            }
        }, LONG_TIMEOUT_MS);
    }


    // ...-----Email templates------...

    /**
     * Gets a preview of the mails for the given lead.
     */

    public void getMailPreview(final OnTaskCompleted listener, final LeadData lead) {
        // The language, instance, event and dataVersion come from the lead itself, not from
        // preferences, so a lead captured under another event is previewed with that event's
        // settings.
        Log.i("AddLeads", "Trying to get mail preview for lead: " + lead.getDisplayName());
        final RequestType taskName = RequestType.getMailPreview;
        String baseUrl = Utils.getEventitUri() + "/getMailPreview/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", lead.language);
        content.put("instanceId", lead.instanceId);
        content.put("eventId", lead.eventId);
        content.put("dataVersion", lead.dataVersion);
        content.put("leadData", lead.toJSONString());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/getMailPreview Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: Get mail preview success.";
                        } else if (jsonResponse.getInt("returnCode") == 501) { // error
                            message = "returnCode = 501: Template does not exist.";
                        } else if (jsonResponse.getInt("returnCode") == 450) { // error
                            message = "returnCode = 450: Token invalid.";
                        } else if (jsonResponse.getInt("returnCode") == 451) { // error
                            message = "returnCode = 451: AGB not accepted.";
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                // The parsed reply is passed on so the listener can read the preview. It is null
                // on a parse failure.
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }


    // ...-----Login------...

    /**
     * Tries logging in the specified User.
     * On success stores the token and the user's instances.
     */
    public void loginAttempt(final OnTaskCompleted listener, final String username, final String password) {
        // Sends the username and password as plain form fields without a token. requestUri masks
        // the password in its log line.
        Log.i("AddLeads", "Trying to login as: " + username);
        final RequestType taskName = RequestType.login;
        String baseUrl = Utils.getEventitUri() + "/login/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("user", username);
        content.put("password", password);
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() { // success
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/login Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            // A 200 reply is accepted only with a non-empty instances array. A
                            // missing or empty one becomes a "returnCode = 401" message and stores
                            // nothing.
                            if (jsonResponse.getJSONArray("instances") != null && jsonResponse.getJSONArray("instances").size() > 0) {
                                // The username, login flag and token are written first. getToken
                                // then returns the new token for any request sent after this
                                // point.
                                setLastUsername(username);
                                setWasLoggedIn(true);
                                setToken(jsonResponse.getString("token"));

                                // Whether the business card module is enabled
                                if (jsonResponse.has("module_businesscard_activated")) {
                                    // The flag is written only when the key is present. Otherwise
                                    // the stored value stays, and it defaults to true if it was
                                    // never written.
                                    setModuleBusinessCardActive(jsonResponse.getInt("module_businesscard_activated") == 1);
                                }
                                // The stored instance id is overwritten with the first instance's
                                // id on every login, whatever was selected before.
                                setNeedsToAcceptAGB(jsonResponse.getBoolean("needsToAcceptAGB"));
                                // Currently defaults to first instance
                                setInstanceId(jsonResponse.getJSONArray("instances").getJSONObject(0).getString("instanceId"));
                                // Generate the Instances object
                                instances = new ArrayList<>();
                                // Populate the instances list
                                for (int i = 0; i < jsonResponse.getJSONArray("instances").size(); i++) {
                                    // The instances field is replaced by a new list built in reply
                                    // order, not merged with the old one.
                                    instances.add(InstanceSimple.fromJson(jsonResponse.getJSONArray("instances").getJSONObject(i)));
                                }
                                message = "returnCode = 200: Login erfolgreich.";
                            } else {
                                message = "returnCode = 401: Server error - " + context.getResources().getString(R.string.login_no_instances);
                            }
                        } else if (jsonResponse.getInt("returnCode") == 400) { // error
                            message = "returnCode = 400: " + context.getResources().getString(R.string.login_account_deactivated);
                        } else if (jsonResponse.getInt("returnCode") == 401) { // error
                            message = "returnCode = 401: " + context.getResources().getString(R.string.login_no_instances);
                        } else if (jsonResponse.getInt("returnCode") == 402) { // error
                            message = "returnCode = 402: " + context.getResources().getString(R.string.login_wrong_pw);
                        } else if (jsonResponse.getInt("returnCode") == 403) { // error
                            message = "returnCode = 403: " + context.getResources().getString(R.string.login_wrong_role);
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                // The listener gets the parsed reply for successes and errors alike. It is null
                // when the body could not be parsed.
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);

    }

    // ----- Get Count statistics -----
    public void getLeadsCountStatistics(final OnTaskCompleted listener) {
        // Requests lead count statistics for the stored instance and event. Only 200 is mapped,
        // and the reply goes to the listener unchanged.
        Log.i("AddLeads", "Trying to request existing lead ids: ");
        final RequestType taskName = RequestType.request_leads_count_statistics;
        String baseUrl = Utils.getEventitUri() + "/DataTypistLeadsStatistics/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("type", LEAD_TYPE);
        content.put("instanceId", getInstanceId());
        content.put("eventId", getEventId());

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/DataTypistLeadsStatistics Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: DataTypistLeadsStatistics erfolgreich.";
                            // pass the jsonResponse directly
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }

    // ----- Request existing lead ids -----
    public void requestExistingLeadIds(final OnTaskCompleted listener) {
        // Needs a stored token and uses the stored instance and event. On 200 the reply is passed
        // on as it is, and no local data is touched here.
        Log.i("AddLeads", "Trying to request existing lead ids: ");
        final RequestType taskName = RequestType.request_existing_leads_ids;
        String baseUrl = Utils.getEventitUri() + "/GetLeadIds/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("apiVersion", Utils.API_VERSION);
        content.put("token", getToken()); // requires authentication
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("type", LEAD_TYPE);
        content.put("instanceId", getInstanceId());
        content.put("eventId", getEventId());

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/GetLeadIds Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: RequestExistingLeadIds erfolgreich.";
                            // pass the jsonResponse directly
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }

    // ----- Reset Password -----

    public void apiResetPassword(final OnTaskCompleted listener, final String username) {
        // Like loginAttempt it sends no token, only the username. Only 200 gets a fixed text.
        Log.i("AddLeads", "Trying to reset password for: " + username);
        final RequestType taskName = RequestType.resetPassword;
        String baseUrl = Utils.getEventitUri() + "/apiResetPassword/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("user", username);
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/apiResetPassword Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: Passwort reset erfolgreich.";
                            // pass the jsonResponse directly
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }

    // ...-----Event Data------...

    /**
     * Requests the current lead capturing masks at the server.
     * Sends the local data version so the server can answer "not modified".
     */
    public void updateLeadData(final OnTaskCompleted listener, String eventId) {
        // Sends the stored dataVersion so the server can answer 304. This method writes nothing to
        // preferences, whatever the reply.
        Log.i("AddLeads", "Updating Lead Data for event: " + eventId);
        final RequestType taskName = RequestType.getData;
        String baseUrl = Utils.getEventitUri() + "/getData/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("instanceId", getInstanceId());
        content.put("eventId", eventId);
        content.put("dataVersion", getDataVersion());
        content.put("type", LEAD_TYPE);

        // The long timeout is used because the reply may carry the full form data.
        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/getData Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: Retrieved new data successfully.";
                        } else if (jsonResponse.getInt("returnCode") == 304) { // not modified
                            message = "returnCode = 304: Data not modified.";
                        } else if (jsonResponse.getInt("returnCode") == 450) { // error
                            message = "returnCode = 450: Token invalid.";
                        } else if (jsonResponse.getInt("returnCode") == 451) { // error
                            message = "returnCode = 451: AGB not accepted.";
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, LONG_TIMEOUT_MS);
    }


    // ----- Get Ticket Info -----
    public void retrieveTicketInfo(final OnTaskCompleted listener, String barcode) {
        // Hits the same endpoint with the same code mapping as getBarcodeData, but for a bare
        // barcode. No lead is updated, and the parsed reply goes to the listener.
        Log.i("AddLeads", "Retrieving Ticket Info...");
        final RequestType taskName = RequestType.scanTicket;
        String baseUrl = Utils.getEventitUri() + "/scanTicket/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("instanceId", getInstanceId());
        content.put("eventId", getEventId());
        content.put("barcode", barcode.toUpperCase());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/scanTicket Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        int returnCode = jsonResponse.getInt("returnCode");
                        message = "returnCode = " + returnCode + ": ";
                        if (returnCode == 200) {
                            // The message shows the barcode as passed in, while the request
                            // carried its upper-case form.
                            message += "Retrieved info for ticket code " + barcode + " successfully.";
                        } else if (returnCode == 450) {
                            message += context.getResources().getString(R.string.error_450);
                        } else if (returnCode == 451) {
                            message += context.getResources().getString(R.string.error_451);
                        } else if (returnCode == 500) {
                            message += context.getResources().getString(R.string.scan_500);
                        } else if (returnCode == 511) {
                            message += context.getResources().getString(R.string.scan_511);
                        } else if (returnCode == 512) {
                            message += context.getResources().getString(R.string.scan_512);
                        } else if (returnCode == 513) {
                            message += context.getResources().getString(R.string.scan_513);
                        } else if (returnCode == 514) {
                            message += context.getResources().getString(R.string.scan_514);
                        } else if (returnCode == 515) {
                            message += context.getResources().getString(R.string.scan_515);
                        } else if (returnCode == 516) {
                            message += context.getResources().getString(R.string.scan_516);
                        } else if (returnCode == 517) {
                            message += context.getResources().getString(R.string.scan_517);
                        } else if (returnCode == 518) {
                            message += context.getResources().getString(R.string.scan_518);
                        }
                        // A code not listed above keeps the bare prefix and gets the server's
                        // message instead.
                        if (message.equals("returnCode = " + returnCode + ": ")) {
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }


    // ----- Gets the branding logo -----
    public void getBrandingConfigData(final OnTaskCompleted listener) {
        // Works in two steps. A 200 reply triggers a second request for the logo image, and only
        // that request's callback reports to the listener.
        Log.i("AddLeads", "Requesting branding data...");
        final RequestType taskName = RequestType.getBrandingConfigData;
        String baseUrl = Utils.getEventitUri() + "/getBrandingConfigData/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("instanceId", getInstanceId());
        content.put("eventId", getEventId());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/getBrandingConfigData Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                // Collects the results for the two steps: the JSON reply first, then the bitmap
                // added by getImageFromUrl.
                ArrayList<Object> results = new ArrayList<>(3);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        int returnCode = jsonResponse.getInt("returnCode");
                        message = "returnCode = " + returnCode + ": ";
                        if (returnCode == 200) {
                            message += "Retrieved branding data successfully. image url: " + jsonResponse.getString("brandingLogoUrl");
                            results.add(jsonResponse);
                            // request the image also
                            getImageFromUrl(listener, taskName, jsonResponse.getString("brandingLogoUrl"), message, results);
                            return;
                        } else if (returnCode == 450) {
                            message += context.getResources().getString(R.string.error_450);
                        } else if (returnCode == 451) {
                            message += context.getResources().getString(R.string.error_451);
                        } else if (returnCode == 502) {
                            message += context.getResources().getString(R.string.branding_config_not_found);
                        }
                        if (message.equals("")) {
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                // Every path other than 200 hands the listener null as option object, including
                // parsed error replies.
                listener.onTaskCompleted(taskName, message, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Downloads the image for branding logo and passes it, appended to the results, to the listener.
     */
    private void getImageFromUrl(final OnTaskCompleted listener, final RequestType taskName, String url, final String message, ArrayList<Object> results) {
        Log.i("AddLeads", "Requesting image for branding data...");
        // Width and height 0 leave the bitmap at its decoded size. ImageRequest issues a plain
        // GET, so this bypasses requestUri and its multipart body.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // The bitmap is appended after the JSON, so the listener receives [json, bitmap].
                results.add(bitmap);
                listener.onTaskCompleted(taskName, message, results);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null,
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", error.toString());
                        // An image failure reports null, so the already fetched branding JSON does
                        // not reach the listener.
                        listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
                    }
                });
        // The short timeout applies, with Volley's default retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }


    // ----- Check if tokens are valid -----
    public void checkTokenValid(final OnTaskCompleted listener) {
        // Checks the stored token. Codes 200 and 450 get fixed texts, and the parsed reply is
        // passed on.
        Log.i("AddLeads", "Checking Token...");
        final RequestType taskName = RequestType.tokenValid;
        String baseUrl = Utils.getEventitUri() + "/tokenValid/";

        LinkedHashMap<String, Object> content = new LinkedHashMap<>();
        content.put("token", getToken());
        content.put("apiVersion", Utils.API_VERSION);
        content.put("deviceId", getDeviceId());
        content.put("deviceName", getDeviceName());
        content.put("deviceOS", getDeviceOS());
        content.put("deviceType", "android");
        content.put("language", getLanguage());
        content.put("type", LEAD_TYPE);

        requestUri(baseUrl, content, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String message = "";
                String utfResponse = new String(response.data);
                Log.d("/tokenValid Response OK", utfResponse);
                JSONObject jsonResponse = (JSONObject) JSONValue.parse(utfResponse);
                if (jsonResponse != null) { // success
                    if (jsonResponse.has("returnCode")) {
                        if (jsonResponse.getInt("returnCode") == 200) { // success
                            message = "returnCode = 200: Token valid.";
                        } else if (jsonResponse.getInt("returnCode") == 450) { // error
                            // Invalid tokens
                            message = "returnCode = 450: Token invalid.";
                        }
                        if (message.equals("")) { // cannot map
                            message = context.getString(R.string.failed) + jsonResponse.getInt("returnCode") + " - " +
                                    (jsonResponse.has("message") ? jsonResponse.get("message") : "");
                        }
                    }
                }
                listener.onTaskCompleted(taskName, message, jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                listener.onTaskCompleted(taskName, context.getString(R.string.failed) + ((error.networkResponse != null) ? error.networkResponse.statusCode : error.toString()), null);
            }
        }, DEFAULT_TIMEOUT_MS);
    }


    // ...-----Volley File-Transfer-Request------...

    private static final int DEFAULT_TIMEOUT_MS = 10000;
    /**
     * These are timeouts in milliseconds for the retry policy. The long one is used by
     * getStatistic, forwardLead, syncLead and updateLeadData; every other request, including the
     * logo download, uses the default.
     */
    private static final int LONG_TIMEOUT_MS = 45000;
    /**
     * Holds only the most recently started worker. deleteAllNoLongerExistingLeads and both
     * listener variants of getUnsavedLeads and getSavedLeads each overwrite it.
     */
    private Thread backgroundThread;

    /**
     * Requests the URI with the given content as a multipart POST.
     * Splits it in string-parameters and file-content.
     *
     * @param baseUrl       - The base URL where the Request is sent to.
     * @param content       - All the POST data for the request, may contain files as byte[]
     * @param successListener - the listener that handles success
     * @param errorListener   - the listener that handles errors
     * @param timeoutMs     - the request timeout in milliseconds
     */
    @SuppressWarnings("unchecked")
    private void requestUri(String baseUrl, LinkedHashMap<String, Object> content, Response.Listener successListener, Response.ErrorListener errorListener, int timeoutMs) {
        // Get stringParams and fileParams from content
        final HashMap<String, String> stringParams = new HashMap<>();
        // Maps a form field name to a file part. It is filled only from byte arrays under the five
        // known keys.
        final HashMap<String, VolleyMultipartRequest.DataPart> fileParams = new HashMap<>();
        for (String key : content.keySet()) {
            Object value = content.get(key);
            // Any value that is neither a String nor a byte[], null included, is dropped and never
            // sent.
            if (value instanceof String) {
                // Add to string params
                stringParams.put(key, value.toString());
            } else if (value instanceof byte[]) {
                // Add to file params, map file parameter names, the data has been encoded already
                switch (key) {
                    // For example, the "Foto.jpg" bytes become the part "files[image]", with file
                    // name "<token>_<millis>_Foto.jpg" and type image/jpeg. Bytes under any key
                    // other than the five cases are dropped.
                    case "Foto.jpg":
                        fileParams.put("files[image]", new VolleyMultipartRequest.DataPart(getId() + "_" + key, (byte[]) value, "image/jpeg"));
                        break;
                    case "Signatur.png":
                        fileParams.put("files[imageSignature]", new VolleyMultipartRequest.DataPart(getId() + "_" + key, (byte[]) value, "image/png"));
                        break;
                    case "Sketch.png":
                        fileParams.put("files[imageSketch]", new VolleyMultipartRequest.DataPart(getId() + "_" + key, (byte[]) value, "image/png"));
                        break;
                    case "Audio.mp4":
                        fileParams.put("files[audioFile]", new VolleyMultipartRequest.DataPart(getId() + "_" + key, (byte[]) value, "audio/mp4"));
                        break;
                    case "Visitenkarte.jpg":
                        fileParams.put("files[imageBusinesscard]", new VolleyMultipartRequest.DataPart(getId() + "_" + key, (byte[]) value, "image/jpeg"));
                        break;
                }
            }
        }
        // Send request
        Log.v("AddLeads", "Requesting URL " + baseUrl);
        // Builds a log line of the form key="value", joined by ", ". With the params a=1 and b=2
        // it gives a="1", b="2". The order follows HashMap iteration, not the order of the content
        // map.
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = stringParams.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            String key = pair.getKey();
            stringBuilder.append(key);
            stringBuilder.append('=').append('"');
            // Mask credentials in the log
            stringBuilder.append(key.equals("password") || key.equals("token") ? "***" : pair.getValue());
            stringBuilder.append('"');
            if (it.hasNext()) {
                stringBuilder.append(',');
                stringBuilder.append(' ');
            }
        }
        Log.v("AddLeads", "with content\n" + stringBuilder.toString() + "\nand " + fileParams.keySet().size() + " file attachment(s).");
        // The anonymous subclass hands the two maps built above to VolleyMultipartRequest through
        // getParams and getByteData.
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(com.android.volley.Request.Method.POST, baseUrl, successListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return stringParams;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return fileParams;
            }
        };
        // Each request gets its own timeout, with Volley's default retry count and backoff
        // multiplier.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(multipartRequest);
    }

    // An Id for the files of a multipart request, built from the token and the current time
    private String getId() {
        // Called once per file part, so parts of one request may carry different millisecond
        // values. With the token "abc" at 12345 ms it gives "abc_12345".
        return getToken() + "_" + System.currentTimeMillis();
    }

    /**
     * Encodes the string to UTF-8 bytes and decodes them back. It returns "" if the encoding step
     * fails.
     */
    private static String stringToUtf8(String string) {
        byte[] utf8bytes = null;
        try {
            utf8bytes = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (utf8bytes == null) {
            return "";
        }
        String utfString = "";
        try {
            utfString = new String(utf8bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // nothing
        }
        return utfString;
    }

    // ....-----AUTH------....

    private String getB64Auth(String login, String pass) {
        String source = login + ":" + pass;
        // Joins login and pass with ":", encodes the result with URL-safe Base64 without line
        // breaks, and prefixes it with "Basic ".
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }


    // ...-----Data storage (client-side)------...
    public boolean saveLeadOffline(LeadData lead) {
        // Delete existing reference so the files don't clutter
        deleteFile(lead.getFileNameOnline());
        // Both names are removed before writing, so the lead does not stay stored under its former
        // online or offline name next to the new file.
        deleteFile(lead.getFileNameOffline());

        // Save the current file with the changes (if any)
        if (lead.containsData()) {
            // Serialised with toJSONStringSaveOffline and written under the name getFileName
            // returns.
            return saveStringToFile(lead.getFileName(), lead.toJSONStringSaveOffline());
        } else {
            // The lead's stored files were already deleted above, so an empty lead leaves no file.
            // Its attachment files are not touched.
            Log.v("AddLeads", "Discarded lead because it was empty.");
            return false;
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. The writer is closed by
     * try-with-resources, and an IOException is logged and turns into false.
     */
    public boolean saveStringToFile(String filename, String string) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(string);
            Log.v("AddLeads", "Successfully wrote file " + filename);
            return true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return false;
    }

    /**
     * Lines are appended without separators, so line breaks in the stored text are dropped. Any
     * exception, including a missing file, gives null.
     */
    public String loadStringFromFile(String filename) {
        try {
            InputStream inputStream = context.openFileInput(filename);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                return stringBuilder.toString();
            }
        } catch (Exception e) {
            Log.v("AddLeads", "Failed to load file: " + filename);
        }
        return null;
    }

    /**
     * Context.deleteFile returns false when no such file exists.
     */
    private boolean deleteFile(String filename) {
        return context.deleteFile(filename);
    }

    // ...-----Data retrieval------...

    public EventSimple getCurrentEvent() {
        // Needs a prior login: getEventById goes through instances. It returns null when the
        // stored instance or event id is not found.
        return getEventById(getEventId());
    }

    public InstanceSimple getCurrentInstance() {
        return getInstanceById(getInstanceId());
    }

    private EventSimple getEventById(String eventId) {
        // Looks the instance up twice, once for this null check and once for the loop.
        if (getInstanceById(getInstanceId()) == null) {
            return null;
        }
        for (EventSimple event : getInstanceById(getInstanceId()).events) {
            if (event.eventId.equals(eventId)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Removes uploaded leads of the current instance from storage if their guestId is not in the
     * given list. Offline leads have no guestId yet and stay.
     */
    public void deleteAllNoLongerExistingLeads(final ArrayList<String> existingLeadIds, final OnTaskCompleted listener) {
        // Runs on a daemon thread, and the listener is called on that thread with the deleted
        // count as an Integer.
        final RequestType taskName = RequestType.delete_nonexisting_leads;
        backgroundThread = new Thread(new Runnable() {
            public void run() {
                // Fetch online and offline leads
                final ArrayList<LeadData> allLeads = getAllLeads();
                int deletedCount = 0;
                // Process all saved ones
                for (int lead_idx = 0; lead_idx < allLeads.size(); lead_idx++) {
                    final LeadData lead = allLeads.get(lead_idx);
                    // If this uploaded lead must be deleted => delete it
                    if (lead.isSavedOnline() && !existingLeadIds.contains(lead.getGuestId()) && lead.getMyInstanceId().equals(getInstanceId())) {
                        deleteLead(lead);
                        deletedCount++;
                    }
                }
                // Reports "success" whatever deleteLead returned for each lead.
                listener.onTaskCompleted(taskName, "success", deletedCount);
            }
        });
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    public ArrayList<EventSimple> getEvents() {
        // Requires instances to be filled and the stored instance id to be among them. Otherwise
        // getInstanceById returns null here.
        return getInstanceById(getInstanceId()).events;
    }

    private InstanceSimple getInstanceById(String instanceId) {
        // A linear search that returns the first match, or null when no instance has that id.
        for (InstanceSimple instance : instances) {
            if (instance.instanceId.equals(instanceId)) {
                return instance;
            }
        }
        return null;
    }

    @SuppressWarnings("ConstantConditions")
    private ArrayList<LeadData> getAllLeads() {
        // The start time feeds only the duration in the log line below.
        long start = System.currentTimeMillis();
        ArrayList<LeadData> leads = new ArrayList<>();
        for (String filename : context.fileList()) {
            // Every lead file starts with "leadData_", so this loads leads of all instances and
            // both states.
            if (filename.startsWith("leadData_")) {
                Log.v("AddLeads", "Loading lead from file " + filename);
                LeadData lead = LeadData.generateFromString(loadStringFromFile(filename));
                // Keeps leads without an owner and leads owned by the last logged-in user, and
                // hides those of other users on the same device.
                if (lead != null && ((lead.getOwner().equals("")) || lead.getOwner().equals(getLastUsername()))) {
                    leads.add(lead);
                }
            }
        }
        // Sorted by timeFinished, oldest first.
        Collections.sort(leads, new TimeFinishedComparator());
        Log.v("AddLeads", "Getting all leads took " + (System.currentTimeMillis() - start) + "ms");
        return leads;
    }

    @SuppressWarnings("ConstantConditions")
    private ArrayList<LeadData> getAllLeads(String fileNamePrefix) {
        long start = System.currentTimeMillis();
        ArrayList<LeadData> leads = new ArrayList<>();
        for (String filename : context.fileList()) {
            // The prefix is, for example, "leadData_7_offline_". The trailing "_"
            // keeps instance 7 from matching the files of instance 71.
            if (filename.startsWith(fileNamePrefix)) {
                // Parsed the same way as in getAllLeads() and filtered by the same owner rule.
                LeadData lead = LeadData.generateFromString(loadStringFromFile(filename));
                if (lead != null && ((lead.getOwner().equals("")) || lead.getOwner().equals(getLastUsername()))) {
                    leads.add(lead);
                }
            }
        }
        Collections.sort(leads, new TimeFinishedComparator());
        Log.v("AddLeads", "Getting " + fileNamePrefix + " leads took " + (System.currentTimeMillis() - start) + "ms");
        return leads;
    }

    /**
     * Gets all unsaved leads of the current instance
     *
     * @return ArrayList<LeadData>
     */
    public ArrayList<LeadData> getUnsavedLeads() {
        // Reads the files in the calling thread, so the time it takes grows with the number of
        // stored leads.
        return getAllLeads("leadData_" + getInstanceId() + "_offline_");
    }

    /**
     * Gets all unsaved leads of the current instance on a background thread
     * and passes them to the listener.
     */
    public void getUnsavedLeads(final OnTaskCompleted listener) {
        final RequestType taskName = RequestType.getUnsavedLeads;
        backgroundThread = new Thread(new Runnable() {
            public void run() {
                // Gives the worker thread a Looper so that code in the listener which needs one
                // can run there. The listener is called on this thread, not on the main thread.
                Looper.prepare();
                ArrayList<LeadData> unsavedLeads = getAllLeads("leadData_" + getInstanceId() + "_offline_");
                listener.onTaskCompleted(taskName, "", unsavedLeads);
            }
        });
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Gets all saved leads of the current instance
     *
     * @return ArrayList<LeadData>
     */
    public ArrayList<LeadData> getSavedLeads() {
        return getAllLeads("leadData_" + getInstanceId() + "_online_");
    }

    /**
     * Gets all saved leads of the current instance on a background thread
     * and passes them to the listener.
     */
    public void getSavedLeads(final OnTaskCompleted listener) {
        final RequestType taskName = RequestType.getSavedLeads;
        backgroundThread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // Uses the online prefix, so only leads stored after a successful upload are
                // listed.
                ArrayList<LeadData> savedLeads = getAllLeads("leadData_" + getInstanceId() + "_online_");
                listener.onTaskCompleted(taskName, "", savedLeads);
            }
        });
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }


    public boolean checkBarcodeWasSavedAlready(String detectedBarcode) {
        // Check by including all unsaved leads
        for (LeadData lead : getUnsavedLeads()) {
            // Only unsaved leads of the current instance are checked, so a barcode whose lead was
            // already uploaded returns false. Matching is exact, including case.
            if (detectedBarcode.equals(lead.getScannedBarcode())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Comparator for LeadData
     * By the time of finishing.
     */
    private class TimeFinishedComparator implements Comparator<LeadData> {
        @Override
        public int compare(LeadData o1, LeadData o2) {
            // timeFinished must be a numeric string; anything else makes Long.parseLong throw and
            // the sort fail. For example, "20" sorts before "100", because values are compared as
            // numbers.
            return Long.compare(Long.parseLong(o1.timeFinished), Long.parseLong(o2.timeFinished));
        }
    }

    /**
     * Deletes each attachment whose URI is set, then the lead file under getFileName. The return
     * value reflects only the lead file.
     */
    public boolean deleteLead(LeadData lead) {
        // delete all relevant files
        if (!lead.getPortraitUri().equals("")) {
            new File(Uri.parse(lead.getPortraitUri()).getPath()).delete();
        }
        if (!lead.getBusinesscardUri().equals("")) {
            new File(Uri.parse(lead.getBusinesscardUri()).getPath()).delete();
        }
        if (!lead.getRecordedAudioUri().equals("")) {
            new File(Uri.parse(lead.getRecordedAudioUri()).getPath()).delete();
        }
        if (!lead.getImageSignatureUri().equals("")) {
            new File(Uri.parse(lead.getImageSignatureUri()).getPath()).delete();
        }
        if (!lead.getImageSketchUri().equals("")) {
            new File(Uri.parse(lead.getImageSketchUri()).getPath()).delete();
        }
        // delete the file
        boolean result = context.deleteFile(lead.getFileName());
        // result is false when no file of that name existed.
        Log.v("AddLeads", "Deleted Lead " + lead.getFileName() + " success? " + result);
        return result;
    }

    /**
     * Gets all the generated lead forms with the given id.
     *
     * @param id - the lead form id
     * @return - a list of all the lead forms with that id.
     */
    public ArrayList<LeadForm> getLeadFormById(String id) {
        // Collects every form with this id, one entry per language, in list order. It returns an
        // empty list when none match.
        ArrayList<LeadForm> result = new ArrayList<>();
        for (LeadForm leadForm : generatedLeadForms) {
            if (leadForm.leadFormId.equals(id)) {
                result.add(leadForm);
            }
        }
        return result;
    }

    /**
     * Returns the first form matching both id and language code, or null.
     */
    public LeadForm getLeadFormById(String id, String language) {
        for (LeadForm leadForm : generatedLeadForms) {
            if (leadForm.leadFormId.equals(id) && leadForm.languageCode.equals(language)) {
                return leadForm;
            }
        }
        return null;
    }


    // ...-----Settings------...

    public boolean isNetworkAvailable() {
        // Reports true only when an active network exists and is connected. It does not check that
        // the server can be reached.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public String getLastUsername() {
        // Defaults to "" before any login. getAllLeads uses this name to pick the owner's leads.
        return preferences.getString("lastUsername", "");
    }

    public void getSavedPassword(ECResultListener listener, String key) {
        // Decryption is asynchronous, and the result arrives in the listener. When no password is
        // stored, "" is passed in.
        EncryptionHandler.getInstance().decrypt(listener, preferences.getString("savedPassword", ""), key);
    }

    public String getSavedPasswordForUsername() {
        return preferences.getString("savedPasswordForUsername", "");
    }

    public long getLastManualLoginTimestamp() {
        // -1 means no manual login has been recorded.
        return preferences.getLong("lastManualLoginTimestamp", -1);
    }

    private String getToken() {
        return preferences.getString("token", "");
    }

    public Boolean getModuleBusinesscardActive() {
        // Defaults to true until a login reply carries the module key.
        return preferences.getBoolean("moduleBusinesscardActive", true);
    }

    public String getInstanceId() {
        return preferences.getString("instanceId", "");
    }

    public String getEventId() {
        return preferences.getString("eventId", "");
    }

    public String getDataVersion() {
        return preferences.getString("dataVersion", "");
    }

    public Boolean getWasLoggedIn() {
        return preferences.getBoolean("wasLoggedIn", false);
    }

    public Boolean getNeedsToAcceptAGB() {
        return preferences.getBoolean("needsToAcceptAGB", false);
    }

    private String getDeviceId() {
        return preferences.getString("deviceId", "");
    }

    private String getDeviceName() {
        // Built as manufacturer "/" brand " " model. For the values M, B and X1 it gives "M/B X1".
        return Build.MANUFACTURER + "/" + Build.BRAND + " " + Build.MODEL;
    }

    private String getDeviceOS() {
        return Build.VERSION.RELEASE;
    }

    public String getLanguage() {
        // Defaults to "en" when no language was saved.
        return preferences.getString("language", "en"); // default = english
    }

    /**
     * Determines if we use the staging server or the live server.
     *
     * @return Whether to use the staging server
     */
    public boolean getStagingAccess() {
        return preferences.getBoolean("stagingAccess", false);
    }

    public String getBrandingColor() {
        // The preference key is the current event id itself, so every event keeps its own color,
        // with a fixed default.
        return preferences.getString(getEventId(), "#004A99");
    }

    public void setStagingAccess(boolean stagingAccess) {
        editor.putBoolean("stagingAccess", stagingAccess);
        // commit writes synchronously. Its boolean result is ignored here and in every setter
        // below.
        editor.commit();
    }

    private void setLastUsername(String lastUsername) {
        editor.putString("lastUsername", lastUsername);
        editor.commit();
    }

    public void setSavedPassword(String savedPassword, String key) {
        // A null or empty password clears the stored value at once, without encryption.
        if (savedPassword == null || savedPassword.equals("")) {
            editor.putString("savedPassword", "");
            editor.commit();
        } else {
            // Encryption is asynchronous. The encrypted text is stored only in onSuccess, so the
            // old value stays until then.
            EncryptionHandler.getInstance().encrypt(new ECResultListener() {
                @Override
                public void onProgress(int percent, long bytesProcessed) {
                }

                @Override
                public <T> void onSuccess(T result) {
                    editor.putString("savedPassword", result.toString());
                    editor.commit();
                }

                // On failure nothing is written, so the previously stored password remains.
                @Override
                public void onFailure(String message, Exception exception) {
                }
            }, savedPassword, key);
        }
    }

    public void setSavedPasswordForUsername(String savedPasswordForUsername) {
        editor.putString("savedPasswordForUsername", savedPasswordForUsername);
        editor.commit();
    }

    public void setLastManualLoginTimestamp(long timestamp) {
        editor.putLong("lastManualLoginTimestamp", timestamp);
        editor.commit();
    }

    public void setToken(String token) {
        editor.putString("token", token);
        editor.commit();
    }

    public void setModuleBusinessCardActive(Boolean moduleBusinesscardActive) {
        editor.putBoolean("moduleBusinesscardActive", moduleBusinesscardActive);
        editor.commit();
    }

    public void setInstanceId(String instanceId) {
        editor.putString("instanceId", instanceId);
        editor.commit();
    }

    public void setEventId(String eventId) {
        editor.putString("eventId", eventId);
        editor.commit();
    }

    public void setDataVersion(String dataVersion) {
        editor.putString("dataVersion", dataVersion);
        editor.commit();
    }

    public void setWasLoggedIn(Boolean wasLoggedIn) {
        editor.putBoolean("wasLoggedIn", wasLoggedIn);
        editor.commit();
    }

    private void setNeedsToAcceptAGB(Boolean needsToAcceptAGB) {
        editor.putBoolean("needsToAcceptAGB", needsToAcceptAGB);
        editor.commit();
    }

    public void setDeviceId(String deviceId) {
        editor.putString("deviceId", deviceId);
        editor.commit();
    }

    public void setLanguage(String language) {
        editor.putString("language", language);
        editor.commit();
    }

    public void setBrandingColor(String brandingColor) {
        // Written under the current event id, so setEventId must run first for the color to land
        // on the intended event.
        editor.putString(getEventId(), brandingColor);
        editor.commit();
    }

    public boolean getNeedsToAcknowledgePrivacyPolicy(String origin) {
        // The stored flag records acceptance, so the result is inverted. Each origin has its own
        // key.
        return !preferences.getBoolean("accepted_pp" + origin, false);
    }

    public void acceptPP(String origin) {
        editor.putBoolean("accepted_pp" + origin, true);
        editor.commit();
    }

    // ...-----UI Generation and Caching------...
    public void resetGeneratedForms() {
        // Flush all the generated UI data.
        generatedLeadForms = new ArrayList<>();
        // References handed out earlier keep pointing at the old lists.
        generatedMailTemplates = new ArrayList<>();
    }

    // Retrieve the total count of video plays for the current user
    private int getTutorialVideoPlaysForCurrentUser() {
        // The count is kept per username, under the key "<username>_tutorialVideoPlays".
        return preferences.getInt(getLastUsername() + "_tutorialVideoPlays", 0);
    }

    public void increaseTutorialVideoPlaysForCurrentUser() {
        // A read-modify-write: a stored count of 3 becomes 4.
        editor.putInt(getLastUsername() + "_tutorialVideoPlays", getTutorialVideoPlaysForCurrentUser() + 1);
        editor.commit();
    }

    public void cacheBrandingLogo(Bitmap bm) {
        // One file per event in the app cache directory, named "<eventId>.png". A new logo for the
        // same event overwrites it.
        File imageFile = new File(getBrandingLogoCachePath());
        try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
            // Write the bitmap to the file as PNG
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            // The stream is closed by try-with-resources; an IOException is only printed.
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getCachedBrandingLogo() {
        try {
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
            return BitmapFactory.decodeFile(getBrandingLogoCachePath());
        } catch (Exception e) {
            return null;
        }
    }

    private String getBrandingLogoCachePath() {
        File outputDir = context.getCacheDir();
        File outputFile = new File(outputDir, getEventId() + ".png");
        return outputFile.getAbsolutePath();
    }

    // ...------------Syncing------------...
    // Sync triggers during onTaskCompleted
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public void onTaskCompleted(RequestType taskName, String result, Object optionObject) {
        // Used for ticket scanning; on success the lead is synced
        if (taskName == RequestType.getBarcodeData && optionObject != null) {
            // The option object is the lead passed by getBarcodeData. It is cast without a type
            // check.
            final LeadData lead = (LeadData) optionObject;
            if (syncListener == null) {
                // With no listener recorded, the upload reports back here, and this method then
                // shows the note.
                syncListener = this;
            }
            if (result.startsWith("returnCode = 200")) {
                // Only a 200 message starts the upload. Every other lookup result is just logged,
                // and the lead waits for a later syncAllLeads.
                syncLead(syncListener, lead);
                // This takes the text after the first colon of "returnCode = N: text", or the
                // whole message when it has none (an empty one for an unparseable answer).
                Log.v("AddLeads", "Lead barcode yielded data  (" + lead.getDisplayName() + "): " + result.substring(result.indexOf(':') + 1).trim());
            } else {
                Log.v("AddLeads", context.getResources().getString(R.string.scan_error) + " (" + lead.getDisplayName() + "): " + result.substring(result.indexOf(':') + 1).trim());
            }
        } else if (taskName == RequestType.saveLead) {
            // Reached when this object was the saveLead listener, either through the fallback
            // above or as a caller's listener.
            LeadData lead = (LeadData) optionObject;
            if (result.startsWith("returnCode = 200")) {
                Utils.note(context, context.getResources().getString(R.string.save_lead_online_success) + " \"" + lead.getDisplayName() + "\"");
            } else {
                // The note shows the text after the first colon of the message.
                Utils.note(context, context.getResources().getString(R.string.save_lead_online_failure) + " \"" + lead.getDisplayName() + "\": " + result.substring(result.indexOf(':') + 1));
            }
        }
    }


    // ...------------Static Tools------------...

    // Return the stored context
    public Context getAppContext() {
        // Returns the context last passed to getInstance, which is null if none has been passed
        // yet.
        return context;
    }

    private byte[] encodeImage(String filePath, String extension) {
        // Returns null when the bitmap cannot be read. requestUri then drops the attachment.
        Bitmap bitmap = Utils.readBitmapScaled(context, filePath, 2);
        if (bitmap == null) {
            Log.e("AddLeads", "SessionHandler::encodeImage() - Bitmap is null, probably OutOfMemory!");
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Any extension other than "jpg" or "png" writes nothing, so an empty array is returned.
        if (extension.equals("jpg")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos); // 0-100
        } else if (extension.equals("png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos); // 0-100
        }
        return baos.toByteArray();
    }

    private byte[] encodeAudio(String filePath) {
        byte[] audioBytes = null;
        try {
            // Reads the raw file bytes. An IOException is printed and leaves null, which
            // requestUri drops.
            audioBytes = Utils.readFile(Uri.parse(filePath).getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return audioBytes;
    }
}
