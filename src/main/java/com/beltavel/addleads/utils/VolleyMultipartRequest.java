package com.beltavel.addleads.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request that sends getParams() as form fields and getByteData() as file parts in one
 * multipart/form-data body. The raw NetworkResponse is handed to the listener. Headers come from
 * getHeaders() as with any Volley request, so a subclass can add authorization there.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";

    /**
     * One boundary per request; the parts never contain it unless a file happens to hold these
     * exact bytes, which the time and random part make very unlikely.
     */
    private final String boundary = "AddLeadsBoundary" + System.currentTimeMillis() + Long.toHexString(Double.doubleToLongBits(Math.random()));
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * The file parts to send, keyed by form field name. Null or empty sends none.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // form fields first, then the files
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writeTextPart(bos, entry.getKey(), entry.getValue());
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    writeFilePart(bos, entry.getKey(), entry.getValue());
                }
            }
            writeString(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            return bos.toByteArray();
        } catch (IOException e) {
            Log.e("AddLeads", "VolleyMultipartRequest: building the body failed: " + e);
        }
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    /**
     * A form field carries no Content-Type, as browsers send it; its value is encoded with
     * getParamsEncoding() (UTF-8).
     */
    private void writeTextPart(ByteArrayOutputStream bos, String name, String value) throws IOException {
        writeString(bos, TWO_HYPHENS + boundary + LINE_END);
        writeString(bos, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        writeString(bos, LINE_END);
        bos.write((value == null ? "" : value).getBytes(getParamsEncoding()));
        writeString(bos, LINE_END);
    }

    private void writeFilePart(ByteArrayOutputStream bos, String name, DataPart part) throws IOException {
        writeString(bos, TWO_HYPHENS + boundary + LINE_END);
        writeString(bos, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + part.getFileName() + "\"" + LINE_END);
        if (part.getType() != null && !part.getType().trim().isEmpty()) {
            writeString(bos, "Content-Type: " + part.getType() + LINE_END);
        }
        writeString(bos, LINE_END);
        if (part.getContent() != null) {
            bos.write(part.getContent());
        }
        writeString(bos, LINE_END);
    }

    private void writeString(ByteArrayOutputStream bos, String s) throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes(getParamsEncoding());
        bos.write(bytes, 0, bytes.length);
    }

    /**
     * One file of the body: its file name, its bytes and its MIME type.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
