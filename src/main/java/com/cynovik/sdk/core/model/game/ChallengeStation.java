package com.cynovik.sdk.core.model.game;

/**
 * A place in a game where challenges are played: a treasure outdoors, a region indoors.
 */
public interface ChallengeStation {
    String getId();

    String getTitle();

    int getScore();

    Challenge[] getChallenges();

    void setCompleted(boolean completed);
}
