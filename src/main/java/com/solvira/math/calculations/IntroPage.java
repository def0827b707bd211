/*
 * Holds one intro page. It is either raw HTML, which getHtmlCode wraps into a styled document, or
 * a card grid parsed from text with one row per line and whitespace between cells.
 */
package com.solvira.math.calculations;

import java.util.regex.Pattern;

public class IntroPage {

	private boolean mIsHtml;
	private String mHtmlCode;
	private Card[][] mCards;
	private int nr_cols = 0;

	public IntroPage(boolean is_html, String definition) {
		
		mIsHtml = is_html;
		if (is_html)
		{
			mHtmlCode = definition;
		}
		else
		{
			Card.resetSeq();
			// Blank lines collapse because runs of line breaks split as one. For example, "1 +
			// 2\n\n3" gives two rows and nr_cols 3.
			String[] rows = definition.trim().split("[\\r\\n]+");
			mCards = new Card[rows.length][];
			Pattern patt = Pattern.compile("\\s+");
			for (int i = 0; i < rows.length; ++i)
			{
				String[] cols = patt.split(rows[i].trim());
				mCards[i] = new Card[cols.length];
				for (int j = 0; j < cols.length; ++j)
				{
					mCards[i][j] = new Card(cols[j]);
				}
				nr_cols = Math.max(nr_cols, cols.length);
			}
		}
	}

	public boolean isHtml() {
		return mIsHtml;
	}

	public String getHtmlCode(int fontSize) {
		return "<html><head><style type=\"text/css\">\n" + 
				"body {background-color:transparent; font-size:" + fontSize + "pt} p {color:white;}\n" +
				"</style>\n</head><body style=\"background-color:transparent;\">" + 
				mHtmlCode +
				"</body></html>";
	}

	public int getRows ()
	{
		return mCards.length;
	}
	
	public int getCols ()
	{
		return nr_cols;
	}

	public Card getCardAt(int idx_row, int idx_col) {
		Card[] row = mCards[idx_row];
		// Returns null to pad rows shorter than nr_cols, and for cells whose card text is empty.
		if (idx_col >= row.length || "".equals(row[idx_col].getText()))
		{
			return null;
		}
		return row[idx_col];
	}	
}
