/*
 * Holds one answer option of a bank question: text and image through MultiInfo, a correctness flag
 * read from the plist, and a JSON form of the answer.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BankQuestionAnswer extends MultiInfo implements Serializable {
    private static final long serialVersionUID = -8873398049394609826L;

    private static final String PLIST_KEY_IS_CORRECT = "is_correct";

    private static final String PLIST_VALUE_TRUE = "True";

    private boolean mIsCorrect = false;

    public BankQuestionAnswer(PListDict dict) {
        super(dict);

        // Only the exact, case-sensitive string "True" marks the answer as correct. "true" or
        // "False" both give false.
        mIsCorrect = dict.getConfiguration(PLIST_KEY_IS_CORRECT).getValue().equals(PLIST_VALUE_TRUE);
    }

    public boolean isCorrect() {
        return mIsCorrect;
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("answer", getText());
        json.put("image", getImageUrl());
        // A null value removes the key in org.json, so "id" never appears in the output.
        json.put("id", null);
        json.put("is_correct", mIsCorrect);

        return json;
    }
}
