package com.cynovik.zxing.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

/**
 * A decoded barcode and what its text means (URL, geo position, plain text...), as parsed by
 * zxing's ResultParser.
 */
public class ResultHandler {
    private final ParsedResult mResult;

    public ResultHandler(Result rawResult) {
        mResult = ResultParser.parseResult(rawResult);
    }

    public ParsedResultType getType() {
        return mResult.getType();
    }

    public ParsedResult getResult() {
        return mResult;
    }
}
