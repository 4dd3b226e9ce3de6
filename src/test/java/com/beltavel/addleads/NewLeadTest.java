/*
 * Robolectric tests drive the lead-capture screen the way a user would. Each test calls open,
 * which logs in through TestSupport, opens the main menu if needed so the lead forms load, and
 * builds NewLeadActivity. The tests then find fields by hint or text and click them, idling the
 * main looper after each click. Results of started activities go back through returnResult, which
 * pauses and resumes the screen as Android does. Each open call sets lead, controller and the
 * three step views, and all helpers use them, so open must run first; session is kept while the
 * same user opens again. Stored leads are read back from the session's unsaved-lead list, usually
 * after saveViaCancelDialog.
 */
package com.beltavel.addleads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.core.content.FileProvider;

import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.googlemlkit.CameraScanActivity;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.Utils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jwetherell.quick_response_code.DecoderActivity;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.stream.IntStream;

/** Jobs 8 to 14: capturing a lead with form 11 of event 101 on NewLeadActivity, and its attachments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewLeadTest {
    /**
     * Logged-in session from TestSupport; when the same user opens the screen again it is reused,
     * so that open call skips both the login and TestSupport.server().
     */
    private SessionHandler session;
    /**
     * Lifecycle controller of the current NewLeadActivity; recreate, destroy and the pause/resume
     * of returnResult go through it.
     */
    private ActivityController<NewLeadActivity> controller;
    /**
     * The activity under test, replaced by every open call.
     */
    private NewLeadActivity lead;
    private View contact, custom, next; // the two steps' fields and the continue button

    // job 8: capture a lead

    @Test
    public void formIsBuiltFromTheLeadForm() {
        open(null);
        // Contact text fields, read from their TextInputLayout hints in tree order; Country is not
        // among them and is found through dropdown, which matches a TextView's own hint.
        assertEquals(List.of("First name", "Last name", "Company", "Position", "E-mail", "Phone", "Mobile",
                "Street", "Postcode", "City", "Website"), hints(contact));
        assertEquals(List.of("Budget (EUR)", "Notes"), hints(custom));
        // Checks that Notes was built as a multi-line input of four lines.
        assertEquals(4, field("Notes").getEditText().getMaxLines());
        // Heading, help text, labels and option captions must each appear as the exact text of
        // some TextView; find fails the test for any that is missing.
        for (String text : List.of("About the visit", "Ask the visitor what brought them to the stand.", "Notes",
                "Interested in", "Product A", "Call back", "Subscribe to the newsletter", "Lead rating"))
            find(custom, TextView.class, text);
        // The rating field is rendered as a SeekBar.
        find(custom, SeekBar.class, null);

        // date; then date and time, whose date dialog is on top of its time dialog
        List<TextView> choose = all(custom, TextView.class, "Choose date");
        click(choose.get(0));
        // DatePickerDialog months are zero-based, so month 2 is March and the field shows
        // 05.03.2025.
        answerDate(2025, 2, 5);
        find(custom, TextView.class, "05.03.2025");
        click(choose.get(1));
        // Month 11 is December; confirming the date leaves the time dialog shown below it.
        answerDate(2025, 11, 24);
        // The time dialog is searched among all shown dialogs because it is not the latest one.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof TimePickerDialog) {
                ((TimePickerDialog) d).updateTime(9, 5);
                ((TimePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        idle();
        // Date and time are shown as day.month.year hours:minutes with zero padding, so 9:05
        // becomes 09:05.
        find(custom, TextView.class, "24.12.2025 09:05");

        // the system recreates the screen while a date dialog is open: the orphaned picker shows no dialog
        click(choose.get(0));
        // recreate destroys and rebuilds the activity while the picker is open; the dialog it
        // showed must not remain showing.
        controller.recreate();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void stepsLeadToMailPreviewAndSaveOffline() {
        open(null);
        // The Ms salutation is saved later by its code, ms.
        click(find(contact, RadioButton.class, "Ms"));
        TextView country = dropdown(contact, "Country");
        // Clicking the dropdown's parent container starts DropdownChoiceActivity for a result.
        click((View) country.getParent()); // the dropdown's choice screen, grouped by opt-groups
        IntentForResult request = shadowOf(lead).getNextStartedActivityForResult();
        // The chooser is built from the exact intent the lead screen started, so it gets the
        // dropdown's options.
        DropdownChoiceActivity chooser = Robolectric.buildActivity(DropdownChoiceActivity.class, request.intent).setup().get();
        find(chooser.findViewById(R.id.dropdown_list), TextView.class, "DACH");
        // One ListView per opt-group in tree order: the first holds the DACH countries, the second
        // the others.
        List<ListView> lists = all(chooser.findViewById(R.id.dropdown_list), ListView.class, null);
        assertEquals(List.of("Austria", "Germany", "Switzerland"), items(lists.get(0)));
        assertEquals(List.of("Other country", "United States"), items(lists.get(1)));
        // Position 2 of the first group is Switzerland, which is saved below by its code, ch.
        lists.get(0).performItemClick(null, 2, 2);
        // The chooser's own result code and intent are handed back as Android would deliver them.
        returnResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("Switzerland", country.getText().toString());

        type("Last name", "Example");
        type("Company", "Example Corp");
        type("E-mail", "erika@example.com");
        click(next);
        assertEquals(View.VISIBLE, custom.getVisibility());
        click(find(custom, CheckBox.class, "Product A"));
        click(find(custom, RadioButton.class, "Send an offer"));
        dragToEnd(find(custom, SeekBar.class, null)); // the slider's last value (mend: max was one past the list)
        // At the slider's end its label reads Hot, the value saved as rating.
        find(custom, TextView.class, "Hot");
        click(next);

        // After the custom step comes the choice of mail template.
        View templates = lead.findViewById(R.id.linearLayout_mailTemplate);
        assertEquals(View.VISIBLE, templates.getVisibility());
        click(find(templates, RadioButton.class, "Thank you for your visit (English)"));
        click(next);
        View preview = lead.findViewById(R.id.linearLayout_mailTemplatePreview);
        // The preview is not visible right after the click, so waitFor polls until it is.
        TestSupport.waitFor("mail preview", () -> preview.getVisibility() == View.VISIBLE);
        // Robolectric records the HTML last passed to loadDataWithBaseURL; the company typed on
        // the contact step must be filled into it.
        String html = shadowOf((WebView) lead.findViewById(R.id.webView_mailTemplatePreview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Example Corp"));

        // Continuing from the preview saves the lead and finishes the screen.
        click(next);
        assertTrue(lead.isFinishing());
        assertEquals("Lead saved.", ShadowToast.getTextOfLatestToast());
        LeadData saved = onlyUnsavedLead();
        // The name marks the lead as stored offline; leadFileNameAndJsonRoundTrip checks the full
        // pattern.
        assertTrue(saved.getFileName().startsWith("leadData_100_offline_"));
        // Only fields with a value are stored, so empty ones such as first name are absent; radio
        // and dropdown choices are stored by code (ms, ch), not by label.
        assertEquals(Map.of("salutation", "ms", "lastname", "Example", "company", "Example Corp", "email", "erika@example.com",
                "country", "ch"), saved.dataContact);
        // A checkbox list is stored as a JSON array string, a checkbox as the string true or
        // false, and the slider by its label.
        assertEquals(Map.of("interest", "[\"prodA\"]", "followUp", "offer", "rating", "Hot", "newsletter", "false"), saved.dataCustom);
        // The chosen mail template is stored by its id.
        assertEquals("21", saved.selectedMailTemplateId);
    }

    @Test
    public void savedLeadReopensWithItsValuesForEditing() throws Exception {
        open(null);
        // Values in stored form: codes for choices, a JSON array string for the checkbox list and
        // a dd.MM.yyyy date.
        HashMap<String, String> customValues = new HashMap<>(Map.of("interest", "[\"prodA\",\"service\"]", "industry", "it",
                "rating", "Warm", "followUp", "call", "newsletter", "true", "visitDate", "05.03.2025"));
        // Builds a stored lead as the lead list would find it, using the same constructor as
        // leadFileNameAndJsonRoundTrip.
        LeadData stored = new LeadData("1700000000", "1700000100", "", "",
                new HashMap<>(Map.of("salutation", "ms", "lastname", "Example", "country", "at")), customValues, "en", "100", "101", "7", "11", null);
        stored.setOwner("demo@example.com");
        // The portrait is a real JPEG in the cache directory, so whether it survives a discard can
        // be checked on disk.
        File photo = new File(lead.getCacheDir(), "Foto-stored.jpg");
        writeImage(Uri.fromFile(photo), 60, 40);
        stored.setPortraitUri(Uri.fromFile(photo).toString());
        // Stores the lead so that open can load it by its file name.
        session.saveLeadOffline(stored);
        // The first screen is destroyed before the stored lead is opened again.
        controller.destroy();

        open(stored.getFileName()); // discarding the reopened lead keeps the files it was stored with
        click(lead.findViewById(R.id.buttonmenu_top_button_cancel));
        // In the cancel dialog the positive button discards the lead; the negative one saves it
        // (see saveViaCancelDialog).
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        controller.destroy();
        // Discarding a reopened lead must not delete an attachment the stored lead refers to.
        assertTrue(photo.exists());

        open(stored.getFileName()); // as the lead list opens it for editing
        assertEquals("Example", text("Last name"));
        assertTrue(find(contact, RadioButton.class, "Ms").isChecked());
        // Stored codes are shown as labels: at as Austria, it as IT.
        assertEquals("Austria", dropdown(contact, "Country").getText().toString());
        assertTrue(find(custom, CheckBox.class, "Product A").isChecked());
        assertFalse(find(custom, CheckBox.class, "Product B").isChecked());
        assertTrue(find(custom, CheckBox.class, "Service contract").isChecked());
        assertEquals("IT", dropdown(custom, "Industry").getText().toString());
        // The slider shows the stored rating label.
        find(custom, TextView.class, "Warm");
        assertTrue(find(custom, RadioButton.class, "Call back").isChecked());
        assertTrue(find(custom, CheckBox.class, "Subscribe to the newsletter").isChecked());
        find(custom, TextView.class, "05.03.2025");

        type("Last name", "Changed");
        // Saving an edited lead overwrites its file: onlyUnsavedLead still finds exactly one lead,
        // under the same file name.
        LeadData again = saveViaCancelDialog();
        assertEquals("Changed", again.dataContact.get("lastname"));
        assertEquals(stored.getFileName(), again.getFileName());
        // Custom values untouched by the edit come back unchanged, including the date and both
        // checked options.
        assertEquals(customValues, again.dataCustom);
    }

    @Test
    public void requiredAndEmailChecksBlockTheNextStep() {
        open(null);
        click(next);
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertEquals("Please fill in all required fields.", ShadowToast.getTextOfLatestToast());
        // Each empty required field shows the error on its TextInputLayout.
        assertEquals("This field is required", field("Last name").getError().toString());
        assertEquals("This field is required", field("Company").getError().toString());

        type("Last name", "Example");
        type("Company", "Example Corp");
        // An address whose domain has no top-level part is rejected; the same address with .com
        // passes.
        type("E-mail", "erika@example");
        click(next);
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertEquals("This value is not well-formed", field("E-mail").getError().toString());

        type("E-mail", "erika@example.com");
        click(next);
        assertEquals(View.VISIBLE, custom.getVisibility());
        // The error is cleared once the value passes.
        assertNull(field("E-mail").getError());

        click(next); // the custom step's required checkbox list and radio list
        assertEquals(View.VISIBLE, custom.getVisibility());
        // For option lists the error is set on the options themselves; one checkbox and one radio
        // button are checked.
        assertEquals("This field is required", find(custom, CheckBox.class, "Product B").getError().toString());
        assertEquals("This field is required", find(custom, RadioButton.class, "Call back").getError().toString());
        click(find(custom, CheckBox.class, "Product B"));
        click(find(custom, RadioButton.class, "Call back"));
        click(next);
        // With both lists answered the form moves on to the mail template choice.
        assertEquals(View.VISIBLE, lead.findViewById(R.id.linearLayout_mailTemplate).getVisibility());
    }

    @Test
    public void spinnerErrorAndIconRecolouring() {
        open(null);
        // A ContainerSpinner built on its own, outside the form, with no attribute set.
        Utils.ContainerSpinner spinner = new Utils.ContainerSpinner(lead, null);
        spinner.setAdapter(new ArrayAdapter<>(lead, android.R.layout.simple_spinner_item, List.of("", "Small", "Large")));
        spinner.setSelection(2);
        // Measuring and laying out at 400 by 100 creates the selected item's view, which
        // getSelectedView returns below.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 400, 100);
        spinner.setError("This field is required");
        // The error ends up on the TextView of the selected item.
        assertEquals("This field is required", ((TextView) spinner.getSelectedView()).getError().toString());

        Bitmap icon = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLACK);
        // changeImageColor returns a bitmap of the same size with the colour applied; pixel (3,
        // 2), the bottom-right of the black 4 by 3 icon, comes out red.
        Bitmap red = Utils.changeImageColor(icon, Color.RED);
        assertEquals(List.of(4, 3, Color.RED), List.of(red.getWidth(), red.getHeight(), red.getPixel(3, 2)));
    }

    @Test
    public void scanButtonsAreInTheMenuOnlyOnTheFirstStep() {
        // Menu labels in button order: home, save, ticket scan, business-card scan.
        List<String> all = List.of("Home", "Save lead", "Scan ticket", "Scan business card");
        open(null);
        // Required fields are filled so that continue leaves the first step.
        type("Last name", "Example");
        type("Company", "Example Corp");
        assertEquals(all, menuButtonsShown());
        click(next);
        assertEquals(List.of("Home", "Save lead"), menuButtonsShown());
        // The data button returns to the first step, where both scan buttons are shown again.
        click(lead.findViewById(R.id.buttonmenu_top_button_data));
        assertEquals(all, menuButtonsShown());
        toggleMenu(); // the same with the menu closed when the step changes
        click(next);
        assertEquals(List.of("Home", "Save lead"), menuButtonsShown());
        controller.destroy();

        open("multi@example.com", "multi1234", null); // business-card module off
        type("Last name", "Example");
        type("Company", "Example Corp");
        // Without the module only the first three labels, up to the ticket scan, are shown.
        assertEquals(all.subList(0, 3), menuButtonsShown());
        click(next);
        click(lead.findViewById(R.id.buttonmenu_top_button_data));
        assertEquals(all.subList(0, 3), menuButtonsShown());
    }

    @Test
    public void leadFileNameAndJsonRoundTrip() throws Exception {
        TestSupport.server();
        // Quotes, an apostrophe, a non-ASCII letter, a newline and a JSON array string test
        // escaping in both JSON forms.
        HashMap<String, String> contact = new HashMap<>(Map.of("lastname", "O'Neil \"Jr\"", "city", "Köln"));
        HashMap<String, String> custom = new HashMap<>(Map.of("interest", "[\"prodA\",\"service\"]", "notes", "line 1\nline 2"));
        LeadData lead = new LeadData("1700000000", "1700000100", "21", "en", contact, custom, "en", "100", "101", "7", "11",
                new ArrayList<>(List.of("22de")));
        // The constructor appends its third and fourth arguments, 21 and en, to the given list,
        // giving 21en after 22de.
        assertEquals(List.of("22de", "21en"), lead.sentMailTemplates);
        lead.setGuestId("g-42");
        lead.setScannedBarcode("T\"1000");
        lead.setScanSuccess(true);
        lead.setScanInvalidTicket(true);
        lead.setPortraitUri("file:///cache/Foto-1.jpg");
        lead.setRecordedAudioUri("file:///cache/Audio-1.mp4");
        lead.setImageSignatureUri("file:///cache/Signature-1.png");
        lead.setImageSketchUri("file:///cache/Sketch-1.png");
        lead.setBusinesscardUri("file:///cache/Businesscard-1.jpg");
        lead.setOwner("demo@example.com");
        lead.setLeadType("quicklead");
        // The name joins leadData_, the eighth constructor argument, offline or online, and the
        // first argument, then .json.
        assertEquals("leadData_100_offline_1700000000.json", lead.getFileName());

        // Round trip through the offline JSON form.
        LeadData back = LeadData.generateFromString(lead.toJSONStringSaveOffline());
        for (Field field : LeadData.class.getDeclaredFields()) { // every value, flag and attachment
            // Reflection also reads private fields, so any LeadData field that
            // toJSONStringSaveOffline does not write, or generateFromString does not read back,
            // fails this loop.
            field.setAccessible(true);
            assertEquals(field.getName(), field.get(lead), field.get(back));
        }
        back.setSavedOnline(true);
        // Only the saved-online flag changes the middle part of the name.
        assertEquals("leadData_100_online_1700000000.json", back.getFileName());
        assertTrue(LeadData.generateFromString(back.toJSONStringSaveOffline()).isSavedOnline());

        JSONObject upload = (JSONObject) JSONValue.parse(lead.toJSONString()); // the upload form
        // dataContact is a nested object in the upload form, and the escaped quotes come back
        // intact.
        assertEquals("O'Neil \"Jr\"", upload.getJSONObject("dataContact").getString("lastname"));
        // In the upload form interest is a real JSON array of two codes, not the string stored
        // offline.
        assertEquals(2, upload.getJSONObject("dataCustom").getJSONArray("interest").size());
    }

    // job 9: ticket scan

    @Test
    public void ticketScanFillsTheContactFields() throws Exception {
        open(null);
        // The ticket button starts ScanActivity for a result.
        click(lead.findViewById(R.id.fab_scanticket));
        IntentForResult request = shadowOf(lead).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), request.intent.getComponent().getClassName());

        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();
        // The scanner's camera is a private field of DecoderActivity, so reflection is used to
        // reach it and feed it a frame.
        Field cameraField = DecoderActivity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(scanner);
        // The frame is built at the camera's preview size so its layout matches what the decoder
        // expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Robolectric's shadow camera delivers the NV21 frame holding the QR code as if it came
        // from the preview.
        shadowOf(camera).invokePreviewCallback(qrFrame("T1000", size.width, size.height));
        // waitFor polls until the scanner finishes with its result.
        TestSupport.waitFor("decoded code", scanner::isFinishing);
        assertEquals("T1000", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));

        // The decoded code goes back to the lead screen, which then asks the server about it.
        returnResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        TextView ticket = lead.findViewById(R.id.scanned_barcode_textview);
        // The answer is not there right after the return, so the label is polled until it shows
        // the validity.
        TestSupport.waitFor("ticket answer", () -> ticket.getText().toString().contains("valid"));
        assertEquals("Ticket: T1000 (valid)", ticket.getText().toString());
        // A valid ticket fills names, company and salutation from the server's answer.
        assertEquals("Erika", text("First name"));
        assertEquals("Example", text("Last name"));
        assertEquals("Example Corp", text("Company"));
        assertTrue(find(contact, RadioButton.class, "Ms").isChecked());
    }

    @Test
    public void invalidTicketIsMarkedAndOfflineTicketIsKeptForLater() {
        open(null);
        TextView ticket = lead.findViewById(R.id.scanned_barcode_textview);
        // scanned skips the scanner and returns this code directly.
        scanned("T511");
        TestSupport.waitFor("ticket answer", () -> ticket.getText().toString().contains("invalid"));
        assertEquals("Ticket: T511 (invalid!)", ticket.getText().toString());
        // An invalid ticket leaves the fields empty and shows a not-found message.
        assertEquals("Ticket not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", text("Last name"));

        // With no active network the device counts as offline.
        shadowOf(lead.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Request count before the offline scan, to show that it sends none.
        int requests = TestSupport.server().requests().size();
        scanned("T1001");
        // Offline the ticket is shown with no validity mark.
        assertEquals("Ticket: T1001", ticket.getText().toString());
        assertEquals(lead.getString(R.string.device_offline_barcode_notice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(requests, TestSupport.server().requests().size());
        LeadData saved = saveViaCancelDialog();
        assertEquals("T1001", saved.getScannedBarcode());
        // The code is stored with the lead and its scan-success flag stays false.
        assertFalse(saved.isScanSuccess());
    }

    // job 10: business card

    @Test
    public void businessCardResultFillsTheFieldsAndShowsTheCard() throws Exception {
        open(null);
        // The card button starts CameraScanActivity, with the photo's target in EXTRA_OUTPUT.
        click(lead.findViewById(R.id.fab_scanbusinesscard));
        IntentForResult request = shadowOf(lead).getNextStartedActivityForResult();
        assertEquals(CameraScanActivity.class.getName(), request.intent.getComponent().getClassName());
        String path = ((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Writes a 400 by 240 JPEG at that path, where the scanner saves the card photo.
        writeImage(Uri.fromFile(new File(path)), 400, 240);

        HashMap<String, String> resultMap = new HashMap<>(Map.of("lastname", "Muster", "company", "Muster GmbH", "email", "max@muster.example"));
        // The result carries the recognised fields as a map keyed by field name, plus the photo's
        // path.
        returnResult(request, Activity.RESULT_OK, new Intent().putExtra("resultMap", resultMap).putExtra("savePath", path));
        assertEquals("Muster", text("Last name"));
        assertEquals("Muster GmbH", text("Company"));
        assertEquals("max@muster.example", text("E-mail"));
        // The card image is the contact step's first child.
        ImageView card = (ImageView) ((ViewGroup) contact).getChildAt(0);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card is shown at its file's width of 400.
        assertEquals(400, card.getDrawable().getIntrinsicWidth());
        // The saved lead keeps the card as a file URI of the returned path.
        assertEquals("file://" + path, saveViaCancelDialog().getBusinesscardUri());
    }

    @Test
    public void cameraScanReadsTheCardPhoto() throws Exception {
        TestSupport.server();
        // CameraScanActivity shares the photo through FileProvider, whose cached roots must match
        // this test's cache directory.
        freshFileProvider();
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        CameraScanActivity scan = Robolectric.buildActivity(CameraScanActivity.class,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(card))).setup().get();
        // On setup the activity starts the camera app with an image-capture intent.
        IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app gets a FileProvider content URI, which must point at the file named in
        // EXTRA_OUTPUT.
        assertEquals("content", target.getScheme());
        assertEquals(card, fileBehind(target));
        Bitmap photo = Bitmap.createBitmap(1200, 700, Bitmap.Config.ARGB_8888); // the camera app's photo of the card
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(56);
        String[] lines = {"Erika Example", "Example Trading GmbH", "erika@example.com", "Tel +49 30 1234567"};
        // Four lines at 56 px, 140 px apart from y 130: baselines at 130, 270, 410 and 550.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60, 130 + i * 140, paint);
        try (OutputStream out = new FileOutputStream(card)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The camera app reports success; text recognition then reads the file.
        shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // waitFor polls until the activity finishes with its result.
        TestSupport.waitFor("text recognition", scan::isFinishing);
        Intent result = shadowOf(scan).getResultIntent();
        // The recognised lines are split into fields: the name into first and last name, and the
        // phone without its Tel prefix.
        assertEquals(Map.of("email", "erika@example.com", "phone", "+49 30 1234567", "company", "Example Trading GmbH",
                "firstname", "Erika", "lastname", "Example"), result.getSerializableExtra("resultMap"));
        // The photo's path is returned so the lead can keep the card image.
        assertEquals(card.getAbsolutePath(), result.getStringExtra("savePath"));
    }

    // jobs 11 to 14: attachments

    @Test
    public void portraitPhotosAreStackedIntoOneImage() throws Exception {
        open(null);
        type("Last name", "Example");
        // Take photo in the popup starts the camera app with an output URI.
        IntentForResult first = fromMenu("Take photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, first.intent.getAction());
        // Writes the photo at the URI the camera app was given.
        writeImage(first.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 600, 400);
        returnResult(first, Activity.RESULT_OK, null);
        assertEquals("Photo added.", ShadowToast.getTextOfLatestToast());
        answer(DialogInterface.BUTTON_POSITIVE); // another photo

        // Answering yes starts the camera again for the next photo.
        IntentForResult second = shadowOf(lead).getNextStartedActivityForResult();
        writeImage(second.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 600, 300);
        returnResult(second, Activity.RESULT_OK, null);
        answer(DialogInterface.BUTTON_NEGATIVE); // no more

        // one image of both photos, each scaled to 1200 wide; Robolectric's MediaStore.getBitmap
        // reads every photo as 100 x 100, so each becomes 1200 x 1200
        Bitmap stacked = decode(Uri.parse(saveViaCancelDialog().getPortraitUri()).getPath());
        assertEquals(1200, stacked.getWidth());
        assertEquals(2 * 1200, stacked.getHeight());
    }

    @Test
    public void cancelledSecondPhotoKeepsTheFirst() throws Exception {
        open(null);
        type("Last name", "Example");
        IntentForResult first = fromMenu("Take photo");
        // Target of the first photo, compared with the saved portrait below.
        Uri photo = first.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(photo, 600, 400);
        returnResult(first, Activity.RESULT_OK, null);
        answer(DialogInterface.BUTTON_POSITIVE); // another photo
        // The second camera run is cancelled.
        returnResult(shadowOf(lead).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        // The saved portrait is the first photo's own file, not a stacked image.
        assertEquals(fileBehind(photo).getPath(), Uri.parse(saveViaCancelDialog().getPortraitUri()).getPath());
    }

    @Test
    public void audioNoteIsRecordedAndKept() {
        open(null);
        type("Last name", "Example");
        IntentForResult request = fromMenu("Record audio");
        // The recorder is built from the intent the menu started, which names the output file in
        // fileuri.
        AudioRecordActivity recorder = Robolectric.buildActivity(AudioRecordActivity.class, request.intent).setup().get();
        TextView status = recorder.findViewById(R.id.audio_record_status);
        // Record, stop, save: each step's status text is checked before the next one.
        click(recorder.findViewById(R.id.audio_record_record_button));
        assertEquals("Recording…", status.getText().toString());
        click(recorder.findViewById(R.id.audio_record_stop_button));
        assertEquals("Recording finished. Save it, or record again.", status.getText().toString());
        click(recorder.findViewById(R.id.audio_record_save_button));
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // The result is returned with no data; the saved path below equals the fileuri the intent
        // carried.
        returnResult(request, Activity.RESULT_OK, null);
        assertEquals("Audio note added.", ShadowToast.getTextOfLatestToast());
        assertEquals(request.intent.getStringExtra("fileuri"), Uri.parse(saveViaCancelDialog().getRecordedAudioUri()).getPath());
    }

    @Test
    public void signatureAndSketchAreDrawnAndKept() {
        open(null);
        type("Last name", "Example");
        // draw returns the signaturePath extra of the intent, where the pad saved its PNG.
        String signature = draw(fromMenu("Signature"), "signaturePath");
        assertEquals("Signature added.", ShadowToast.getTextOfLatestToast());
        // The sketch uses the same drawing screen with the sketchPath extra.
        String sketch = draw(fromMenu("Sketch"), "sketchPath");
        assertEquals("Sketch added.", ShadowToast.getTextOfLatestToast());
        LeadData saved = saveViaCancelDialog();
        assertEquals(signature, Uri.parse(saved.getImageSignatureUri()).getPath());
        assertEquals(sketch, Uri.parse(saved.getImageSketchUri()).getPath());
    }

    @Test
    public void attachmentIsDeletedFromThePopupMenu() {
        open(null);
        type("Last name", "Example");
        // No delete entry while there is no audio.
        assertFalse(items(popupList()).contains("Delete audio"));
        IntentForResult request = fromMenu("Record audio");
        // The recorder is not run here; only its result is returned.
        File audio = new File(request.intent.getStringExtra("fileuri"));
        returnResult(request, Activity.RESULT_OK, null);
        assertTrue(audio.exists());
        assertTrue(items(popupList()).contains("Delete audio"));
        // Only an attachment that exists gets a delete entry.
        assertFalse(items(popupList()).contains("Delete photo"));

        // The entry starts no activity, so fromMenu returns null here.
        fromMenu("Delete audio");
        assertEquals("Audio note deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(audio.exists());
        assertFalse(items(popupList()).contains("Delete audio"));
        // The saved lead's audio URI is empty after the delete.
        assertEquals("", saveViaCancelDialog().getRecordedAudioUri());
    }

    // helpers

    private void open(String leadDataFilename) {
        // Opens a new lead, or the stored lead with this file name, as the demo user.
        open("demo@example.com", "demo1234", leadDataFilename);
    }

    /** Logs in (once per user), lets the main menu load the lead forms, opens form 11 as the template chooser does. */
    private void open(String user, String password, String leadDataFilename) {
        // Logs in again only for a different user, starting TestSupport.server() before the login.
        if (session == null || !user.equals(session.getLastUsername())) {
            TestSupport.server();
            session = TestSupport.loggedIn(user, password, "101");
        }
        // The activities share files through FileProvider, so its static roots are cleared before
        // each screen is built.
        freshFileProvider();
        // Gives every source default media info so the shadow MediaPlayer accepts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Granted before the screens start, so the camera and audio screens find both permissions
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Forms arrive through the main menu; it is opened only while form 11 is not yet in the
        // session.
        if (session.getLeadFormById("11", "en") == null) {
            Robolectric.buildActivity(MainmenuActivity.class).setup();
            TestSupport.waitFor("lead forms", () -> session.getLeadFormById("11", "en") != null);
        }
        // The extras a template chooser sends: form id and language.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewLeadActivity.class)
                .putExtra("chosenTemplateId", "11").putExtra("chosenTemplateLanguage", "en");
        if (leadDataFilename != null) intent.putExtra("leadDataFilename", leadDataFilename);
        // visible attaches the window, so views are laid out and take clicks and touch events.
        controller = Robolectric.buildActivity(NewLeadActivity.class, intent).setup().visible();
        lead = controller.get();
        contact = lead.findViewById(R.id.linearLayout_contact);
        custom = lead.findViewById(R.id.linearLayout_custom);
        next = lead.findViewById(R.id.buttonmenu_top_button_continue);
        // Runs posted start-up work before the tests look at the views.
        idle();
    }

    /** FileProvider keeps its roots in a static cache, which would still hold an earlier test's data directory. */
    private static void freshFileProvider() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than leaving stale roots.
            throw new AssertionError(e);
        }
    }

    /** The file behind a file Uri or a FileProvider Uri of the cache directory (what the camera app writes to). */
    private static File fileBehind(Uri uri) {
        // A file URI maps straight to its path.
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        // FileProvider URIs of the cache root have the path /cache/name; the assertion rejects any
        // other root or a subdirectory.
        assertEquals("/cache/" + uri.getLastPathSegment(), uri.getPath());
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
    }

    /**
     * Writes a grey JPEG of this size at the file behind a file or FileProvider URI.
     */
    private static void writeImage(Uri target, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(fileBehind(target))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * decodeStream returns null for data that is no image; a read error fails the test.
     */
    private static Bitmap decode(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs main-looper tasks due within one second of simulated time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(View view) {
        // Each click is followed by idle, so posted effects such as dialogs and toasts appear
        // before the next assertion.
        view.performClick();
        idle();
    }

    private TextInputLayout field(String hint) {
        // Searches the whole window by hint; the first match wins, so hints must be unique.
        for (TextInputLayout input : all(lead.getWindow().getDecorView(), TextInputLayout.class, null))
            if (hint.equals(String.valueOf(input.getHint()))) return input;
        throw new AssertionError("no field " + hint);
    }

    private String text(String hint) {
        return field(hint).getEditText().getText().toString();
    }

    private void type(String hint, String text) {
        // Sets the text directly, without key events.
        field(hint).getEditText().setText(text);
    }

    private static List<String> hints(View root) {
        return all(root, TextInputLayout.class, null).stream().map(input -> String.valueOf(input.getHint())).toList();
    }

    private static TextView dropdown(View root, String label) {
        // Dropdowns are TextViews that carry their label as hint.
        for (TextView view : all(root, TextView.class, null)) if (label.equals(String.valueOf(view.getHint()))) return view;
        throw new AssertionError("no dropdown " + label);
    }

    private static List<String> items(ListView list) {
        // Items are turned into strings with String.valueOf, so a null item reads as null.
        return IntStream.range(0, list.getCount()).mapToObj(i -> String.valueOf(list.getItemAtPosition(i))).toList();
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        List<T> found = all(root, type, text);
        // Returns the first match in depth-first order; none fails the test.
        if (found.isEmpty()) throw new AssertionError("no " + type.getSimpleName() + " " + text);
        return found.get(0);
    }

    /** Views of the type (with that text, when given) in the tree, in order. */
    private static <T extends View> List<T> all(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        // With a text given, only TextViews whose text equals it match, so buttons and checkboxes
        // are matched by label.
        if (type.isInstance(root) && (text == null || (root instanceof TextView && text.equals(((TextView) root).getText().toString()))))
            found.add(type.cast(root));
        // Children follow their parent in index order, so the list is in pre-order.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type, text));
        return found;
    }

    /** Hands back the started activity's answer as Android does: the lead screen stops, gets the result, resumes. */
    private void returnResult(IntentForResult request, int resultCode, Intent data) {
        // Pause and stop come first, giving the order Android uses: stopped, then the result, then
        // restart and resume.
        controller.pause().stop();
        // The request's intent tells which started activity the result answers.
        shadowOf(lead).receiveResult(request.intent, resultCode, data);
        controller.restart().resume();
        idle();
    }

    /** The ticket scanner started from the lead screen returned this code. */
    private void scanned(String code) {
        // The scanner never runs; its result carries the code under SCAN_RESULT.
        click(lead.findViewById(R.id.fab_scanticket));
        returnResult(shadowOf(lead).getNextStartedActivityForResult(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    private static void answerDate(int year, int month, int day) {
        // The latest dialog must be the date picker; any other type fails the cast.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the another-photo question is answered here; any other message fails.
        assertEquals("Add another photo?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Leaves the lead with the top cancel button, answers "Save", and returns the one stored lead. */
    private LeadData saveViaCancelDialog() {
        click(lead.findViewById(R.id.buttonmenu_top_button_cancel));
        // In the cancel dialog Save is the negative button.
        Button save = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Save", save.getText().toString());
        click(save);
        assertTrue(lead.isFinishing());
        return onlyUnsavedLead();
    }

    private LeadData onlyUnsavedLead() {
        List<LeadData> leads = session.getUnsavedLeads();
        // Any count other than one fails, so a save that added a second file would show up here.
        assertEquals(1, leads.size());
        return leads.get(0);
    }

    /** Drags the slider's thumb from its start to its right end. */
    private static void dragToEnd(SeekBar slider) {
        // Touches run along the vertical middle from x 5 through the midpoint to the last pixel; a
        // 400-wide slider gives 5, 199.5 and 399.
        float y = slider.getHeight() / 2f, end = slider.getWidth() - 1;
        long t = SystemClock.uptimeMillis();
        // All events share the down time t, with event times 50 ms apart.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, end, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, end, y, 0));
        idle();
    }

    /** Picks the popup menu entry with this title; returns the activity it started for a result, if any. */
    private IntentForResult fromMenu(String title) {
        // Opens the popup again on every call, so the entries are current.
        ListView list = popupList();
        int i = items(list).indexOf(title);
        assertTrue("no menu entry " + title, i >= 0);
        // performItemClick gets the index as both position and id.
        list.performItemClick(null, i, i);
        idle();
        // Null when the entry started no activity.
        return shadowOf(lead).getNextStartedActivityForResult();
    }

    private ListView popupList() {
        // The popup opens from the More button.
        click(find(lead.getWindow().getDecorView(), Button.class, "More"));
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is its own window; the last root view the window manager holds contains its
        // list.
        return all(windows.get(windows.size() - 1), ListView.class, null).get(0);
    }

    /** Opens the FAB menu as the user would and returns the labels of the buttons it shows. */
    private List<String> menuButtonsShown() {
        // Opens the menu only if it is closed, so a second call does not close it.
        if (!((FloatingActionMenu) lead.findViewById(R.id.fab_menu)).isOpened()) toggleMenu();
        List<String> shown = new ArrayList<>();
        // Fixed order of the four buttons; only visible ones are listed, by label.
        for (int id : new int[] {R.id.fab_home, R.id.fab_save, R.id.fab_scanticket, R.id.fab_scanbusinesscard}) {
            FloatingActionButton button = lead.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) shown.add(button.getLabelText());
        }
        return shown;
    }

    /** Taps the FAB menu's own button. */
    private void toggleMenu() {
        ViewGroup menu = lead.findViewById(R.id.fab_menu);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) click(menu.getChildAt(i));
    }

    /** Draws a stroke on the signature screen this request started, saves it, hands the result back; the PNG's path. */
    private String draw(IntentForResult request, String extra) {
        // visible is needed so the pad is laid out and gets touches.
        CaptureSignatureActivity pad = Robolectric.buildActivity(CaptureSignatureActivity.class, request.intent).setup().visible().get();
        View view = pad.findViewById(R.id.capture_signature_view);
        long t = SystemClock.uptimeMillis();
        // One stroke from (20, 20) through (120, 60) to (200, 90).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 90, 0));
        click(pad.findViewById(R.id.capture_signature_save_button));
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        String path = request.intent.getStringExtra(extra);
        // The saved PNG must be black at (120, 60), a point the stroke passes through.
        assertEquals(Color.BLACK, decode(path).getPixel(120, 60));
        returnResult(request, Activity.RESULT_OK, null);
        return path;
    }

    /** A camera preview frame (NV21) showing the code as a QR code in its middle. */
    private static byte[] qrFrame(String code, int width, int height) throws Exception {
        // The code is rendered as a 300 by 300 bit matrix, so the frame must be at least that size
        // both ways.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full luma plane then a chroma plane of half its size: width * height * 3 / 2
        // bytes, 460800 for 640 by 480.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 255 is white.
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // Chroma 128 is neutral, so the frame has no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Centres the code: for 640 by 480, left is 170 and top is 90.
        int left = (width - 300) / 2, top = (height - 300) / 2;
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (matrix.get(x, y)) frame[(top + y) * width + left + x] = 0;
        return frame;
    }
}
