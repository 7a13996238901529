/*
 * Builds a game challenge from either a plist dictionary or a streamed JSON object, and both
 * constructors fill the same fields. The JSON path converts the nested bank_question into a
 * PListDict that uses the keys BankQuestion reads ("text", "hint", "image", and "answers" whose
 * is_correct is "True" or "False"). Along the way it picks one localized string from each map of
 * texts. After parsing, a blank challenge parameter is replaced by the bank question's JSON
 * whenever a question exists, so callers can always read the question through
 * getChallengeParameter.
 */
package com.cynovik.sdk.core.model.game;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class Challenge implements Serializable {
    private static final String TAG = "Challenge";

    private static final long serialVersionUID = 1270135105539484948L;

    private static final String PLIST_KEY_ID = "id";
    private static final String PLIST_KEY_CHALLENGE = "challenge";
    private static final String PLIST_KEY_CHALLENGE_IMAGE = "challenge_image";
    private static final String MULTIPLE_CHOICE = "multiple_choice";
    private static final String PLIST_KEY_CHALLENGE_PARAMETER = "challenge_parameter";
    private static final String PLIST_KEY_CHALLENGE_SCORE = "challenge_score";
    private static final String PLIST_KEY_BANK_QUESTION = "bank_question";
    private static final String PLIST_KEY_GAME_ITEM_REWARD = "game_item_reward";
    private static final String PLIST_KEY_EXT_NAME = "ext_name";
    private static final String PLIST_KEY_TIME_PENALTY_FOR_HINT = "time_penalty_for_hint";
    private static final String PLIST_KEY_SCORE_PENALTY_FOR_HINT = "score_penalty_for_hint";
    private static final String PLIST_KEY_CHALLENGE_TEMPLATE = "challenge_template";

    /**
     * Always a string, even when the JSON source gives the id as a number.
     */
    private String mId;
    private String mChallengeName;
    private String mChallengeImage;
    private String mChallengeParameter;

    private BankQuestion mBankQuestion;

    private int mScore;
    private String mRewardItemId;
    private String mRewardItemExtName;
    /**
     * Stays 0 when the key is absent, or in JSON when its value is not a number.
     */
    private int mChallengeTemplate;

    /**
     * Penalty time
     */
    private int mTimePenaltyForHint;

    /**
     * Penalty score
     */
    private int mScorePenaltyForHint;

    /**
     * The id, challenge, challenge_image and challenge_score keys are read directly.
     * Integer.parseInt throws NumberFormatException for a non-integer score such as "10.5". The
     * optional parameter and penalty keys default to null or 0.
     */
    public Challenge(PListDict dict) {
        this.mId = dict.getConfiguration(PLIST_KEY_ID).getValue();
        this.mChallengeName = dict.getConfiguration(PLIST_KEY_CHALLENGE).getValue();
        this.mChallengeImage = dict.getConfiguration(PLIST_KEY_CHALLENGE_IMAGE).getValue();
        this.mScore = Integer.parseInt(dict.getConfiguration(PLIST_KEY_CHALLENGE_SCORE).getValue());

        this.mChallengeParameter = PListUtils.getStringOrNull(dict, PLIST_KEY_CHALLENGE_PARAMETER);
        this.mTimePenaltyForHint = PListUtils.getIntWithDefault(dict, PLIST_KEY_TIME_PENALTY_FOR_HINT, 0);
        this.mScorePenaltyForHint = PListUtils.getIntWithDefault(dict, PLIST_KEY_SCORE_PENALTY_FOR_HINT, 0);
        this.mChallengeTemplate = PListUtils.getIntWithDefault(dict, PLIST_KEY_CHALLENGE_TEMPLATE, 0);

        // Only a challenge named exactly "multiple_choice" builds a BankQuestion. For any other
        // name the bank_question key is ignored here, although the JSON constructor parses it
        // regardless of the name.
        if (mChallengeName.equals(MULTIPLE_CHOICE)) {
            mBankQuestion = new BankQuestion((PListDict) dict.getConfigurationObject(PLIST_KEY_BANK_QUESTION));
        }

        // The reward is optional. Without it, both reward fields stay null.
        PListDict rewardDict = (PListDict) dict.getConfigurationObject(PLIST_KEY_GAME_ITEM_REWARD);
        if (rewardDict != null) {
            this.mRewardItemId = rewardDict.getConfiguration(PLIST_KEY_ID).getValue();
            this.mRewardItemExtName = rewardDict.getConfiguration(PLIST_KEY_EXT_NAME).getValue();
        }

        //override challenge_parameter
        if (StringUtils.isBlank(mChallengeParameter) && mBankQuestion != null) {
            initChallengeParameterFromQuestion();
        }
    }

    /**
     * The reader must be positioned just before the challenge object. This constructor consumes
     * that object through its closing brace. Unknown keys are logged and skipped, so extra server
     * fields do not break parsing.
     */
    public Challenge(String locale, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (PLIST_KEY_ID.equals(name)) {
                // The id arrives as a JSON integer and is stored as text, so 42 becomes "42".
                this.mId = String.valueOf(reader.nextInt());
            } else if (PLIST_KEY_CHALLENGE_IMAGE.equals(name)) {
                this.mChallengeImage = reader.nextString();
            } else if (PLIST_KEY_CHALLENGE.equals(name)) {
                this.mChallengeName = reader.nextString();
            } else if (PLIST_KEY_CHALLENGE_SCORE.equals(name)) {
                mScore = reader.nextInt();
            } else if (PLIST_KEY_CHALLENGE_PARAMETER.equals(name)) {
                mChallengeParameter = reader.nextString();
            } else if (PLIST_KEY_GAME_ITEM_REWARD.equals(name)) {
                // The reward object is read inline. Its id is a number that is turned into a
                // string, and any other key inside it is skipped.
                reader.beginObject();
                while (reader.hasNext()) {
                    String rewardName = reader.nextName();
                    if (PLIST_KEY_ID.equals(rewardName)) {
                        mRewardItemId = String.valueOf(reader.nextInt());
                    } else if (PLIST_KEY_EXT_NAME.equals(rewardName)) {
                        mRewardItemExtName = reader.nextString();
                    } else {
                        Log.e(TAG, "Skip reward item value for name: " + rewardName);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (PLIST_KEY_BANK_QUESTION.equals(name)) {
                mBankQuestion = new BankQuestion(parseBankQuestion(locale, reader));
            } else if (PLIST_KEY_TIME_PENALTY_FOR_HINT.equals(name)) {
                mTimePenaltyForHint = reader.nextInt();
            } else if (PLIST_KEY_SCORE_PENALTY_FOR_HINT.equals(name)) {
                mScorePenaltyForHint = reader.nextInt();
            } else if (PLIST_KEY_CHALLENGE_TEMPLATE.equals(name) && reader.peek() == JsonToken.NUMBER) {
                mChallengeTemplate = reader.nextInt();
            } else {
                Log.e(TAG, "Skip challenge value for name: " + name);
                reader.skipValue();
            }
        }
        //override challenge_parameter
        if (StringUtils.isBlank(mChallengeParameter) && mBankQuestion != null) {
            // This runs after every key has been read, so it works whichever order
            // challenge_parameter and bank_question appear in. A parameter that is present but
            // only whitespace is still replaced.
            initChallengeParameterFromQuestion();
        }

        reader.endObject();
    }

    /**
     * If serialization fails, the stack trace is printed and the parameter keeps its previous null
     * or blank value.
     */
    private void initChallengeParameterFromQuestion() {
        try {
            mChallengeParameter = mBankQuestion.toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames JSON keys to the plist keys BankQuestion expects: "texts" becomes "text" and "hints"
     * becomes "hint". The numeric id is stored as a decimal string. A null image adds no "image"
     * key. Other keys are skipped.
     */
    private PListDict parseBankQuestion(String locale, JsonReader reader) throws IOException {
        reader.beginObject();
        final PListDict dict = new PListDict();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (PLIST_KEY_ID.equals(name)) {
                dict.put(PLIST_KEY_ID, new PListString(Long.toString(reader.nextLong())));
            } else if ("texts".equals(name)) {
                dict.put("text", new PListString(getLocaleText(locale, reader)));
            } else if ("hints".equals(name)) {
                dict.put("hint", new PListString(getLocaleText(locale, reader)));
            } else if ("image".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    dict.put("image", new PListString(reader.nextString()));
                }
            } else if ("answers".equals(name)) {
                dict.put("answers", parseAnswers(locale, reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return dict;
    }

    /**
     * Each object in the array becomes one answer dictionary, and answers keep their array order.
     * The boolean is_correct is written as "True" or "False" because BankQuestionAnswer compares
     * the value against the string "True".
     */
    private PListArray parseAnswers(String locale, JsonReader reader) throws IOException {
        reader.beginArray();
        final PListArray answers = new PListArray();

        while (reader.hasNext()) {
            reader.beginObject();

            final PListDict answer = new PListDict();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("texts".equals(name)) {
                    answer.put("text", new PListString(getLocaleText(locale, reader)));
                } else if ("image".equals(name)) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        answer.put("image", new PListString(reader.nextString()));
                    }
                } else if ("is_correct".equals(name)) {
                    answer.put("is_correct", new PListString(
                            reader.nextBoolean() ? "True" : "False"));
                } else {
                    reader.skipValue();
                }
            }
            answers.add(answer);

            reader.endObject();
        }
        reader.endArray();

        return answers;
    }

    /**
     * Reads an object that maps locale codes to strings. It returns the requested locale first,
     * then the default locale from LfyMaster, then the first other entry, and "" when the object
     * is empty. Example: with {"de":"Hallo","en":"Hello","fr":"Salut"} and default "en", locale
     * "fr" gives "Salut" and locale "it" gives "Hello". If the default were "es", locale "it"
     * would give "Hallo".
     */
    private String getLocaleText(String locale, JsonReader reader) throws IOException {
        final String currentLocale = locale;
        final String defaultLocale = LfyMaster.getInstance().getDefaultLocale();

        String currentLocaleText = null;
        String defaultLocaleText = null;
        String anyLocaleText = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Both locale and the default locale must be non-null, because equals is called on
            // them for every key.
            if (currentLocale.equals(name)) {
                currentLocaleText = reader.nextString();
            } else if (defaultLocale.equals(name)) {
                defaultLocaleText = reader.nextString();
            } else if (anyLocaleText == null) {
                anyLocaleText = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (currentLocaleText != null) {
            return currentLocaleText;
        } else if (defaultLocaleText != null) {
            return defaultLocaleText;
        } else if (anyLocaleText != null) {
            return anyLocaleText;
        } else {
            return "";
        }
    }

    public String getId() {
        return mId;
    }

    public String getChallengeName() {
        return mChallengeName;
    }

    public String getChallengeImage() {
        return mChallengeImage;
    }

    public int getChallengeTemplate() {
        return mChallengeTemplate;
    }

    /**
     * When blank in the source and a bank question exists, this holds that question's JSON text.
     */
    public String getChallengeParameter() {
        return mChallengeParameter;
    }

    public BankQuestion getBankQuestion() {
        return mBankQuestion;
    }

    public int getScore() {
        return mScore;
    }

    public int getScorePenaltyForHint() {
        return mScorePenaltyForHint;
    }

    public int getTimePenaltyForHint() {
        return mTimePenaltyForHint;
    }

    /**
     * Both reward getters return null when the challenge carries no reward.
     */
    public String getRewardItemId() {
        return mRewardItemId;
    }

    public String getRewardItemExtName() {
        return mRewardItemExtName;
    }
}
