package com.beltavel.addleads.abby;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltavel.addleads.R;
import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.utils.Log;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.VolleyMultipartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Drives a three-step flow against the OCR service: upload the card image, poll the task status
 * until a result URL appears, then fetch that result. It listens to its own requests through
 * onTaskCompleted and advances the flow there; errors and the fetched result go to the caller's
 * listener.
 */
public class AbbyInstance implements OnTaskCompleted {

	private static final String HOST_URL = System.getProperty("addleads.ocr", " https://cloud.ocrsdk.com/");
	private static final String api_processBusinessCard = "processBusinessCard";
	private static final String api_getTaskStatus = "getTaskStatus";
	private static final String APP_ID = "YOUR_APP_ID";  //The Application ID
	private static final String APP_PW = "YOUR_APP_PASSWORD";  //The Application Password


	/**
	 * All state is static, so one recognition flow is tracked at a time; starting another
	 * overwrites the listener, context and task id of the running one.
	 */
	private static AbbyInstance instance;
	private static String currentTaskId = "5f471ee7-c567-4df0-af4b-680c6f2f1566";
	private static OnTaskCompleted listeningActivity = null;
	private static Context listeningContext = null;


	private AbbyInstance() {};
	public static AbbyInstance getInstance() {
		if (instance == null) {
			instance = new AbbyInstance();
		}
		return instance;
	}

	/**
	 * Reads the whole file into a byte[].
	 * for exceptions, FileNotFoundException or IOException will be thrown
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public byte[] readFile(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		InputStream stream = null;
		try {
			// Open file and read its content
			stream = new FileInputStream(file);
			if (stream.read(data) == -1) {
				throw new IOException("EOF reached while trying to read the whole file");
			}
		} catch (Throwable e) {
			if (stream != null) {
				try {stream.close();} catch (IOException e1) {;}
			}
			throw e;
		}
		try {stream.close();} catch (IOException e) {;}
		return data;
	}

	/*
	 * Main parsing method.
	 * 
	 * Given a path to a business card image (JPG) on the device &
	 * a reference to the current Context establishes connection to Abby Cloud
	 * resulting output will be send to context 
	 */

