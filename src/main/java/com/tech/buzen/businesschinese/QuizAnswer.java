/*
 * Holds one quiz answer as four strings: objective, subtext, answer and audio, each read and
 * replaced through a getter and setter.
 */
package com.tech.buzen.businesschinese;

public class QuizAnswer {
    private String objective, subtext, answer, audio;

    /**
     * With this constructor, every field stays null until its setter is called.
     */
    public QuizAnswer() {
    }

    public QuizAnswer(String objective, String subtext, String answer, String audio) {
        this.objective = objective;
        this.subtext = subtext;
        this.answer = answer;
        this.audio = audio;
    }

    public String getSubtext() {
        return subtext;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }
}
