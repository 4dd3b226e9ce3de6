// Stand-in for the quick_response_code library's ResultHandlerFactory: wraps a decoded zxing Result
// (parsed with zxing's ResultParser) in a ResultHandler.
package com.jwetherell.quick_response_code.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        return new ResultHandler(activity, ResultParser.parseResult(rawResult));
    }
}
