/*
 * Reads a multiple-choice question from a plist dictionary. The question text and image come from
 * the MultiInfo superclass, while the id and hint are read here. Each entry of the answers array
 * becomes a BankQuestionAnswer, in array order. toJSON writes the question and calls each answer's
 * own toJSON, so the answers keep their order in the output.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi choice question.
 */
public class BankQuestion extends MultiInfo implements Serializable {

    private static final String PLIST_KEY_HINT = "hint";
    private static final String PLIST_KEY_ANSWERS = "answers";

    private static final long serialVersionUID = 4055325911141075278L;

    private final String mId;
    private final String mHint;

    private BankQuestionAnswer[] mAnswers;

    public BankQuestion(PListDict dict) {
        super(dict);

        mId = PListUtils.getStringOrNull(dict, "id");
        mHint = PListUtils.getStringOrNull(dict, PLIST_KEY_HINT);

        // Every element is cast to PListDict, so an answer entry that is not a dictionary throws
        // ClassCastException.
        PListArray answersArray = dict.getConfigurationArray(PLIST_KEY_ANSWERS);
        final int answersSize = answersArray.size();
        mAnswers = new BankQuestionAnswer[answersSize];
        for (int i = 0; i < answersSize; i++) {
            mAnswers[i] = new BankQuestionAnswer((PListDict) answersArray.get(i));
        }
    }

    public String getId() {
        return mId;
    }

    public String getHint() {
        return mHint;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it change this question.
     */
    public BankQuestionAnswer[] getAnswers() {
        return mAnswers;
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("question", getText());
        json.put("hint", getHint());
        json.put("question_image", getImageUrl());
        // In org.json, put with a null value removes the key. As a result hint_image is never
        // present, and hint or id is left out whenever it is null.
        json.put("hint_image", null);
        json.put("id", getId());

        final JSONArray jsonAnswers = new JSONArray();
        for (final BankQuestionAnswer answer : mAnswers) {
            jsonAnswers.put(answer.toJSON());
        }
        json.put("answers", jsonAnswers);

        return json;
    }

}
