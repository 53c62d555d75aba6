/*
 * Holds a question's id and text plus the answers added to it, in arrival order; the room attaches
 * answers by matching id.
 */
package com.smiletiger.wpcommon;

import java.util.Vector;

public class Question {
    public String id;
    public String text;
    public Vector answers = new Vector();

    public Question(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public void addAnswer(Answer a) {
        answers.addElement(a);
    }
}
