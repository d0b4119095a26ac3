/*
 * A Gson-read question set: each question holds its own answer list, and both levels carry int
 * ids.
 */
package com.mitetro.Beans;

/**
 * A set of identity questions, each with its possible answers. The chosen ids go back in
 * SynapsepayAnswers.
 */
public class SynapsepayQuestions {

    private String id;
    private QuestionsEntity[] questions;

    public String getId() {
        return id;
    }

    public QuestionsEntity[] getQuestions() {
        return questions;
    }

    public static class QuestionsEntity {
        /**
         * Question ids are ints, unlike the set's String id.
         */
        private int id;
        private String question;
        private AnswersEntity[] answers;

        public int getId() {
            return id;
        }

        public String getQuestion() {
            return question;
        }

        public AnswersEntity[] getAnswers() {
            return answers;
        }

        public static class AnswersEntity {
            /**
             * Nothing here checks that answer ids are unique or that a question has any answers;
             * answers is null if absent.
             */
            private int id;
            private String answer;

            public int getId() {
                return id;
            }

            public String getAnswer() {
                return answer;
            }
        }
    }
}
