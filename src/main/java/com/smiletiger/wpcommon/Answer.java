package com.smiletiger.wpcommon;

public class Answer {
    // The id of the question this answers.
    public String id;
    public String text;

    public Answer(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
