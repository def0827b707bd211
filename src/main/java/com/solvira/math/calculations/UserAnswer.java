/*
 * Holds one question, the given answer, its time in milliseconds and a result code; result starts
 * at 0, which is RESULT_OK.
 */
package com.solvira.math.calculations;

public class UserAnswer {
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_TIMEOUT = 2;
	
	// package access -- is just a data holder
	int result;
	String answer;
	String question;
	int time;
	
	public UserAnswer(String q, String a, int millis) {
		question = q;
		answer = a;
		time = millis;
	}
	
	public boolean isCorrect() {
		return result == RESULT_OK;
	}
}
