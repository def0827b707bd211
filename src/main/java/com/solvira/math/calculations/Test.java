/*
 * Plain holder for one row of the test table, filled by getTest.
 */
package com.solvira.math.calculations;

public class Test {
	long test_id;
	int lesson_id;
	long finished_ts;
	int duration;
	int steps;
	int nr_failures;
}
