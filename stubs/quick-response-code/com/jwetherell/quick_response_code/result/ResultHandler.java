// Stand-in for the quick_response_code library's ResultHandler: the type and display text of a
// decoded code, as zxing's ResultParser reads them.
package com.jwetherell.quick_response_code.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public class ResultHandler {

    private final ParsedResult result;

    /** activity: the screen the code was scanned on (kept for the library's signature). */
    public ResultHandler(Activity activity, ParsedResult result) {
        this.result = result;
    }

    public ParsedResultType getType() {
        return result.getType();
    }

    /** The parsed result's display text, carriage returns removed. */
    public CharSequence getDisplayContents() {
        return result.getDisplayResult().replace("\r", "");
    }
}
