package com.caltenia.util;

/**
 * Greedy word wrapper that works on whitespace-separated words and joins lines with "\n".
 */
public final class IntelligentWrapping {

    private IntelligentWrapping() {
    }

    /**
     * Runs of whitespace collapse to single spaces, and leading and trailing whitespace is
     * dropped. A word longer than wrapLength is split into pieces of wrapLength-1 characters plus
     * "-". For example, "abcdefgh" with wrapLength 4 becomes "abc-\ndef-\ngh". Blank input returns
     * "".
     */
    public static String wrap(String wrapInput, int wrapLength) {
        StringBuilder wrapOutput = new StringBuilder();
        String[] words = wrapInput.trim().split("\\s+");
        int[] lengthOfWord = new int[words.length];
        int i;
        for (i = 0; i < words.length; i++) {
            lengthOfWord[i] = words[i].length();
        }

        // count is the length of the current output line. Zero means a new line has just started.
        int count = 0;
        i = 0;
        while (i < words.length) {
            if (count == 0) {   //first word
                if (lengthOfWord[i] > wrapLength) {   //first word length > wrapLength 
                    //break the word after $wrapLength-1 characters and add "-" after it
                    wrapOutput.append(words[i].substring(0, wrapLength - 1));
                    wrapOutput.append("-\n");
                    // The rest of the split word stays at index i and is handled again as the
                    // first word of the next line.
                    words[i] = words[i].substring(wrapLength - 1, words[i].length());
                    lengthOfWord[i] = words[i].length();
                } else { //first word length <= wrapLength
                    wrapOutput.append(words[i]);
                    count = lengthOfWord[i];
                    i++;
                }
            } else {    //not first word
                // The +1 accounts for the separating space.
                if (count + 1 + lengthOfWord[i] > wrapLength) {   //the space and the word dont fit the current line
                    //append \n and reset count to 0
                    wrapOutput.append("\n");
                    count = 0;
                } else {    //the space and the word fit to the current line
                    //append space and the word
                    wrapOutput.append(" ").append(words[i]);
                    count = count + 1 + lengthOfWord[i];
                    i++;
                }
            }
        }
        return wrapOutput.toString();
    }

    /**
     * Wraps first and then turns every noWrap character into a space. Callers can join words with
     * noWrap to keep them on one line, for example "a_b" with '_' prints as "a b" and is never
     * split at that point.
     */
    public static String wrap(String wrapInput, int wrapLength, char noWrap) {
        final char change = ' ';
        String value = wrap(wrapInput, wrapLength);
        value = value.replace(noWrap, change);
        return value;
    }
}
