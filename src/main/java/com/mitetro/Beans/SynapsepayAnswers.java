/*
 * Groups the answers to one question set: a question_set_id string plus a list of id pairs. The
 * list is stored and returned as the same reference, so a caller's later changes to it show
 * through getAnswers.
 */
package com.mitetro.Beans;

import java.util.List;

/**
 * Beans para las respuestas de los Q&A de una entidad
 */
public class SynapsepayAnswers {

    private String question_set_id;
    private List<AnswersEntity> answers;

    public void setQuestion_set_id(String question_set_id) {
        this.question_set_id = question_set_id;
    }

    public void setAnswers(List<AnswersEntity> answers) {
        this.answers = answers;
    }

    public String getQuestion_set_id() {
        return question_set_id;
    }

    public List<AnswersEntity> getAnswers() {
        return answers;
    }

    /**
     * Each entry pairs a question_id with an answer_id; both are int, so an unset id reads as 0.
     */
    public static class AnswersEntity {
        private int answer_id;
        private int question_id;

        public void setAnswer_id(int answer_id) {
            this.answer_id = answer_id;
        }

        public void setQuestion_id(int question_id) {
            this.question_id = question_id;
        }

        public int getAnswer_id() {
            return answer_id;
        }

        public int getQuestion_id() {
            return question_id;
        }
    }
}
