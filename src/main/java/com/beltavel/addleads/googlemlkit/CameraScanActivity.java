package com.beltavel.addleads.googlemlkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.beltavel.addleads.AddLeadsApplication;
import com.beltavel.addleads.R;
import com.beltavel.addleads.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a photo of a business card with the camera app into the file given as
 * MediaStore.EXTRA_OUTPUT (a file Uri), reads its text with ML Kit text recognition and maps the
 * lines to the contact fields' internal names (see mapLinesToFields).
 * Returns RESULT_OK with "resultMap" (HashMap of internal name to value, empty when no text was
 * read) and "savePath" (the image's path); a cancelled or failed photo returns RESULT_CANCELED.
 */
public class CameraScanActivity extends Activity {

	private static final int REQUEST_CODE_CAPTURE_CARD = 141;
	private static final String PROVIDER_AUTHORITY = "com.beltavel.addleads.provider";

	private File imageFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication) getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_scan);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Log.v("AddLeads", "CameraScanActivity::onCreate()");

		Uri outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (outputUri == null || outputUri.getPath() == null) {
			Log.e("AddLeads", "CameraScanActivity started without a file Uri in EXTRA_OUTPUT");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		imageFile = new File(outputUri.getPath());

		// A recreated screen is already waiting for the camera app.
		if (savedInstanceState == null)
			takeCardPhoto();
	}

	private void takeCardPhoto() {
		// The camera app is another process, so it gets a FileProvider content Uri for the file.
		Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, PROVIDER_AUTHORITY, imageFile));
		photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivityForResult(photoIntent, REQUEST_CODE_CAPTURE_CARD);
		} catch (ActivityNotFoundException | SecurityException e) {
			Log.e("AddLeads", "CameraScanActivity: cannot start the camera app: " + e);
			Utils.note(this, getString(R.string.camera_scan_no_camera));
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_CAPTURE_CARD)
			return;
		if (resultCode != RESULT_OK || !imageFile.isFile() || imageFile.length() == 0) {
			Log.v("AddLeads", "CameraScanActivity: no card photo taken");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		recognizeText();
	}

	/**
	 * Reads the photo's text in the background; the listeners run on the main thread. When the
	 * text cannot be read, the photo is still returned, with an empty map.
	 */
	private void recognizeText() {
		InputImage image;
		try {
			image = InputImage.fromFilePath(this, Uri.fromFile(imageFile));
		} catch (Exception e) {
			Log.e("AddLeads", "CameraScanActivity: cannot open the card photo: " + e);
			returnResult(new HashMap<String, String>());
			return;
		}
		TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
		recognizer.process(image)
				.addOnSuccessListener(new OnSuccessListener<Text>() {
					@Override
					public void onSuccess(Text text) {
						List<String> lines = new ArrayList<String>();
						for (Text.TextBlock block : text.getTextBlocks()) {
							for (Text.Line line : block.getLines()) {
								lines.add(line.getText());
							}
						}
						Log.v("AddLeads", "CameraScanActivity: recognized lines " + lines);
						returnResult(mapLinesToFields(lines));
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.e("AddLeads", "CameraScanActivity: text recognition failed: " + e);
						Utils.note(CameraScanActivity.this, getString(R.string.camera_scan_no_text));
						returnResult(new HashMap<String, String>());
					}
				});
	}

	private void returnResult(HashMap<String, String> resultMap) {
		if (isFinishing())
			return;
		Intent result = new Intent();
		result.putExtra("resultMap", resultMap);
		result.putExtra("savePath", imageFile.getAbsolutePath());
		setResult(RESULT_OK, result);
		finish();
	}

	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
	private static final Pattern WEB = Pattern.compile("(?i)(?:https?://|www\\.)[^\\s,;]+");
	/**
	 * A web address written without www or http after a label, as in "Web: example.com".
	 */
	private static final Pattern LABELLED_WEB = Pattern.compile("(?i)^(?:web|internet|homepage|url)\\s*[:.]?\\s*([a-z0-9.-]+\\.[a-z]{2,}(?:/\\S*)?)$");
	private static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d ()/.-]{5,}\\d");
	private static final Pattern MOBILE_LABEL = Pattern.compile("(?i)\\b(?:mobil\\w*|handy|cell\\w*|m)\\b");
	private static final Pattern FAX_LABEL = Pattern.compile("(?i)\\bfax");
	/**
	 * A legal-form suffix as a word of its own: "Example GmbH", "Sample Ltd.", "X GmbH & Co. KG".
	 */
	private static final Pattern COMPANY = Pattern.compile("(?:^|[\\s,&(])(?:GmbH|AG|KG|OHG|UG|SE|KGaA|e\\.\\s?V|Ltd|LTD|Limited|Inc|INC|LLC|LLP|Corp|Corporation|PLC|plc|S\\.A|SA|SARL|S\\.r\\.l|B\\.V|BV|N\\.V|NV|Co)\\.?(?=$|[\\s,&)])");
	/**
	 * Postal code and city, e.g. "10115 Berlin" or "D-10115 Berlin".
	 */
	private static final Pattern ZIP_CITY = Pattern.compile("^(?:[A-Z]{1,2}[- ])?(\\d{4,5})\\s+(\\p{L}[\\p{L} .'/-]*)$");
	/**
	 * Street and number, e.g. "Hauptstraße 12a" or "Main Street 5-7"; or an English address with
	 * the number first, e.g. "221 Baker Street".
	 */
	private static final Pattern STREET = Pattern.compile("^\\p{L}[\\p{L} .'-]*\\s\\d+\\s?[a-zA-Z]?(?:\\s?[-/]\\s?\\d+[a-zA-Z]?)?$"
			+ "|(?i)^\\d+[a-z]?\\s+\\p{L}[\\p{L} .'-]*\\b(?:street|st|road|rd|avenue|ave|lane|ln|drive|dr|way|boulevard|blvd|place|square)\\.?$");
	private static final Pattern POSITION = Pattern.compile("(?i)manager|director|\\bhead\\b|\\bceo\\b|\\bcto\\b|\\bcfo\\b|\\bcoo\\b|\\bvp\\b|president|founder|owner|partner|officer|executive|chief"
			+ "|engineer|developer|consultant|assistant|specialist|representative|analyst|designer|architect|coordinator|administrator|buyer|sales|marketing|purchas"
			+ "|leiter|führer|inhaber|berater|ingenieur|vertrieb|einkäufer|einkauf|vorstand|prokurist|referent|sachbearbeiter|assistenz");
	private static final Pattern SALUTATION = Pattern.compile("(?i)^(herr|frau|mr|mrs|ms|miss)\\.?\\s+");
	private static final Pattern ACADEMIC_TITLE = Pattern.compile("(?i)^(?:(?:dr|prof|dipl\\.?-?\\s?\\p{L}+|mag|ing)\\.?\\s+)+");
	private static final Pattern NAME_WORD = Pattern.compile("\\p{L}[\\p{L}'-]*\\.?");

	/**
	 * Maps the text lines of a business card to contact fields, by the internal names the lead
	 * forms use: "email" (an address anywhere in a line), "web" (www. or http..., or after a Web:
	 * label), "phone" and "mobile" (7 or more digits; mobile when labelled
	 * Mobil/Mobile/Handy/Cell/M, fax numbers are skipped), "company" (a line with a legal-form
	 * suffix such as GmbH, AG, Ltd, Inc, LLC), "zip" and "city" ("10115 Berlin"), "street"
	 * ("Hauptstraße 12"), "country" (de, at, ch or us for a line naming one of them), "position"
	 * (a line with a job word such as Manager, Sales, Leiter), then the first remaining line of two
	 * words as "firstname" and "lastname" (a leading Herr/Mr gives "salutation" mr, Frau/Ms/Mrs
	 * gives ms; academic titles are dropped). The first match of each field wins; lines that fit
	 * nothing are left out.
	 */
	public static HashMap<String, String> mapLinesToFields(List<String> lines) {
		HashMap<String, String> result = new HashMap<String, String>();
		List<String> remaining = new ArrayList<String>();
		if (lines == null)
			return result;

		for (String rawLine : lines) {
			if (rawLine == null)
				continue;
			String line = rawLine.trim();
			if (line.isEmpty())
				continue;
			String rest = line;
			boolean used = false;

			Matcher matcher = EMAIL.matcher(rest);
			if (matcher.find()) {
				putIfAbsent(result, "email", matcher.group());
				rest = rest.substring(0, matcher.start()) + " " + rest.substring(matcher.end());
				used = true;
			}
			matcher = WEB.matcher(rest);
			if (matcher.find()) {
				putIfAbsent(result, "web", stripTrailingPunctuation(matcher.group()));
				rest = rest.substring(0, matcher.start()) + " " + rest.substring(matcher.end());
				used = true;
			} else {
				matcher = LABELLED_WEB.matcher(rest.trim());
				if (matcher.find()) {
					putIfAbsent(result, "web", stripTrailingPunctuation(matcher.group(1)));
					continue;
				}
			}
			// Each number is labelled by the text between it and the previous number, so a line
			// such as "Tel 030 1234567 Fax 030 1234568" gives the phone and skips the fax.
			matcher = PHONE.matcher(rest);
			int labelStart = 0;
			while (matcher.find()) {
				String number = matcher.group().trim();
				String label = rest.substring(labelStart, matcher.start());
				labelStart = matcher.end();
				if (number.replaceAll("\\D", "").length() < 7)
					continue;
				used = true;
				if (FAX_LABEL.matcher(label).find())
					continue;
				putIfAbsent(result, MOBILE_LABEL.matcher(label).find() ? "mobile" : "phone", number);
			}
			if (used)
				continue;

			if (COMPANY.matcher(line).find()) {
				putIfAbsent(result, "company", line);
				continue;
			}
			matcher = ZIP_CITY.matcher(line);
			if (matcher.matches()) {
				putIfAbsent(result, "zip", matcher.group(1));
				putIfAbsent(result, "city", matcher.group(2).trim());
				continue;
			}
			if (STREET.matcher(line).matches()) {
				putIfAbsent(result, "street", line);
				continue;
			}
			String country = countryKey(line);
			if (country != null) {
				putIfAbsent(result, "country", country);
				continue;
			}
			remaining.add(line);
		}

		for (String line : remaining) {
			if (POSITION.matcher(line).find()) {
				putIfAbsent(result, "position", line);
				continue;
			}
			if (result.containsKey("lastname"))
				continue;
			String name = line;
			String salutation = null;
			Matcher matcher = SALUTATION.matcher(name);
			if (matcher.find()) {
				String word = matcher.group(1).toLowerCase(Locale.ROOT);
				salutation = (word.equals("herr") || word.equals("mr")) ? "mr" : "ms";
				name = name.substring(matcher.end());
			}
			name = ACADEMIC_TITLE.matcher(name).replaceFirst("").trim();
			String[] words = name.split("\\s+");
			if (words.length == 2 && NAME_WORD.matcher(words[0]).matches() && NAME_WORD.matcher(words[1]).matches()) {
				result.put("firstname", words[0]);
				result.put("lastname", words[1]);
				if (salutation != null)
					putIfAbsent(result, "salutation", salutation);
			}
		}
		return result;
	}

	private static void putIfAbsent(HashMap<String, String> map, String key, String value) {
		if (!map.containsKey(key) && value != null && !value.isEmpty())
			map.put(key, value);
	}

	private static String stripTrailingPunctuation(String s) {
		return s.replaceAll("[.,;:)]+$", "");
	}

	/**
	 * The country option key for a line that is only a country's name, else null.
	 */
	private static String countryKey(String line) {
		String name = line.toLowerCase(Locale.ROOT).replace(".", "").trim();
		if (name.equals("germany") || name.equals("deutschland"))
			return "de";
		if (name.equals("austria") || name.equals("österreich"))
			return "at";
		if (name.equals("switzerland") || name.equals("schweiz") || name.equals("suisse"))
			return "ch";
		if (name.equals("usa") || name.equals("united states") || name.equals("united states of america"))
			return "us";
		return null;
	}
}
