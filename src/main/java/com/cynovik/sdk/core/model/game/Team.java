/*
 * Keeps one team's state in a game: id, name, map position, earned score plus a separate
 * adjustment, timing, solo and finished flags, and the ids of found treasures. Two plist updates
 * feed it: update applies general team data such as name, position and score, while
 * updateMyTeamFromServer also brings in timing and found treasures. Custom serialization writes
 * only part of this state, and teams sort by earned score, highest first.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Team implements Comparable<Team>, Serializable {
    private static final long serialVersionUID = 6454111682917171093L;

    private Coordinate mPosition;
    private String mId;
    private String mName;
    private int mEarnedScore;
    private int mScoreAdjustment;
    private long mStartTime;
    private int mDuration;
    private int mTimePenalty;
    private boolean mPlayingSolo;
    private boolean mIsFinished;
    /**
     * Treasure ids as integers; the code here only adds entries and never removes them, and
     * getFoundTreasures returns this same set.
     */
    private Set<Integer> mFoundTreasures = new HashSet<Integer>();


    public Team() {

    }

    public Team(PListDict team) {
        // The id is read only here; neither update method changes it.
        mId = team.getConfiguration("id").getValue();
        update(team);
    }

    public Team(String teamId, String teamName, boolean playingSolo) {
        mId = teamId;
        mName = teamName;
        mPlayingSolo = playingSolo;
    }

    /**
     * Writes fields in a fixed order that readObject must read back in the same order; start time,
     * duration and time penalty are not written, so a deserialized team has them at 0.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mId);
        out.writeObject(mName);
        if (mPosition != null) {
            out.writeDouble(mPosition.latitude);
            out.writeDouble(mPosition.longitude);
        } else {
            out.writeDouble(0);
            out.writeDouble(0);
        }
        out.writeInt(mEarnedScore);
        out.writeInt(mScoreAdjustment);
        out.writeBoolean(mIsFinished);
        out.writeBoolean(mPlayingSolo);
        out.writeObject(mFoundTreasures);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        mId = (String) in.readObject();
        mName = (String) in.readObject();
        double lat = in.readDouble();
        double lon = in.readDouble();
        // a (0, 0) position is written when there is none
        if (lat != 0 || lon != 0)
            mPosition = new Coordinate(lat, lon);
        mEarnedScore = in.readInt();
        mScoreAdjustment = in.readInt();
        mIsFinished = in.readBoolean();
        mPlayingSolo = in.readBoolean();
        mFoundTreasures = (Set<Integer>) in.readObject();
    }

    /**
     * Only keys present in the dictionary change fields: score and adjustment get their current
     * values as defaults, and name, position and the flags are guarded by containsKey.
     */
    public void update(final PListDict team) {
        if (team.containsKey("name"))
            mName = team.getConfiguration("name").getValue();
        mEarnedScore = PListUtils.getIntWithDefault(team, "score", mEarnedScore);
        mScoreAdjustment = PListUtils.getIntWithDefault(team, "score_adjustment", mScoreAdjustment);

        if (team.containsKey("latitude") && team.containsKey("longitude")) {
            try {
                // Coordinates are parsed as floats; if either one fails to parse, the position is
                // cleared to null rather than kept.
                mPosition = new Coordinate(
                        Float.parseFloat(team.getConfiguration("latitude").getValue()),
                        Float.parseFloat(team.getConfiguration("longitude").getValue())
                );
            } catch (NumberFormatException e) {
                mPosition = null;
            }
        }

        // Here the flag is true only for the exact string "True", while playing_solo below tests
        // the object's type instead.
        if (team.containsKey("has_finished"))
            mIsFinished = team.getConfiguration("has_finished").getValue().equals("True");

        if (team.containsKey("playing_solo"))
            mPlayingSolo = team.getConfigurationObject("playing_solo") instanceof True;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Coordinate getPosition() {
        return mPosition;
    }

    public void setPosition(Coordinate position) {
        mPosition = position;
    }

    /**
     * Total score adds the adjustment to the earned score, e.g. 120 earned and -20 adjustment give
     * 100.
     */
    public int getScore() {
        return mEarnedScore + mScoreAdjustment;
    }

    public int getEarnedScore() {
        return mEarnedScore;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Sets the value only while it is still 0, so once a non-zero start time is stored, later
     * calls are ignored.
     */
    public void setStartTime(long startTime) {
        if (mStartTime == 0) {
            mStartTime = startTime;
        }
    }

    /**
     * Same set-once rule as start time; updateMyTeamFromServer skips this check and can overwrite
     * the duration.
     */
    public void setDuration(int duration) {
        if (mDuration == 0) {
            mDuration = duration;
        }
    }

    public int getDuration() {
        return mDuration;
    }

    public int getTimePenalty() {
        return mTimePenalty;
    }

    public void setTimePenalty(int timePenalty) {
        mTimePenalty = timePenalty;
    }

    public void setEarnedScore(int score) {
        mEarnedScore = score;
    }

    /**
     * Adds to the earned score, unlike setEarnedScore, which replaces it; the adjustment is
     * untouched.
     */
    public void scoreEarned(int score) {
        mEarnedScore += score;
    }

    public void setScoreAdjustment(int scoreAdjustment) {
        mScoreAdjustment = scoreAdjustment;
    }

    public int getScoreAdjustment() {
        return mScoreAdjustment;
    }

    /**
     * Besides score and adjustment, this reads duration, time penalty, start time, found treasures
     * and the finished flag, but leaves name and position alone.
     */
    public void updateMyTeamFromServer(final PListDict team) {
        mEarnedScore = PListUtils.getIntWithDefault(team, "score", mEarnedScore);
        mScoreAdjustment = PListUtils.getIntWithDefault(team, "score_adjustment", mScoreAdjustment);
        mDuration = PListUtils.getIntWithDefault(team, "game_duration", mDuration);
        mTimePenalty = PListUtils.getIntWithDefault(team, "time_penalty", mTimePenalty);

        if (team.containsKey("start_time")) {
            try {
                // An unparsable start_time is ignored, leaving the previous value.
                mStartTime = Long.parseLong(team.getConfiguration("start_time").getValue());
            } catch (final NumberFormatException e) {

            }
        }

        if (team.containsKey("found_treasures")) {
            PListArray foundTreasures = team.getConfigurationArray("found_treasures");
            // Each entry must be a dictionary with an integer id; ids already present are not
            // added twice, because the set holds each once.
            for (int i = 0; i < foundTreasures.size(); i++) {
                PListDict foundTreasure = (PListDict) foundTreasures.get(i);
                mFoundTreasures.add(foundTreasure.getConfigurationInteger("id").getValue());
            }
        }

        if (team.containsKey("has_finished"))
            mIsFinished = team.getConfiguration("has_finished").getValue().equals("True");
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public void setFinished(boolean finished) {
        mIsFinished = finished;
    }

    public boolean isPlayingSolo() {
        return mPlayingSolo;
    }

    public void setPlayingSolo(boolean playingSolo) {
        mPlayingSolo = playingSolo;
    }

    public Set<Integer> getFoundTreasures() {
        return mFoundTreasures;
    }

    /**
     * Orders by earned score descending, ignoring the adjustment, and breaks ties by id order;
     * e.g. 50 against 30 returns -1, so the 50-point team sorts first.
     */
    @Override
    public int compareTo(final Team team) {
        if (mEarnedScore < team.mEarnedScore) {
            return 1;
        }

        if (mEarnedScore > team.mEarnedScore) {
            return -1;
        }

        return mId.compareTo(team.mId);
    }
}
