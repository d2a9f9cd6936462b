package com.tech.buzen.businesschinese;

/**
 * CategoryQuizzes declares a list of these and uses nothing of it.
 */
public class QuizItemMode {
}
