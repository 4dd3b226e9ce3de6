/*
 * Static helpers shared by the app: choosing the API base address, decoding, rotating and tinting
 * bitmaps, showing progress dialogs for network requests, turning string maps into JSON text,
 * building spacer views, formatting the current time, reading whole files, and merging ticket-scan
 * results into a lead's contact data against its lead form. Several helpers read shared state from
 * the SessionHandler instance obtained with getInstance(null): the staging flag, the app context,
 * the set of online request types and the cached lead forms. The nested view subclasses store a
 * FormElements definition, or another object, on the widget built for it, so form code can get the
 * definition back from the view later.
 */
package com.beltavel.addleads.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;

import com.beltavel.addleads.R;
import com.beltavel.addleads.api_data.FormElements;
import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.api_data.LeadForm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Utils {

    /**
     * Every Log call in this class uses this tag.
     */
    public static final String TAG = "AddLeads";
    public static final String API_VERSION = "2";

    private static final String EMAIL_PATTERN_STRING =
            "^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";

    public static final String EVENTIT_URI_LIVE = "https://api.live-service.example/leadsApi";
    public static final String EVENTIT_URI_STAGING = "https://api.staging-service.example/leadsApi";

    /**
     * Compiled once and shared; a Pattern is immutable, so every thread can use this instance.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_PATTERN_STRING);

    public static final int SCAN_SUCCESS_MESSAGE_HIDE_SECONDS = 3;

    /**
     * Both limits are in seconds, the same unit that getTimeStamp returns.
     */
    public final static long MAX_SYNC_FREQUENCY_SECONDS = 5;
    public final static long MAX_LEADFORM_UPDATE_FREQUENCY_SECONDS = 300; // 5 minutes


    public static final String _applicationID = "com.beltavel.addleads";
    public final static String _dictionariesFileExtension = ".mp3";
    public final static String _keywordsFileExtension = ".mp3";
    public final static String _patternsFileExtension = ".mp3";
    public final static String abbyLicenseFile = "license.License";
    public final static String STAGING_PIN = "<STAGING_PIN>";

    /**
     * Generate non-conflicting view IDs.
     */

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Lock-free counter over the range 1 to 0x00FFFFFF. It returns the current value and advances
     * the shared counter by one. When the counter stands at 0x00FFFFFF, that value is returned and
     * the next call yields 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // If another thread changed the counter between get() and this compare, the swap fails
            // and the loop rereads the counter, so two threads never receive the same value from
            // one step.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static String getEventitUri() {
        // The system property "addleads.api", when set, overrides the choice. Otherwise the
        // SessionHandler staging flag picks the staging or live address. The default argument is
        // evaluated first, so SessionHandler is consulted even when the property is set.
        return System.getProperty("addleads.api", SessionHandler.getInstance(null).getStagingAccess() ? EVENTIT_URI_STAGING : EVENTIT_URI_LIVE);
    }

    /**
     * Delegates to the ContentResolver overload, using the context's resolver.
     */
    public static Bitmap readBitmapScaled(Context context, String imgUri, int sampleScale) {
        return readBitmapScaled(context.getContentResolver(), imgUri, sampleScale);
    }

    public enum SPEEDLEAD_BARCODE_STATES {
        BARCODE_TOO_SHORT,
        NETWORK_NOT_AVAILABLE,
        DUPLICATE_DETECTED,
        BARCODE_VALIDATING
    }

    /**
     * Retries after an OutOfMemoryError with a sample size one larger each time: a start of 1
     * tries 2, 3 and so on up to 11. If the call at 11 also runs out of memory, 11 <= 10 fails and
     * null is returned. BitmapFactory rounds inSampleSize down to a power of two, so 3 decodes
     * like 2. Only OutOfMemoryError is caught here, and readBitmap lets it through because it is
     * an Error, not an Exception.
     */
    public static Bitmap readBitmapScaled(ContentResolver resolver, String imgUri, int sampleScale) {
        Bitmap result = null;
        try {
            Uri url = Uri.parse(imgUri);
            result = readBitmap(resolver, url, sampleScale);
        } catch (OutOfMemoryError e) {
            if (sampleScale <= 10) {
                Log.v(Utils.TAG, "Utils::readBitmapScaled() - Bitmap is too large, using only 1/" + (sampleScale + 1) + " of image quality now!");
                result = readBitmapScaled(resolver, imgUri, sampleScale + 1);
            }
        }
        return result;
    }
    
    /**
     * Acts only for request types listed in SessionHandler.onlineRequests. For any other task the
     * given dialog is returned unchanged, possibly null. When a dialog is needed and none is
     * given, a default loading dialog is created, even for show == false, where it is simply not
     * shown. Callers should keep the returned dialog and pass it back, so the later hide call can
     * dismiss the same instance.
     */
    public static ProgressDialog showProgress(Context context, ProgressDialog progressDialog, boolean show, SessionHandler.RequestType task) {
    Log.v(TAG, "showProgress: " + show + " from context " + context + " with progress " + progressDialog + " for task " + task);
    if (SessionHandler.onlineRequests.contains(task)) {
        progressDialog = (progressDialog != null) ? progressDialog : getLoadingDialog(context);
        if (show && !progressDialog.isShowing()) {
            Log.v(TAG, "Showing progress " + progressDialog);
            progressDialog.show();
        } else if (!show && progressDialog.isShowing()) {
            Log.v(TAG, "Progress was still showing, dismissing...");
            progressDialog.dismiss();
        }
    }
    return progressDialog;
    }

    public static ProgressDialog showProgress(Context context, ProgressDialog progressDialog, ProgressDialog previousProgress, boolean show, SessionHandler.RequestType task) {
        // Dismisses a different earlier dialog so swapping dialogs leaves no stale one on screen.
        // The identity check skips the dismiss when both are the same object, leaving its show or
        // hide to the call below.
        if ((previousProgress != null) && (previousProgress != progressDialog)) {
            previousProgress.dismiss();
        }
        return showProgress(context, progressDialog, show, task);
    }

    /**
     * Opens the URI read-only and decodes it with the given sample size. If opening fails, the
     * descriptor stays null. The decode in the finally block then throws, the catch-all below
     * catches it, and the method returns null.
     */
    public static Bitmap readBitmap(ContentResolver resolver, Uri uri, int sampleSize) { // 1, 2, 4, 8, 16
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        AssetFileDescriptor fileDescriptor = null;
        try {
            try {
                fileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            }
        } finally {
            try {
                // An OutOfMemoryError from this decode is not an Exception, so it escapes to
                // readBitmapScaled, which catches it.
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                fileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Context getAppContext() {
        return SessionHandler.getInstance(null).getAppContext();
    }

    /**
     * Returns the per-device ANDROID_ID string from secure settings.
     */
    public static String getDeviceId(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Point getScreenDimensions(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * The percentage is on a 0 to 100 scale and the result is truncated: a width of 1080 at 25
     * gives 270, and at 33.3 gives (int) 359.64 = 359.
     */
    public static int getPixelCountWidth(Activity activity, float percentage) {
        Point screenSize = getScreenDimensions(activity);
        return (int) (screenSize.x * percentage / 100);
    }

    public static int getPixelCountHeight(Activity activity, float percentage) {
        Point screenSize = getScreenDimensions(activity);
        return (int) (screenSize.y * percentage / 100);
    }

    /**
     * Deletes every character outside code points 0 to 127, so "Müller" becomes "Mller". It fails
     * with a NullPointerException on null input.
     */
    public static String removeNonAsciiCharsFromString(String s) {
        return s.replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Iterates in the source map's order. Duplicate values collapse into one key, and the later
     * source key wins, so {a=1, b=1} becomes {1=b}. The reused key keeps the position of its first
     * insertion.
     */
    public static <K, V> LinkedHashMap<V, K> reverse(Map<K, V> map) {
        LinkedHashMap<V, K> rev = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet())
            rev.put(entry.getValue(), entry.getKey());
        return rev;
    }

    /**
     * Request codes passed to requestPermissions; the result arrives in the activity's
     * onRequestPermissionsResult under the same code.
     */
    public static final int CHECK_CAMERA_ACCESS_FOR_SPEEDLEAD = 6543;
    public static final int GENERAL_PERMISSION_REQUEST = 42;
    /**
     * Returns true only if the camera permission is already granted. Otherwise it starts the
     * asynchronous system request and returns false at once, so callers must continue from the
     * permission result callback instead of treating false as a denial.
     */
    public static boolean checkCameraAccess(Activity activity, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
            return false;
        }
        return true;
    }

    public static ProgressDialog getLoadingDialog(Context c) {
        ProgressDialog p = new ProgressDialog(c);
        p.setTitle(c.getResources().getString(R.string.contacting_server_spinner_title));
        p.setMessage(c.getResources().getString(R.string.contacting_server_spinner_message));
        return p;
    }

    public static ProgressDialog getLoadingDialog(Context c, int title) {
        ProgressDialog p = new ProgressDialog(c);
        p.setTitle(c.getResources().getString(title));
        p.setMessage(c.getResources().getString(R.string.contacting_server_spinner_message));
        return p;
    }

    /**
     * Builds a JSON object by hand and skips entries whose value is "". A value that starts with
     * "[" and parses as JSON is embedded as a real array; every other value is escaped and quoted.
     * Example: {name=Ann, tags=["a","b"], x=""} gives {"name":"Ann","tags":["a","b"]}. Entry order
     * follows the HashMap's iteration order, which is unspecified.
     */
    public static String valuesToJSON(HashMap<String, String> values) {
        StringBuilder json = new StringBuilder();
        json.append("{");
        for (String k : values.keySet()) {
            String v = values.get(k);
            if (v.equals("")) {
                continue;
            }
            // A comma is written before every entry except the first one actually written, so
            // skipped empty values never leave a leading or doubled comma.
            if (!json.toString().equals("{")) json.append(",");
            // JSONValue.parse returns null for text it cannot parse, so input like "[abc" falls
            // through to the quoted-string branch instead of reaching the cast below.
            if (v.startsWith("[") && JSONValue.parse(v) != null) {
                json.append("\"");
                json.append(k);
                json.append("\":");
                JSONArray jsonArray = (JSONArray) JSONValue.parse(v);
                json.append(jsonArray.toJSONString());
            } else {
                json.append("\"");
                json.append(k);
                json.append("\":\"");
                json.append(JSONObject.escape(v));
                json.append("\"");
            }
        }

        json.append("}");
        return json.toString();
    }



    /**
     * Same scheme for a list: empty strings are dropped and the rest are escaped as JSON strings,
     * so ["a", "", "b"] gives ["a","b"]. Only strings are produced, never nested arrays.
     */
    public static String valuesToJSON(ArrayList<String> values) {
        StringBuilder json = new StringBuilder();
        json.append("[");
        for (String v : values) {
            if (v.equals("")) {
                continue;
            }
            if (!json.toString().equals("[")) json.append(",");
            json.append("\"");
            json.append(JSONObject.escape(v));
            json.append("\"");
        }

        json.append("]");
        Log.v(TAG, "mailTemplates is " + json);
        return json.toString();
    }

    /**
     * Returns null for a null object. Otherwise every value is stored via toString(), so a number
     * 5 becomes "5" and a nested JSON object becomes its JSON text.
     */
    public static HashMap<String, String> jsonToValues(JSONObject values) {
        HashMap<String, String> valueHash = new HashMap<>();
        if (values == null) {
            return null;
        }
        for (Object k : values.keySet()) {
            valueHash.put(k.toString(), values.get(k).toString());
        }
        return valueHash;
    }

    /**
     * Delegates to the six-argument overload with zero left and right margins.
     */
    public static View getSeparator(Context context, int height, int marginTop, int marginBottom) {
        return getSeparator(context, height, 0, marginTop, 0, marginBottom);
    }

    /**
     * Full width at a fixed height. No background is set, so the view draws nothing and only
     * reserves space. The params are LinearLayout ones, so the margins take effect when the view
     * is added to a LinearLayout.
     */
    public static View getSeparator(Context context, int height, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        View separator = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        separator.setLayoutParams(params);
        return separator;
    }

    /**
     * Builds the same view as the four-argument getSeparator: full width, fixed height, no
     * background, zero side margins.
     */
    public static View getInvisibleSeparator(Context context, int height, int marginTop, int marginBottom) {
        View separator = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.setMargins(0, marginTop, 0, marginBottom);
        separator.setLayoutParams(params);
        return separator;
    }

    /**
     * Full width at a fixed height, filled with a fixed light grey. Unlike the other separators,
     * it sets padding rather than margins.
     */
    public static View getGreyBoxSeparator(Context context, int height, int paddingTop, int paddingBottom) {
        View separator = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        separator.setPadding(0, paddingTop, 0, paddingBottom);
        separator.setBackgroundColor(Color.parseColor("#efeff4"));
        separator.setLayoutParams(params);
        return separator;
    }


    /**
     * Milliseconds are divided away, so this is whole seconds since the epoch. The two formatters
     * below multiply back by 1000, so the time they show is truncated to the second.
     */
    public static long getTimeStamp() {
        return new Date().getTime() / 1000;
    }

    public static String getCurrentTime() {
        // Uses a 24-hour clock in the default time zone, for example "09:05:03". A new formatter
        // is made per call, because SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat("HH:mm:ss").format(getTimeStamp() * 1000);
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat("dd.MM.yyyy").format(getTimeStamp() * 1000);
    }

    // ** Log to adb and show a toast **
    public static void note(Context ctx, String msg) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Log.i(TAG, msg);
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static byte[] readFile(String fileName) throws IOException {
        return readFile(new File(fileName));
    }

    /**
     * Reads the whole file into one array. The finally block closes the file on every path,
     * including the size check throwing.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // Java arrays are indexed by int, so longer files cannot fit. Example: a 3 GB length
            // cast to int turns negative, no longer equals the long value, and the IOException
            // below fires.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully throws EOFException if the file shrinks after its length was read.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    public static void clearFocusAndHideSoftKeyboard(Activity activity) {
        // Setting the window mode first keeps the keyboard from reopening on later focus changes,
        // even when no view currently has focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // HIDE_NOT_ALWAYS does not hide a keyboard that was opened with SHOW_FORCED.
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            View currentFocusView = activity.getCurrentFocus();
            if (currentFocusView != null) {
                currentFocusView.clearFocus();
            }
        }
    }

    /**
     * Linear scan in insertion order that returns the first key whose value equals the given one,
     * for example "m" for "Male" in {m=Male, f=Female}. Returns null when no value matches.
     */
    public static String getKeyForValue(LinkedHashMap<String, String> items, String value) {
        for (String key : items.keySet()) {
            if (items.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Sizes a ListView to its full content, for example when it sits inside a scrolling parent.
     * Three rows of 100 px with a 2 px divider give 3*100 + 2*2 = 304. An empty adapter gives 0,
     * because Math.max stops the divider count from reaching -1.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing null as the convertView makes the adapter inflate a fresh row. measure(0, 0)
            // is UNSPECIFIED in both directions, so each row reports its natural height.
            View view = listAdapter.getView(i, null, listView);
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Merges the scan result into a copy of lead.dataContact, so contact fields absent from res
     * stay. A non-empty existing value wins over the scanned one, an empty one takes the scanned
     * value. Each surviving key must then match a form element by fieldInternalName. For
     * choice fields the value must also match one option key or label, ignoring case, and is
     * stored as the option key: options {"m":"Male"} turn "male" into "m". When no lead form is
     * found, every key is removed.
     */
    public static void expandTicketScanningResult(JSONObject res, LeadData lead) {
        if ((res != null) && (lead != null)) {
            HashMap<String, String> dataContact = lead.dataContact;
            // Writes go to this copy while lookups use the untouched original, and
            // lead.dataContact is replaced only at the end, so a partial merge is never visible on
            // the lead.
            HashMap<String, String> newDataContact = new HashMap<>(dataContact);

            // merge scanned data, keeping existing non-empty values
            for (Object keyObject : res.keySet()) {
                String key = keyObject.toString();
                String value = res.getString(key);
                String previousValue = dataContact.get(key);
                boolean found = false;
                // A key present in both maps with an empty value on both sides keeps the empty
                // value already copied into newDataContact.
                if (previousValue != null) {
                    if (!previousValue.equals("")) {
                        newDataContact.put(key, previousValue);
                    } else if (!value.equals("")) {
                        newDataContact.put(key, value);
                    }
                    found = true;
                }
                if (!found) {
                    Log.v(Utils.TAG, "field isnt in datacontact " + key + " with value " + value);
                    newDataContact.put(key, value);
                }
            }

            // remove all data which we don't have a declaration of in the lead-form
            ArrayList<LeadForm> allForms = SessionHandler.getInstance(null).getLeadFormById(lead.usedLeadFormId);
            ArrayList<String> removeKeys = new ArrayList<>();

            for (String key : newDataContact.keySet()) {
                String value = newDataContact.get(key);

                boolean found = false;
                if (allForms.size() == 0) {
                    Log.v(Utils.TAG, "Could not find leadForms for lead.usedLeadFormId: " + lead.usedLeadFormId);
                }
                else {
                    for (LeadForm leadForm : allForms) {
                        for (FormElements formElements : leadForm.elementsContact) {
                            if (formElements.fieldInternalName.equals(key)) {
                                // A field with no option list accepts any value unchanged. A field
                                // with options must match one, checked as exact key, exact label,
                                // label ignoring case, then key ignoring case. The first option
                                // that matches wins.
                                if ((formElements.fieldValues != null) && (formElements.fieldValues.size() > 0)) {
                                    for (String valueKey : formElements.fieldValues.keySet()) {
                                        if (valueKey.equals(value) || formElements.fieldValues.get(valueKey).equals(value)
                                                || ((value != null) && formElements.fieldValues.get(valueKey).toLowerCase().equals(value.toLowerCase()))
                                                || ((value != null) && valueKey.toLowerCase().equals(value.toLowerCase())))
                                        {
                                            // Replacing the value of an existing key is not a
                                            // structural change, so it is allowed while iterating
                                            // keySet.
                                            newDataContact.put(key, valueKey);
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                else {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!found) {
                    // default value not in list => remove
                    Log.e(Utils.TAG, "Could not find key/value in leadForm: " + key + "/" + value + ", removing...");
                    // Removal is deferred to the loop below, because removing keys from
                    // newDataContact while iterating its keySet would throw
                    // ConcurrentModificationException.
                    removeKeys.add(key);
                }
            }

            for (String removeKey : removeKeys) {
                newDataContact.remove(removeKey);
            }

            lead.dataContact = newDataContact;
        }
    }

    /**
     * Reads EXIF from the URI's path treated as a file path. Only the three pure rotation tags map
     * to 90, 180 or 270 degrees; normal, missing and flip orientations all give 0.
     */
    private static int getOrientation(Uri fileUri) throws IOException {
        int orientation = 0;
        ExifInterface exif = new ExifInterface(fileUri.getPath());
        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            orientation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            orientation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            orientation = 270;
        }
        return orientation;
    }

    /**
     * Two passes over the image. A bounds-only decode reads the size without allocating pixels,
     * and a second stream is opened for the real decode because the first stream has already been
     * consumed. When either side exceeds maxImageSize, the sample size is the truncated larger
     * ratio. Example: 4000x3000 with a limit of 1024 gives max(3.9, 2.9) = 3. The bitmap is then
     * rotated by the EXIF angle. IOException or NullPointerException anywhere gives null.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri, int maxImageSize) {
        InputStream is;
        try {
            is = context.getContentResolver().openInputStream(photoUri);
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            dbo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, dbo);
            if (is != null) {
                is.close();
            }

            int orientation = getOrientation(photoUri);

            int realImageWidth;
            int realImageHeight;
            // For 90 and 270 degrees, the stored width becomes the displayed height, so the sides
            // are swapped to measure the image as it will appear.
            if (orientation == 90 || orientation == 270) {
                realImageWidth = dbo.outHeight;
                realImageHeight = dbo.outWidth;
            } else {
                realImageWidth = dbo.outWidth;
                realImageHeight = dbo.outHeight;
            }
            is = context.getContentResolver().openInputStream(photoUri);

            Bitmap srcBitmap;
            if ((realImageWidth > maxImageSize) || (realImageHeight > maxImageSize)) {
                float widthRatio = ((float) realImageWidth) / ((float) maxImageSize);
                float heightRatio = ((float) realImageHeight) / ((float) maxImageSize);
                float ratio = Math.max(widthRatio, heightRatio);
                BitmapFactory.Options optionsLocal = new BitmapFactory.Options();
                optionsLocal.inSampleSize = (int) ratio;
                srcBitmap = BitmapFactory.decodeStream(is, null, optionsLocal);
            } else {
                srcBitmap = BitmapFactory.decodeStream(is);
            }
            is.close();

            if (orientation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // The final true enables filtering while the matrix rotates the bitmap into a new
                // one.
                srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                        srcBitmap.getHeight(), matrix, true);
            }

            return srcBitmap;
        } catch (NullPointerException | IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the ImageView's drawable as a bitmap, tints it, and sets the result back. The context
     * supplies resources for the new BitmapDrawable.
     */
    public static void changeImageColor(Context ctx, ImageView iv, int color) {
        Bitmap bmp = Utils.convertDrawableToBitmap(iv.getDrawable());
        bmp = changeImageColor(bmp, color);
        iv.setImageDrawable(convertBitmapToDrawable(ctx, bmp));
        Log.v(TAG, "Changed image color of " + iv.toString() + " to " + color);
    }

    /**
     * LightingColorFilter(0, color) multiplies each RGB channel by 0 and then adds the color's
     * channels, so every pixel takes the given RGB while keeping its own alpha. A red tint turns
     * an icon's shape red and leaves transparent areas transparent.
     */
    public static Bitmap changeImageColor(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        ColorFilter filter = new LightingColorFilter(0, color);
        p.setColorFilter(filter);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, p);
        return resultBitmap;
    }


    @SuppressWarnings("deprecation")
    public static Drawable convertBitmapToDrawable(Context ctx, Bitmap btp) {
        return new BitmapDrawable(ctx.getResources(), btp);
    }

    /**
     * For a BitmapDrawable, its own backing bitmap is returned, not a copy. Other drawables are
     * drawn at their intrinsic size. Drawables with no intrinsic size report -1, and createBitmap
     * throws IllegalArgumentException for such a size.
     */
    public static Bitmap convertDrawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    /**
     * Reads the theme's editTextColor. If the attribute is missing or is not a color, the result
     * is 0, which is fully transparent black. The finally block recycles the TypedArray after the
     * value has been read.
     */
    public static int getDefaultTextColor(Context context) {
        int[] textColorAttr = new int[] { android.R.attr.editTextColor};
        TypedArray a = context.getTheme().obtainStyledAttributes(textColorAttr);
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Works only when the theme's windowBackground resolves to a plain color. A drawable or image
     * background logs an error and returns 0.
     */
    public static int getDefaultBackgroundColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        if ((typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return typedValue.data;
        } else {
            Log.e(TAG, "failed to resolve theme background color!");
            return 0;
        }


    }

    public static double getColorBrightness(int color) {
        // Weighted luma with weights 0.299, 0.587 and 0.114. Dividing by 256 gives a range from 0
        // for black to 255/256 ≈ 0.996 for white; mid grey 128 gives 0.5.
        return ((Color.red(color) * 0.299) + (Color.green(color) * 0.587) + (Color.blue(color) * 0.114)) / 256;
    }

    /**
     * Tints the icon to textColor only when brightness, such as a value from getColorBrightness,
     * is above 0.5. On darker backgrounds, or with no drawable, the icon is left unchanged.
     */
    public static void changeImageviewIconColorBasedOnBackground(Context ctx, ImageView imv, double brightness, int textColor) {
        if (brightness > 0.5) {
            // backgound is bright, change image to textColor
            Drawable drawable = imv.getDrawable();
            if (drawable != null) {
                Bitmap srcBitmap = Utils.convertDrawableToBitmap(drawable);
                Bitmap resultBitmap = Utils.changeImageColor(srcBitmap, textColor);
                drawable = Utils.convertBitmapToDrawable(ctx, resultBitmap);
                imv.setImageDrawable(drawable);
            }
        }
    }


    /**
     * Shows the list entry at the seek bar's progress index in the TextView. The bar's maximum
     * must not exceed the list size minus one, or get() throws IndexOutOfBoundsException.
     */
    public static class MyOnSeekbarChangeListener implements SeekBar.OnSeekBarChangeListener {
        final TextView tv;
        final ArrayList<String> arrayList;

        public MyOnSeekbarChangeListener(TextView tv, ArrayList<String> arrayList) {
            this.tv = tv;
            this.arrayList = arrayList;
        }


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            tv.setText(arrayList.get(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * A seek bar whose progress is an index into a list of labels, so the selection can be read
     * and set as text rather than as a number.
     */
    public static class MySeekBar extends AppCompatSeekBar {
        final TextView tv;
        final ArrayList<String> arrayList;

        public MySeekBar(Context ctx, TextView tv, ArrayList<String> arrayList) {
            super(ctx);
            this.tv = tv;
            this.arrayList = arrayList;
        }

        public String getSelectedText() {
            return arrayList.get(getProgress());
        }


        public void setSelectedText(String text) {
            // Uses equals and the first occurrence. Text not in the list leaves the current
            // progress unchanged.
            int correctIndex = arrayList.indexOf(text);
            if (correctIndex != -1) {
                setProgress(correctIndex);
            }
        }

    }

    /**
     * Carries its form element definition so form code can find it from the widget.
     */
    public static class ContainerSpinner extends AppCompatSpinner {
        public final FormElements element;
        public ContainerSpinner(Context ctx, FormElements element) {
            super(ctx);
            this.element = element;
        }

        /**
         * Works only when the adapter's item view is a TextView and something is selected;
         * otherwise the cast or getSelectedView fails.
         */
        public void setError(String err) {
            ((TextView) getSelectedView()).setError(err);
        }

    }

    /**
     * Carries an arbitrary object given at construction, so click or save handlers can get back
     * the data a row was built for.
     */
    public static class ContainerLinearLayout extends LinearLayout {
        public final Object savedObject;

        public ContainerLinearLayout(Context ctx, Object savedObject) {
            super(ctx);
            this.savedObject = savedObject;
        }
    }

    /**
     * Ties an input view and its parent to the form element it edits. externalToInternal maps the
     * value shown to the user to the value stored internally.
     */
    public static class Glue {
        public final View v;
        public final View parent;
        public final FormElements element;
        public final LinkedHashMap<String, String> externalToInternal;
        public Glue(View v, View parent, FormElements element, LinkedHashMap<String, String> externalToInternal) {
            this.v = v;
            this.parent = parent;
            this.element = element;
            this.externalToInternal = externalToInternal;
        }

        /**
         * An empty value maps to "" without a lookup; a value not in the map yields null.
         */
        public String getInternalValueName(String externalValue) {
            if (externalValue.equals("")) {
                return "";
            }
            return externalToInternal.get(externalValue);
        }
    }

    public static class ContainerDatePicker extends DatePicker {
        public final FormElements element;

        public ContainerDatePicker(Context ctx, FormElements element) {
            super(ctx);
            this.element = element;
        }

    }

    public static class ContainerRadioGroup extends RadioGroup {
        public final FormElements element;

        public ContainerRadioGroup(Context ctx, FormElements element) {
            super(ctx);
            this.element = element;
        }

    }

    /**
     * keys and boxes are parallel lists: keys.get(i) belongs to boxes.get(i). addCheckbox keeps
     * them in step, so add checkboxes only through it.
     */
    public static class ContainerCheckboxList extends AppCompatTextView {
        public final ArrayList<CheckBox> boxes = new ArrayList<CheckBox>();
        public final ArrayList<String> keys = new ArrayList<String>();

        public final FormElements element;

        public ContainerCheckboxList(Context ctx, FormElements element) {
            super(ctx);
            this.element = element;
        }

        public void addCheckbox(String key, CheckBox box) {
            keys.add(key);
            boxes.add(box);
        }
    }

    /**
     * Runs on both gaining and losing focus. Targets that are not EditText are ignored.
     */
    public static class MyOnFocusChangeListener implements View.OnFocusChangeListener {
        final Object target;

        public MyOnFocusChangeListener(Object target) {
            this.target = target;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // set null on error messages for edittext views because the user is now dealing with this field
            if (target instanceof EditText) {
                ((EditText) target).setError(null);
            }
        }
    }


    /**
     * The add and remove button references stay null until callers assign them.
     */
    public static class ContainerTextView extends AppCompatTextView {

        public ContainerTextView(Context ctx) {
            super(ctx);

        }

        public View addButton, removeButton;

    }

}
