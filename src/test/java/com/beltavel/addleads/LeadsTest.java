/*
 * Robolectric tests that drive the lead flows end to end against the StubServer that setUp gets
 * from TestSupport.server(). They cover scanning a speed-lead QR code fed in as a camera preview
 * frame, keeping leads offline, syncing them up with attachments, and cloud business-card
 * recognition through AbbyInstance. Most tests log in through TestSupport and then read results
 * from toasts, alert dialogs, the session's unsaved and saved lead lists, and the server's
 * recorded request paths and received leads. A test takes a count of requests or leads before it
 * acts, so since() and uploadedSince() see only what that action caused.
 */
package com.beltavel.addleads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.beltavel.addleads.abby.AbbyInstance;
import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.stubserver.StubServer;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.SessionHandler.RequestType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jwetherell.quick_response_code.DecoderActivity;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/** Speed leads (job 15), uploading stored leads (job 16) and cloud card recognition (job 21). */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
    /**
     * Login used by formsLoaded and the sync tests, always together with instance 101.
     */
    static final String USER = "demo@example.com", PASSWORD = "demo1234";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set again in setUp before every test; since() and uploadedSince() read its recorded request
     * paths and received leads.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /**
     * Online scan of ticket T1000: the success dialog shows the person and company from the ticket
     * lookup, and the stored lead is a Quicklead whose contact holds the ticket's last name and
     * company.
     */
    @Test
    public void speedLeadScanIsSavedWithTicketData() throws Exception {
        SessionHandler session = formsLoaded();
        ScanSpeedleadActivity scanner = scanner();
        scan(scanner, "T1000");
        assertEquals("Speed lead saved.\n\nMs Example, Example Corp", successMessage());
        LeadData lead = storedLead(session, "T1000");
        assertEquals("Quicklead", lead.leadType);
        assertEquals("Example", lead.dataContact.get("lastname"));
        assertEquals("Example Corp", lead.dataContact.get("company"));
    }

    /**
     * With no network, a scan is kept with only its barcode and no scanTicket request is made;
     * scanning the same code again shows a toast and stores nothing more.
     */
    @Test
    public void speedLeadOfflineKeepsBarcodeAndDuplicateIsRefused() throws Exception {
        SessionHandler session = formsLoaded();
        // A null active network makes the ConnectivityManager report that the device is offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ScanSpeedleadActivity scanner = scanner();
        // Taken before the scan, so since(mark) holds only the requests this scan caused.
        int mark = server.requests().size();
        scan(scanner, "T1001");
        assertEquals("Speed lead saved.\n\nBarcode: T1001", successMessage());
        assertTrue(storedLead(session, "T1001").dataContact.isEmpty());
        assertFalse(since(mark).contains("/leadsApi/scanTicket/"));

        scan(scanner, "T1001");
        TestSupport.waitFor("duplicate note", () -> ShadowToast.showedToast("A lead with this barcode already exists."));
        // Still one lead, so the second scan of T1001 was refused, not stored.
        assertEquals(1, session.getUnsavedLeads().size());
    }

    /**
     * A stored lead with a photo, a signature and an audio file goes up in one sync; afterwards
     * the lead is marked as uploaded locally and its attachment files are gone.
     */
    @Test
    public void syncUploadsStoredLeadWithAttachments() throws Exception {
        SessionHandler session = TestSupport.loggedIn(USER, PASSWORD, "101");
        // Form 11; the time 1_700_000_100 becomes the string "1700000100" for the lead's first two
        // constructor arguments.
        LeadData lead = lead(session, "11", "Upload Co", "Filer", 1_700_000_100L);
        File photo = image("Foto.jpg", "jpg"), signature = image("Signature.png", "png");
        File audio = new File(app.getCacheDir(), "Audio.mp4");
        // 1234 zero bytes, so the size the server records for the audio part can be checked
        // exactly below.
        Files.write(audio.toPath(), new byte[1234]);
        lead.setPortraitUri(Uri.fromFile(photo).toString());
        lead.setImageSignatureUri(Uri.fromFile(signature).toString());
        lead.setRecordedAudioUri(Uri.fromFile(audio).toString());
        session.saveLeadOffline(lead);
        // The server's lead count before the sync, so uploadedSince looks only at leads received
        // afterwards.
        int before = server.leads().size();

        // syncAllLeads returns how many requests it started; one stored lead gives 1.
        assertEquals(1, session.syncAllLeads(session));
        TestSupport.waitFor("upload note", () -> ShadowToast.showedToast("Uploaded lead \"Upload Co - Filer\""));
        Map<String, Object> stored = uploadedSince(before, "Filer");
        assertEquals("Upload Co", contact(stored).get("company"));
        assertEquals("11", stored.get("leadFormId"));
        // Collects the form field name of each uploaded file part and checks that the audio part's
        // size is the 1234 bytes written above.
        List<String> fields = new ArrayList<>();
        for (Object f : (List<?>) stored.get("files")) {
            fields.add((String) ((Map<?, ?>) f).get("field"));
            if ("files[audioFile]".equals(((Map<?, ?>) f).get("field")))
                assertEquals(1234L, ((Map<?, ?>) f).get("size"));
        }
        // Compared as a set, so the order in which the parts were sent does not matter.
        assertEquals(Set.of("files[audioFile]", "files[image]", "files[imageSignature]"), new HashSet<>(fields));
        LeadData local = session.getSavedLeads().get(0);
        // The local copy now sits in the saved list and carries the guestId that the server
        // stored.
        assertEquals(stored.get("guestId"), local.getGuestId());
        assertTrue(session.getUnsavedLeads().isEmpty());
        assertFalse(photo.exists() || signature.exists() || audio.exists());
    }

    /**
     * Form 99 makes the server refuse the upload; the refusal appears in a toast, and the lead
     * stays in the unsaved list.
     */
    @Test
    public void failedUploadIsNotedAndLeadStaysOnDevice() {
        SessionHandler session = TestSupport.loggedIn(USER, PASSWORD, "101");
        session.saveLeadOffline(lead(session, "99", "Nowhere Co", "Lost", 1_700_000_200L));
        session.syncAllLeads(session);
        TestSupport.waitFor("failure note", () -> ShadowToast.showedToast(
                "Upload failed for \"Nowhere Co - Lost\":  Template does not exist."));
        assertEquals(1, session.getUnsavedLeads().size());
        assertTrue(session.getSavedLeads().isEmpty());

        // an answer that is no JSON gives an empty message, to the lookup and to the upload
        LeadData lead = session.getUnsavedLeads().get(0);
        // Calling the session's callback directly, with no request behind it, hands an empty
        // answer to each request type in turn.
        session.onTaskCompleted(RequestType.getBarcodeData, "", lead);
        session.onTaskCompleted(RequestType.saveLead, "", lead);
        assertEquals("Upload failed for \"Nowhere Co - Lost\": ", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Three barcode-only leads. T1001 resolves, T511 comes back as an invalid ticket, and T517
     * stays pending. Only T1001 is uploaded, after its lookup, and the position typed for it is
     * kept next to the ticket data.
     */
    @Test
    public void syncLooksUpBarcodesBeforeUploadAndKeepsItsWindow() {
        SessionHandler session = formsLoaded(); // the main menu has just synchronised
        LeadData typed = barcodeLead(session, "T1001", 1_700_000_301L);
        typed.dataContact.put("position", "Buyer"); // typed by hand, the ticket lacks it
        session.saveLeadOffline(typed);
        session.saveLeadOffline(barcodeLead(session, "T511", 1_700_000_302L));
        session.saveLeadOffline(barcodeLead(session, "T517", 1_700_000_303L));
        assertEquals("a sync within the window starts nothing", 0, session.syncAllLeads(session));

        // Marks taken after the refused sync, so the lists below hold only this sync's requests
        // and leads.
        int mark = server.requests().size(), before = server.leads().size();
        // Registered before the sync starts, so it sees every request that this sync queues.
        BooleanSupplier settled = allAnswered();
        int[] started = new int[1];
        // Retries until syncAllLeads starts something, that is, until the window has passed; the
        // count goes into an array element because the lambda cannot assign a local variable.
        TestSupport.waitFor("end of the sync window", () -> (started[0] = session.syncAllLeads(session)) > 0);
        // Three started requests: one for each stored lead.
        assertEquals(3, started[0]);
        TestSupport.waitFor("answers", settled);
        Map<String, Object> sample = contact(uploadedSince(before, "Sample"));
        assertEquals("Sample Ltd", sample.get("company"));
        assertEquals("Buyer", sample.get("position"));
        List<String> calls = since(mark);
        // The whole list is the failure message, so the actual order shows if the lookup did not
        // come before the upload.
        assertTrue(calls.toString(), calls.indexOf("/leadsApi/scanTicket/") < calls.indexOf("/leadsApi/saveLead/"));
        assertEquals(1, Collections.frequency(calls, "/leadsApi/saveLead/"));
        LeadData invalid = storedLead(session, "T511"), pending = storedLead(session, "T517");
        // The invalid ticket gets the placeholder last name "NN", is marked as scanned and
        // invalid, but is not uploaded yet.
        assertEquals("NN", invalid.dataContact.get("lastname"));
        assertTrue(invalid.isScanSuccess() && invalid.isScanInvalidTicket() && !invalid.isSavedOnline());
        assertFalse(pending.isScanSuccess() || pending.isScanInvalidTicket() || pending.isSavedOnline());

        // The app starts again: the invalid ticket goes up under placeholder names, 517 is asked again.
        TestSupport.server();
        // The session obtained again stands for the restarted app: T511 and T517 are still not
        // uploaded, so the sync below starts two requests.
        SessionHandler restarted = SessionHandler.getInstance(app);
        int mark2 = server.requests().size();
        settled = allAnswered();
        // Two: the upload of T511 and a new lookup for T517.
        assertEquals(2, restarted.syncAllLeads(restarted));
        TestSupport.waitFor("answers after the restart", settled);
        // The placeholder also fills the first name of the uploaded invalid ticket.
        assertEquals("NN", contact(uploadedSince(before, "NN")).get("firstname"));
        // Sorted, because the two requests may reach the server in either order.
        assertEquals(List.of("/leadsApi/saveLead/", "/leadsApi/scanTicket/"), since(mark2).stream().sorted().toList());
        assertFalse(storedLead(restarted, "T517").isSavedOnline());
    }

    /**
     * Draws a 1200 by 600 white card with three lines of black text, saves it as JPEG and hands
     * its path to recognition; the recognized text comes back under
     * processBusinessCardCloudResult. The same file filled with bytes that are not an image then
     * ends in a failure under processBusinessCardCloudStatus.
     */
    @Test
    public void cloudRecognitionHandsCardTextToTheCaller() throws Exception {
        SessionHandler.getInstance(app);
        File card = new File(app.getCacheDir(), "card.jpg");
        BufferedImage image = new BufferedImage(1200, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1200, 600);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
        g.drawString("Erika Example", 80, 150);
        g.drawString("Example Corp", 80, 300);
        g.drawString("erika@example.com", 80, 450);
        g.dispose();
        ImageIO.write(image, "jpg", card);

        // Slot 0 holds the reported request type and slot 1 the message; an array lets the
        // listener lambda write them.
        Object[] answer = new Object[2];
        AbbyInstance.getInstance().recognizeBusinesscardFromImage(app,
                (task, message, extra) -> { answer[0] = task; answer[1] = message; }, card.getPath());
        TestSupport.waitFor("recognition result", () -> answer[0] != null);
        // The message is the failure text, so the service's answer shows when the type is wrong.
        assertEquals(String.valueOf(answer[1]), RequestType.processBusinessCardCloudResult, answer[0]);
        assertTrue((String) answer[1], ((String) answer[1]).contains("Example Corp"));
        assertTrue((String) answer[1], ((String) answer[1]).contains("erika@example.com"));

        // a card the service cannot read ends the polling with an error for the caller
        Files.write(card.toPath(), "no image".getBytes());
        // Cleared, so the wait below ends only on the second recognition's callback.
        answer[0] = null;
        AbbyInstance.getInstance().recognizeBusinesscardFromImage(app,
                (task, message, extra) -> { answer[0] = task; answer[1] = message; }, card.getPath());
        TestSupport.waitFor("recognition failure", () -> answer[0] != null);
        assertEquals(RequestType.processBusinessCardCloudStatus, answer[0]);
        assertEquals("failed: ProcessingFailed", answer[1]);
    }

    // ----- helpers

    /** Logs in and opens the main menu, which downloads the lead forms (and syncs stored leads). */
    static SessionHandler formsLoaded() {
        SessionHandler session = TestSupport.loggedIn(USER, PASSWORD, "101");
        openMainMenu(session);
        return session;
    }

    static void openMainMenu(SessionHandler session) {
        // Every media source reports a 1000 ms duration and no preparation delay, so any media the
        // main menu opens can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildActivity(MainmenuActivity.class).setup();
        // Form 12 in English appearing in the session marks the end of the form download; the
        // speed-lead tests scan into that form.
        TestSupport.waitFor("lead forms", () -> session.getLeadFormById("12", "en") != null);
    }

    /**
     * An offline lead with only company and last name in its contact; the time string fills the
     * first two constructor arguments, and instance, event and data version come from the session.
     */
    static LeadData lead(SessionHandler session, String formId, String company, String lastname, long time) {
        HashMap<String, String> contact = new HashMap<>();
        contact.put("company", company);
        contact.put("lastname", lastname);
        LeadData lead = new LeadData("" + time, "" + time, "", "", contact, null, "en", session.getInstanceId(),
                session.getEventId(), session.getDataVersion(), formId, null);
        lead.setOwner(session.getLastUsername());
        return lead;
    }

    /**
     * A Quicklead for form 12 with no contact and only a scanned barcode, the shape that the sync
     * must look up before uploading.
     */
    static LeadData barcodeLead(SessionHandler session, String barcode, long time) {
        LeadData lead = new LeadData("" + time, "" + time, "", "", null, null, "en", session.getInstanceId(),
                session.getEventId(), session.getDataVersion(), "12", null);
        lead.setScannedBarcode(barcode);
        lead.leadType = "Quicklead";
        lead.setOwner(session.getLastUsername());
        return lead;
    }

    /** True once every request queued on the session's queue from now on has been answered and handled. */
    private static BooleanSupplier allAnswered() {
        Set<Request<?>> open = ConcurrentHashMap.newKeySet();
        // Queued adds a request and finished removes it; the set is concurrent because these
        // events may come from Volley's threads as well as the test thread.
        SessionHandler.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) open.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) open.remove(request);
        });
        // Also true before anything is queued, so callers start their requests before they wait on
        // it.
        return open::isEmpty;
    }

    private ScanSpeedleadActivity scanner() {
        // Template 12 in English, the form that formsLoaded waited for.
        Intent intent = new Intent(app, ScanSpeedleadActivity.class)
                .putExtra("chosenTemplateId", "12").putExtra("chosenTemplateLanguage", "en");
        return Robolectric.buildActivity(ScanSpeedleadActivity.class, intent).setup().get();
    }

    /** Shows the code to the scanner's camera: an NV21 preview frame with the QR code in its middle. */
    private static void scan(ScanSpeedleadActivity scanner, String code) throws Exception {
        // DecoderActivity keeps its camera in a private field, which is read from the scanner
        // through reflection.
        Field field = DecoderActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        // NV21 layout: width times height luma bytes followed by half as many chroma bytes; for
        // 640 by 480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma; the loop below overwrites only the luma part.
        Arrays.fill(frame, (byte) 128);
        // Centres the 240 by 240 code; for example, a width of 640 gives left = (640 - 240) / 2 =
        // 200.
        int left = (size.width - 240) / 2, top = (size.height - 240) / 2;
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && y >= top && x < left + 240 && y < top + 240 && qr.get(x - left, y - top);
                // Dark modules get luma 0 and everything else 255, so the code sits on a white
                // field.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        // Hands the frame to the activity's preview callback as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static String successMessage() {
        // ProgressDialog extends AlertDialog, so the wait skips one that may show while saving and
        // ends only on a result dialog.
        TestSupport.waitFor("success dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    /** The one lead on the device (offline or uploaded) with this barcode. */
    private static LeadData storedLead(SessionHandler session, String barcode) {
        // Both lists are searched and exactly one match is required, so a duplicate or a missing
        // lead fails the test.
        List<LeadData> all = new ArrayList<>(session.getUnsavedLeads());
        all.addAll(session.getSavedLeads());
        all.removeIf(l -> !barcode.equals(l.getScannedBarcode()));
        assertEquals(1, all.size());
        return all.get(0);
    }

    private List<String> since(int mark) {
        List<String> all = server.requests();
        // A view of only the request paths recorded after mark.
        return all.subList(mark, all.size());
    }

    private Map<String, Object> uploadedSince(int before, String lastname) {
        List<Map<String, Object>> leads = server.leads();
        // First lead received after before whose contact has this last name; null if there is
        // none.
        for (Map<String, Object> lead : leads.subList(before, leads.size()))
            if (lastname.equals(contact(lead).get("lastname")))
                return lead;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> contact(Map<String, Object> stored) {
        // The contact sits in dataContact inside the stored lead's leadData map.
        return (Map<String, Object>) ((Map<String, Object>) stored.get("leadData")).get("dataContact");
    }

    private File image(String name, String format) throws Exception {
        File file = new File(app.getCacheDir(), name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // One red pixel on an otherwise black image, written as a real JPEG or PNG file for the
        // upload.
        image.setRGB(10, 10, 0xFF0000);
        ImageIO.write(image, format, file);
        return file;
    }
}