	public void recognizeBusinesscardFromImage(Context context, OnTaskCompleted activity, String fileName) {
		// Stored before the request is sent because the error callbacks here and in the later
		// polling steps report through these two.
		listeningActivity = activity;
		listeningContext = context;

		Log.i("AddLeads", "Requesting Abby cloud to recognize image...");
		SessionHandler.RequestType taskName = SessionHandler.RequestType.processBusinessCardCloud;

		// create basic content object of the request
		LinkedHashMap<String, Object> postContent = new LinkedHashMap<String, Object>();
		postContent.put("language", "English,German");  // separate multiple languages by comma: English,French
		postContent.put("exportFormat", "xml");  // .xml as the request parameter specifies xml output
		// add image for recognition
		File imgFile = new  File(fileName);
		// If the image cannot be read, the flow stops here: no request is sent and the caller gets
		// R.string.failed followed by the error.
		try {
			byte[] readBytes = readFile(imgFile);
			// requestUri looks for this exact key to send the bytes as the JPEG part
			// businessCard.jpg; a byte[] under any other key would be dropped.
			postContent.put("businessCardPath", readBytes);
			Log.v("AddLeads", "read image file with " + imgFile.length() + " bytes.");
		} catch (IOException e) {
			e.printStackTrace();
			activity.onTaskCompleted(taskName, context.getString(R.string.failed) + e, null);
			return;
		}

		// Success goes to this instance to extract the task id. A failure reaches the caller as
		// R.string.failed followed by the HTTP status code, or by the error text when there was no
		// response.
		requestUri(Request.Method.POST, HOST_URL + api_processBusinessCard, 
				postContent, 
				new Response.Listener<NetworkResponse>() {   // onResponse
					@Override
					public void onResponse(NetworkResponse response) {
						String msg = new String(response.data);
						Log.d("abby/" + api_processBusinessCard + " Response: ", msg);
						AbbyInstance.this.onTaskCompleted(taskName, msg, null);
					}
				}, 
				new Response.ErrorListener() { // onErrorResponse
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("Error.Response", error.toString());
						String errorMsg = listeningContext.getString(R.string.failed) +
						        (error.networkResponse != null ? error.networkResponse.statusCode : error.toString());
						listeningActivity.onTaskCompleted(taskName, errorMsg, null);
					}
				}, 10000);
	}

	/*
	 * query the status of a running or previously run taskId
	 * if actual valid context is provided, context stays the same
	 */
	public void getTaskStatus(Context context) {
		// With null, the listener and context from the previous call are kept, which is how the
		// polling loop re-enters here. A non-null context must also implement OnTaskCompleted, or
		// the cast throws ClassCastException.
		if (context != null) {
			listeningContext = context;
			listeningActivity = (OnTaskCompleted) context;
		}

		Log.i("AddLeads", "Requesting Abby cloud status of taskId " + currentTaskId);
		SessionHandler.RequestType taskName = SessionHandler.RequestType.processBusinessCardCloudStatus;
		
		LinkedHashMap<String, Object> postContent = new LinkedHashMap<String, Object>();
		postContent.put("taskId", currentTaskId);

		Response.Listener<String> getTaskStatusRespListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				AbbyInstance.this.onTaskCompleted(taskName, response, null);
			}
		};

		Response.ErrorListener getTaskStatusErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("Error.Response", error.toString());
				String errorMsg = listeningContext.getString(R.string.failed) +
				        (error.networkResponse != null ? error.networkResponse.statusCode : error.toString());
				listeningActivity.onTaskCompleted(taskName, errorMsg, null);}
		};
		// The task id travels in the query string, and this GET carries the Basic auth header.
		requestUriGET(HOST_URL + api_getTaskStatus + "?taskId=" + currentTaskId, 
				true, getTaskStatusRespListener, getTaskStatusErrorListener, 
				2000);  
	}

	/*
	 * function will request a GET to a delivered resultUrl
	 * and pass the response to onTaskCompleted(task, response, null)
	 */
	private void getResult(String resultUrl) {
		Log.i("AddLeads", "Requesting Abby cloud result at " + resultUrl);

		SessionHandler.RequestType taskName = SessionHandler.RequestType.processBusinessCardCloudResult;
		Response.Listener<String> getTaskResultRespListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				AbbyInstance.this.onTaskCompleted(taskName, response, null);
			}
		};

		Response.ErrorListener getTaskResultErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("Error.Response", error.toString());
				String errorMsg = listeningContext.getString(R.string.failed) +
				        (error.networkResponse != null ? error.networkResponse.statusCode : error.toString());
				listeningActivity.onTaskCompleted(taskName, errorMsg, null);
			}
		};
		// The result URL is fetched without the auth header.
		requestUriGET(resultUrl, false, getTaskResultRespListener, 
				getTaskResultErrorListener, 2000);
	}

	/*
	 * here all the preparation for the api calls take place
	 * if task requires information which is not available from the first
	 * call, it becomes scheduled by this method again after a Time of X
	 */
	@Override
	public void onTaskCompleted(SessionHandler.RequestType task, String result, Object object) {
		Log.v("AddLeads", "AbbyInstance::onTaskCompleted for task " + task + " with message " + result );

		if (task == SessionHandler.RequestType.processBusinessCardCloud) {
			// If the upload reply has no task element, parseXml returns null and the status poll
			// is sent with taskId=null.
			currentTaskId = parseXml(result, "taskId");
			getTaskStatus(null);
		} else if (task == SessionHandler.RequestType.processBusinessCardCloudStatus) {
			String resultUrl = parseXml(result, "resultUrl");
			String status = parseXml(result, "status");
			if (resultUrl != null) {				
				Log.d("AddLeads", "xmlParseResult " + resultUrl);
				getResult(resultUrl);   // get the resultUrl from the XML result
			} else if ("Submitted".equals(status) || "Queued".equals(status) || "InProgress".equals(status)) {
				// try again in one second, due to processing time of Abby Cloud. The timer's
				// thread ends after its one poll. A failed poll request ends the loop, since its
				// error goes to the caller.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						getTaskStatus(null);
					}
				}, 1000L);
			} else {
				// A failed or deleted task, or an unparseable reply, ends the flow with an error.
				listeningActivity.onTaskCompleted(task, listeningContext.getString(R.string.failed) + (status != null ? status : result), null);
			}

		} else if (task == SessionHandler.RequestType.processBusinessCardCloudResult) {
			listeningActivity.onTaskCompleted(task, result, object);
		} 
	}


	/*
	 * function to parse the response from the abby server
	 * depending on request the desired value is returned
	 */
	public String parseXml(String xml, String element) {
		String text = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness on, unprefixed attributes have the empty namespace, which
			// the lookups with "" below rely on.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) { 
					Log.d("AddLeads", "Start tag " + xpp.getName());
					if (xpp.getName().equals("task")) {
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							Log.d("AddLeads", "Attribute " + xpp.getAttributeName(i)
									+ " with value " + xpp.getAttributeValue(i)
									+ " in namespace " + xpp.getAttributeNamespace(i));
							if (element.equals("resultUrl") && xpp.getAttributeName(i).equals("status") && xpp.getAttributeValue(i).equals("Completed")) {
								// found completed status, return the resulting url
								return xpp.getAttributeValue("", "resultUrl");
							} else if (element.equals("taskId")) { 
								// this case is only relevant the first time
								return xpp.getAttributeValue("", "id");
							} else if (element.equals("status") && xpp.getAttributeName(i).equals("status")) {
								return xpp.getAttributeValue(i);
							}
						}
					}
				} 
				eventType = xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return text;
	}


	private void requestUri(int method, String url,
			LinkedHashMap<String, Object> postContent, 
			Response.Listener listener,    
			Response.ErrorListener errorListener,    
			int timeoutMs) { 


		// Only two kinds of entry survive. A byte[] under businessCardPath becomes the file part,
		// and String values become form fields, e.g. language and exportFormat; anything else is
		// skipped.
		final HashMap<String, String> postParams = new HashMap<String, String>();
		final HashMap<String, VolleyMultipartRequest.DataPart> fileParts = new HashMap<String, VolleyMultipartRequest.DataPart>();

		// unpack the given object into String/String map
		if (postContent != null) {
			for (String key : postContent.keySet()) {
				Object data = postContent.get(key);
				if (key.equals("businessCardPath") && data instanceof byte[]) {
					fileParts.put("businessCard.jpg", new VolleyMultipartRequest.DataPart("businessCard.jpg", (byte[]) data, "image/jpeg"));
				} else if (data instanceof String) {
					postParams.put(key, data.toString());
				}
			}
		}


		Log.v("AddLeads", "Requesting URL " + url);
		StringBuilder sb = new StringBuilder();

		// This string only feeds the log line below; it is not the request body.
		for (Iterator<Map.Entry<String, String>> it = postParams.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> pair = it.next();
			sb.append(pair.getKey());
			sb.append('=');
			sb.append('"');
			sb.append(pair.getValue());
			sb.append('"');
			if (it.hasNext()) {
				sb.append(',');
				sb.append(' ');
			}

		}

		Log.v("AddLeads", "with content\n" + sb.toString() 
				+ "\nand " + fileParts.keySet().size() + " file attachment(s).");



		VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(method, url,
				listener, errorListener) {

			@Override
			protected Map<String, String> getParams() {
				return postParams;
			}

 			@Override
			protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
				return fileParts;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Auth headers: convert the credentials to Base64 format
				String userPwd = encodeUserPassword();
				byte[] encodedBytes = Base64.encode(userPwd.getBytes(), Base64.NO_WRAP);
				String base64auth = new String(encodedBytes);
				// build header map for request
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Basic " + base64auth);
				return headers;
			}
		};

		// Volley adds timeout times multiplier after each attempt, so a 10000 ms upload gets a
		// retry that waits up to 20000 ms.
		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
				timeoutMs, 
				1,  // max retries of one retry
				1)); // backoff multiplier is 1, means always retry at twice the previous try
		SessionHandler.requestQueue.add(multipartRequest);
	}

	/*
	 * Generic method for requesting a simple plain text GET request
	 */
	private void requestUriGET(String url, boolean withAuth,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener,
			int timeoutMs) {

		Log.v("AddLeads", "Requesting URL " + url);

		// Request a String response from the provided URL.
		StringRequest stringRequest;

		if (withAuth) {
			stringRequest = new StringRequest(Request.Method.GET, url,
					listener, errorListener) {
				@Override
				public Map<String, String> getHeaders() {
					// Auth headers: convert the credentials to Base64 format
					String userPwd = encodeUserPassword();
					byte[] encodedBytes = Base64.encode(userPwd.getBytes(), Base64.NO_WRAP);
					String base64auth = new String(encodedBytes);
					// build header map for request
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", "Basic " + base64auth);
					return headers;
				}
			};
		} else {
			stringRequest = new StringRequest(Request.Method.GET, url,
					listener, errorListener);

		}
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1));
		// Add the request to the RequestQueue.
		SessionHandler.requestQueue.add(stringRequest);		
	}

	/**
	 * Produces id:password, the form HTTP Basic auth expects before Base64 encoding.
	 */
	private String encodeUserPassword() {
		StringBuilder sb = new StringBuilder();
		sb.append(APP_ID);
		sb.append(':');  // delimiter
		sb.append(APP_PW);
		return sb.toString();
	}

}
