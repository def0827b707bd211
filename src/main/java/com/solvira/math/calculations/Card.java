/*
 * Parses one text spec into a card that shows either text or an image and names a sound file. A
 * spec is an optional single digit and colon, then the content, then an optional '#' (image) or
 * '*' (emphasis) suffix. The digit sets a static sequence number that later cards without a prefix
 * reuse until resetSeq sets it to zero, so specs must be parsed in order.
 */
package com.solvira.math.calculations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Card {
    private static int mLastSeq;

    private String mImageOrText;
    private String mSoundPath;

    public int seq;
    public boolean is_text = true;
    public boolean is_emph;

    /**
     * The lazy content group lets the optional last group take a trailing '#' or '*', since
     * matches() must cover the whole spec: "2:apple#" gives seq 2, content "apple" and suffix "#".
     */
    private static final Pattern mPatternIntro = Pattern.compile("((\\d):)?(.+?)([#*])?");

    public Card(String spec) {
        mSoundPath = "none";
        Matcher m = mPatternIntro.matcher(spec);

        if (!m.matches())
            throw new IllegalArgumentException("Bad card spec: " + spec);
        if (m.group(1) != null)
            mLastSeq = Integer.parseInt(m.group(2));

        seq = mLastSeq;
        mImageOrText = m.group(3);
        switch (mImageOrText.charAt(0)) {
            case 'x':
            case '\u00d7':
                mSoundPath = "multiply";
                break;
            case '/':
            case '\u00f7':
                mSoundPath = "divide";
                break;
            case '<':
                mSoundPath = "lesser";
                break;
            case '>':
                mSoundPath = "greater";
                break;
            case '=':
                mSoundPath = "equals";
                break;
            case '+':
                mSoundPath = "plus";
                break;
            case '-':
            case '\u2212':
            case '\u2012': // FIGURE DASH
            case '\u2013': // EN DASH
            case '\u2014': // EM DASH
                mSoundPath = "minus";
                mImageOrText = "\u2212";
                break;
            // A lone dot makes an empty card; its sound path stays "none", giving "none.mp3".
            case '.':
                mImageOrText = "";
                break;
            default:
                // Other content names its own sound with parentheses removed, so "(5)" gives
                // "5.mp3".
                mSoundPath = mImageOrText.replaceAll("[()]", "");
        }
        mSoundPath += ".mp3";

        if ("*".equals(m.group(4)))
            is_emph = true;

        // Image cards turn the content into an asset path, "apple" giving "img/item_apple.png";
        // text cards show underscores as spaces, but the sound path was already built from the raw
        // content.
        if ("#".equals(m.group(4))) {
            is_text = false;
            mImageOrText = "img/item_" + mImageOrText + ".png";
        } else {
            mImageOrText = mImageOrText.replace('_', ' ');
        }
    }

    public static void resetSeq() {
        mLastSeq = 0;
    }

    public String getText() {
        return mImageOrText;
    }
    public String getImagePath() {
        return mImageOrText;
    }
    public String getSoundPath() {
        return mSoundPath;
    }

    @Override
    public String toString() {
        return mImageOrText;
    }
}
