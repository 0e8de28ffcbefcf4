package com.qualazo.Bobantang.data;

/**
 * One row of the score list: subject, grade, credit and ranking, all as shown.
 */
public class ScoreData {
    private String subject;
    private String grade;
    private String credit;
    private String ranking;

    public ScoreData(String subject, String grade, String credit, String ranking) {
        this.subject = subject;
        this.grade = grade;
        this.credit = credit;
        this.ranking = ranking;
    }

    public String getSubject() {
        return subject;
    }

    public String getGrade() {
        return grade;
    }

    public String getCredit() {
        return credit;
    }

    public String getRanking() {
        return ranking;
    }
}
