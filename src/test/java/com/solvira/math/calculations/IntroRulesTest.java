/*
 * Checks how Card and IntroPage parse their specs and how Lesson.prepare orders intro pages. Card
 * numbering uses a shared static seq counter, so tests call Card.resetSeq where the seq values
 * matter.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Card and IntroPage parsing, and the order of a lesson's intro pages. */
public class IntroRulesTest {

	@Test
	public void cardSpecGivesSeqImageEmphasisAndSound() {
		// Resets the shared counter so the seq values below do not depend on earlier tests.
		Card.resetSeq();
		// The prefix 2: sets seq 2, and the part (5) gives the image path img/item_(5).png and the
		// sound 5.mp3.
		Card image = new Card("2:(5)#");
		assertEquals(2, image.seq);
		assertFalse(image.is_text);
		assertEquals("img/item_(5).png", image.getImagePath());
		assertEquals("5.mp3", image.getSoundPath());

		// Without a prefix the card keeps the last seq, 2; the trailing * sets is_emph, and the
		// underscore becomes a space.
		Card inherited = new Card("a_b*");
		assertEquals(2, inherited.seq);
		assertTrue(inherited.is_text && inherited.is_emph);
		assertEquals("a b", inherited.getText());

		// An en dash shows as the minus sign U+2212 and plays minus.mp3; a lone dot gives empty
		// text.
		Card dash = new Card("\u2013");
		assertEquals("\u2212", dash.getText());
		assertEquals("minus.mp3", dash.getSoundPath());
		assertEquals("", new Card(".").getText());
		assertEquals("multiply.mp3", new Card("\u00d7").getSoundPath());

		Card.resetSeq();
		// After a reset, a card without a prefix starts at seq 0.
		assertEquals(0, new Card("7").seq);
	}

	@Test
	public void cardPageHasRowsOfCardsAndBlanks() {
		// This card leaves the shared counter at 9, yet the page's first card still gets seq 0.
		new Card("9:x");
		// Blank lines and indentation are dropped. Row 0 holds 1, + and 1:2, and row 1 holds 3:x#,
		// a dot blank, 4 and 5, giving 4 columns; cards without a prefix keep the seq before them.
		IntroPage page = new IntroPage(false, "\n  1 + 1:2\n 3:x# . 4 5\n");
		assertEquals(2, page.getRows());
		assertEquals(4, page.getCols());
		assertEquals(0, page.getCardAt(0, 0).seq);
		assertEquals(1, page.getCardAt(0, 2).seq);
		assertNull(page.getCardAt(0, 3));
		assertNull(page.getCardAt(1, 1));
		assertEquals(3, page.getCardAt(1, 3).seq);
		assertFalse(page.isHtml());

		IntroPage html = new IntroPage(true, "<p>hi</p>");
		assertTrue(html.isHtml());
		// 12 is the font size in points written into the generated HTML.
		String code = html.getHtmlCode(12);
		assertTrue(code.contains("<p>hi</p>") && code.contains("font-size:12pt"));
	}

	@Test
	public void fixedPagesComeFirstAndPrepareNeedsEnoughPages() {
		Lesson lesson = new Lesson();
		IntroPage random = new IntroPage(true, "r");
		IntroPage fixed1 = new IntroPage(true, "f1");
		IntroPage fixed2 = new IntroPage(true, "f2");
		lesson.addIntroPage(false, random);
		lesson.addIntroPage(true, fixed1);
		lesson.addIntroPage(true, fixed2);
		lesson.nr_intro_pages = 3;
		// Fixed pages come first in the order they were added, then the random one; prepare
		// returns the lesson itself.
		assertSame(lesson, lesson.prepare());
		assertSame(fixed1, lesson.getIntroPage(0));
		assertSame(fixed2, lesson.getIntroPage(1));
		assertSame(random, lesson.getIntroPage(2));

		// Asking for more pages than the three added makes prepare throw.
		lesson.nr_intro_pages = 4;
		try {
			lesson.prepare();
			fail("too few pages");
		} catch (RuntimeException expected) {
		}
	}
}
